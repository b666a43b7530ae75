// Stand-in for the host's FindUserHelper: looks users up through the registered "userAccessor".
package com.atlassian.confluence.user.persistence.dao.compatibility;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

public class FindUserHelper {
    public static ConfluenceUser getUserByUsername(String name) {
        UserAccessor accessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        return accessor == null ? null : accessor.getUserByName(name);
    }
}
