/*
 * Serves the project list page from the TorrovelMockupsProjectList template. Unlike the editor and
 * diagnosis servlets, cp here is the canonical base URL in absolute form, including scheme and
 * host, so the template gets a full address rather than a path. Request parameters are ignored,
 * and headers go out before the renderer writes the body.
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

public class TorrovelMockupsProjectList extends HttpServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    public TorrovelMockupsProjectList(TemplateRenderer renderer, ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	contextMap.put("cp", this.applicationProperties.getBaseUrl(UrlMode.CANONICAL));
    	
    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	this.renderer.render("/templates/TorrovelMockupsProjectList.vm", 
    			contextMap, resp.getWriter());    	
    }
}
