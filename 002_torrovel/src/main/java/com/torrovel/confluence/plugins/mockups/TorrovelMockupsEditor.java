/*
 * Serves the mockups editor page by rendering the TorrovelMockupsEditor template with cp set to
 * the relative canonical base URL, the path prefix without scheme or host. Status 200 and
 * text/html are set before rendering because the template output goes directly to the response
 * writer. The request itself is not consulted.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TorrovelMockupsEditor extends HttpServlet {

    private final TemplateRenderer renderer;
    private ApplicationProperties applicationProperties;

    public TorrovelMockupsEditor(TemplateRenderer renderer, ApplicationProperties ap) {
        this.renderer = renderer;
        this.applicationProperties = ap;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    	Map<String, String> contextMap = new HashMap<String, String>();

    	contextMap.put("cp", this.applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL));
    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	this.renderer.render("/templates/TorrovelMockupsEditor.vm", 
    		contextMap, resp.getWriter());
    }
}
