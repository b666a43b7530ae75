package com.torrovel.confluence.plugins.mockups;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a preview of the mockup image named by the "pngURL" parameter.
 */
public class TorrovelMockupsMacroPreview extends HttpServlet {

    private final TemplateRenderer renderer;
    private ApplicationProperties applicationProperties;

    public TorrovelMockupsMacroPreview(TemplateRenderer renderer, ApplicationProperties ap) {
        this.renderer = renderer;
        this.applicationProperties = ap;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    	
    	
    	// Request input; it reaches the template only after the prefix check below.
    	String pngURL = req.getParameter("pngURL");
    	String cp = this.applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL);    	

    	Map<String, String> contextMap = new HashMap<String, String>();
    	contextMap.put("cp", cp);

    	// only images served by this instance are shown; anything else falls back to the plugin icon
    	// (a path under cp, never "//host/..." which the root context's empty cp would let through; browsers drop tabs
    	// and newlines from a URL and read "\" as "/", so the check does too)
    	if(pngURL == null || ! pngURL.replaceAll("[\\t\\n\\r]", "").matches("(?s)" + Pattern.quote(cp) + "/[^/\\\\].*")) {
    		// Fallback for a missing URL or one outside the context path. With cp "/wiki",
    		// "/wiki/download/x.png" is kept.
    		pngURL = cp + "/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png";
    	}
    	contextMap.put("pngURL", pngURL);
    	
    		
    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	this.renderer.render("/templates/TorrovelMockupsMacroPreview.vm", contextMap, resp.getWriter());
    }
}
