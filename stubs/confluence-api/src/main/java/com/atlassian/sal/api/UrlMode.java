// Stand-in for the host's UrlMode.
package com.atlassian.sal.api;

public enum UrlMode {
    CANONICAL, RELATIVE_CANONICAL, ABSOLUTE
}
