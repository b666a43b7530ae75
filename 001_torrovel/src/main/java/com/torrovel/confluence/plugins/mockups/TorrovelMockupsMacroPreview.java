package com.torrovel.confluence.plugins.mockups;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.struts.xsrf.SimpleXsrfTokenGenerator;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Renders a macro preview image. The image URL comes from the "pngURL" query parameter.
 */
public class TorrovelMockupsMacroPreview extends HttpServlet
{
    private final TemplateRenderer renderer;
    private ApplicationProperties applicationProperties;

    public TorrovelMockupsMacroPreview(TemplateRenderer renderer, ApplicationProperties applicationProperties)
    {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // This parameter may be absent; the fallback below covers that case.
        String pngURL = req.getParameter("pngURL");
        String cp = applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL);

        Map contextMap = new HashMap();
        contextMap.put("cp", cp);

        XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
        String xsrfToken = xsrfTokenGenerator.generateToken(req);
        contextMap.put("atlToken", xsrfToken);

        // Fall back to the default icon for missing or foreign image URLs: only a path under cp is kept, never
        // "//host/..." (which an empty cp, the root context, would let through). Browsers drop tabs and newlines
        // from a URL and read "\" as "/", so the check does too.
        if (pngURL == null || !pngURL.replaceAll("[\\t\\n\\r]", "").matches("(?s)" + Pattern.quote(cp) + "/[^/\\\\].*")) {
            // With cp "/wiki", this gives
            // "/wiki/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png".
            pngURL = cp + "/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png";
        }

        // At this point pngURL is never null and always starts with cp.
        contextMap.put("pngURL" , pngURL);

        // Actually render the template into the HTTP response
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/html");
        this.renderer.render("/templates/TorrovelMockupsMacroPreview.vm", contextMap, resp.getWriter());
    }
}
