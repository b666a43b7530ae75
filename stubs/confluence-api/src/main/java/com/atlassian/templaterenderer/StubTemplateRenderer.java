// Stand-in for the host's template renderer service: Apache Velocity 2 with templates from the
// class path (thread context class loader first, then this class's loader).
package com.atlassian.templaterenderer;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class StubTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public StubTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    @Override
    public void render(String templatePath, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templatePath, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
        writer.flush();
    }
}
