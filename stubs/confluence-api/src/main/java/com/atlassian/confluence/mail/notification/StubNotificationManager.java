// Stand-in for the host's NotificationManager service: page watchers, matched by content id.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubNotificationManager implements NotificationManager {
    private final List<Notification> notifications = new CopyOnWriteArrayList<>();

    public StubNotificationManager() {
    }

    /**
     * Watches live only in memory here, unlike Confluence, which stores them in its database.
     */
    public void watch(ContentEntityObject page, ConfluenceUser user) {
        notifications.add(new Notification(page, user));
    }

    @Override
    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        List<Notification> result = new ArrayList<>();
        for (Notification n : notifications) {
            if (content != null && n.getContent().getId() == content.getId()) {
                result.add(n);
            }
        }
        return result;
    }
}
