// Stand-in for the host's MailQueue: where mail messages are handed for sending.
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}
