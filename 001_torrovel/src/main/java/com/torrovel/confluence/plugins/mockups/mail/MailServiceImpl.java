package com.torrovel.confluence.plugins.mockups.mail;

import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;

/**
 * Hands each mail to the host's mail queue, which sends it.
 */
public class MailServiceImpl implements MailService {
    private final MailQueue _mailQueue;

    public MailServiceImpl(MailQueue mailQueue) {
        _mailQueue = mailQueue;
    }

    @Override
    public void sendEmail(MailQueueItem item) {
        _mailQueue.addItem(item);
    }
}
