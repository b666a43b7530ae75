// Stand-in for the host's PermissionManager.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    Object TARGET_APPLICATION = "TARGET_APPLICATION";

    boolean hasPermission(User user, Permission permission, Object target);

    boolean hasCreatePermission(User user, Object container, Class<?> type);
}
