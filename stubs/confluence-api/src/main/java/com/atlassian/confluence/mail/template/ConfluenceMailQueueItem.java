// Stand-in for the host's ConfluenceMailQueueItem: one mail message for the mail queue.
package com.atlassian.confluence.mail.template;

import com.atlassian.mail.queue.MailQueueItem;

/**
 * Only carries the message; Confluence's queue item also sends it.
 */
public class ConfluenceMailQueueItem implements MailQueueItem {
    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getMimeType() {
        return mimeType;
    }
}
