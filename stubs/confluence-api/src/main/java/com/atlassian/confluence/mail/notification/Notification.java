// Stand-in for the host's Notification: a user watching a piece of content.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private final ContentEntityObject content;
    private final ConfluenceUser receiver;

    public Notification(ContentEntityObject content, ConfluenceUser receiver) {
        this.content = content;
        this.receiver = receiver;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }
}
