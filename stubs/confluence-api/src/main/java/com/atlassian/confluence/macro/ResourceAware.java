// Stand-in for the host's ResourceAware: a macro told its resource path.
package com.atlassian.confluence.macro;

public interface ResourceAware {
    String getResourcePath();

    void setResourcePath(String resourcePath);
}
