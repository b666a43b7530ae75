// Stand-in for the host's Group type.
package com.atlassian.user;

public interface Group {
    String getName();
}
