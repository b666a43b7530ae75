// Stand-in for the host's TemplateRenderer: renders a template with a context map.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templatePath, Map<String, Object> context, Writer writer) throws IOException;
}
