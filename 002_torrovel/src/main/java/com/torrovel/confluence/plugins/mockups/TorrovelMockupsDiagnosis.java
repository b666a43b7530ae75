/*
 * Serves the diagnosis page by rendering the TorrovelMockupsDiagnosis Velocity template with one
 * value, cp. That value is the instance's base URL in relative canonical form, a path without
 * scheme or host. Request parameters are ignored. Status and content type are set before rendering
 * because the renderer writes straight into the response writer.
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

public class TorrovelMockupsDiagnosis extends HttpServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    public TorrovelMockupsDiagnosis(TemplateRenderer renderer, ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	contextMap.put("cp", this.applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL));
    	
    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	this.renderer.render("/templates/TorrovelMockupsDiagnosis.vm", 
    			contextMap, resp.getWriter());    	
    }
}
