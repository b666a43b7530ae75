// Stand-in for the host's NotificationManager.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

/**
 * Confluence's interface declares many more lookups.
 */
public interface NotificationManager {
    List<Notification> getNotificationsByContent(ContentEntityObject content);
}
