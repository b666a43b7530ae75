// Stand-in for the host's ConfluenceUser type.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {
    String getFullName();

    String getEmail();
}
