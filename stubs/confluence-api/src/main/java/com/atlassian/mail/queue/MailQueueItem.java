// Stand-in for the host's MailQueueItem type.
package com.atlassian.mail.queue;

public interface MailQueueItem {
}
