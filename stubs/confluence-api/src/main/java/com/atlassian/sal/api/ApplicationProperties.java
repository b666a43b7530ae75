// Stand-in for the host's ApplicationProperties.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();

    String getBaseUrl(UrlMode mode);
}
