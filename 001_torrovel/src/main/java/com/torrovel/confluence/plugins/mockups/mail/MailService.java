/*
 * Sends one prepared mail item; MailServiceImpl puts it on the host's mail queue.
 */
package com.torrovel.confluence.plugins.mockups.mail;

import com.atlassian.mail.queue.MailQueueItem;

public interface MailService {
    void sendEmail(MailQueueItem item);
}
