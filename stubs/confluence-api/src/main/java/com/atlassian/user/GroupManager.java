// Stand-in for the host's GroupManager.
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

public interface GroupManager {
    Group getGroup(String name);

    boolean hasMembership(Group group, User user);

    Pager<String> getMemberNames(Group group);
}
