// Stand-in for the host's ApplicationProperties service: the absolute base URL (no trailing slash);
// RELATIVE_CANONICAL gives its path, the context path.
package com.atlassian.sal.api;

import java.net.URI;

public class StubApplicationProperties implements ApplicationProperties {
    private final String baseUrl;

    public StubApplicationProperties(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getBaseUrl(UrlMode mode) {
        if (mode == UrlMode.RELATIVE_CANONICAL) {
            String path = URI.create(baseUrl).getRawPath();
            return path == null ? "" : path;
        }
        return baseUrl;
    }
}
