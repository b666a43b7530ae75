// Stand-in for the host's DefaultImagePlaceholder: the editor image of a macro.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

public class DefaultImagePlaceholder {
    private final String url;
    private final boolean applyPlaceholderChrome;
    private final ImageDimensions dimensions;

    public DefaultImagePlaceholder(String url, boolean applyPlaceholderChrome, ImageDimensions dimensions) {
        this.url = url;
        this.applyPlaceholderChrome = applyPlaceholderChrome;
        this.dimensions = dimensions;
    }

    public String getUrl() {
        return url;
    }

    public boolean applyPlaceholderChrome() {
        return applyPlaceholderChrome;
    }

    public ImageDimensions getDimensions() {
        return dimensions;
    }
}
