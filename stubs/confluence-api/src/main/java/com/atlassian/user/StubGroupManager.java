// Stand-in for the host's GroupManager service: group name -> member user names, from the host's data.
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StubGroupManager implements GroupManager {
    private final Map<String, Set<String>> membersByGroup;

    public StubGroupManager(Map<String, Set<String>> membersByGroup) {
        this.membersByGroup = membersByGroup;
    }

    @Override
    public Group getGroup(String name) {
        return membersByGroup.containsKey(name) ? new NamedGroup(name) : null;
    }

    @Override
    public boolean hasMembership(Group group, User user) {
        Set<String> members = group == null ? null : membersByGroup.get(group.getName());
        return members != null && user != null && members.contains(user.getName());
    }

    /** One pass over the members: iterator() gives the same iterator on every call. */
    @Override
    public Pager<String> getMemberNames(Group group) {
        Set<String> members = membersByGroup.get(group.getName());
        Iterator<String> it = members == null ? new ArrayList<String>().iterator() : new ArrayList<>(members).iterator();
        return () -> it;
    }

    private static final class NamedGroup implements Group {
        private final String name;

        NamedGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NamedGroup && ((NamedGroup) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
