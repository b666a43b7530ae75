// Stand-in for the host's ImageDimensions: width and height of an image placeholder.
package com.atlassian.confluence.content.render.image;

public class ImageDimensions {
    private final int width;
    private final int height;

    public ImageDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
