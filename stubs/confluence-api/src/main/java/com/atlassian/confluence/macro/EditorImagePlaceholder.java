// Stand-in for the host's EditorImagePlaceholder: a macro shown as an image in the editor.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface EditorImagePlaceholder {
    DefaultImagePlaceholder getImagePlaceholder(Map<String, String> parameters, ConversionContext context);
}
