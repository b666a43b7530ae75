// Stand-in for the host's User type.
package com.atlassian.user;

public interface User {
    String getName();
}
