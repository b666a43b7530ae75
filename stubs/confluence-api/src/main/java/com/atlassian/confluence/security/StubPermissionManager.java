// Stand-in for the host's PermissionManager service: permissions from group membership.
// ADMINISTER: confluence-administrators; EDIT and create: confluence-users or admin; VIEW: any user.
package com.atlassian.confluence.security;

import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

/**
 * Ignores target, container and type, so each answer holds for all content, where the host checks
 * permissions per space and page.
 */
public class StubPermissionManager implements PermissionManager {
    private final GroupManager groups;

    public StubPermissionManager(GroupManager groups) {
        this.groups = groups;
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (user == null || permission == null) {
            return false;
        }
        switch (permission) {
            case ADMINISTER:
                return member(user, "confluence-administrators");
            case EDIT:
                return canEdit(user);
            default:
                return true;
        }
    }

    @Override
    public boolean hasCreatePermission(User user, Object container, Class<?> type) {
        return user != null && canEdit(user);
    }

    private boolean canEdit(User user) {
        return member(user, "confluence-users") || member(user, "confluence-administrators");
    }

    private boolean member(User user, String groupName) {
        Group group = groups.getGroup(groupName);
        return group != null && groups.hasMembership(group, user);
    }
}
