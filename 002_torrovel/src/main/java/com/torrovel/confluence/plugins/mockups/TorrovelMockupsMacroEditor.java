/*
 * Serves the macro editor page. It fills cp with the instance's relative canonical base URL and
 * renders the TorrovelMockupsMacroEditor template into the response writer. Headers are set first,
 * since output starts as soon as the renderer writes. No request parameter affects what is
 * produced.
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

public class TorrovelMockupsMacroEditor extends HttpServlet {

    private final TemplateRenderer renderer;
    private ApplicationProperties applicationProperties;
    
    public TorrovelMockupsMacroEditor(TemplateRenderer renderer, ApplicationProperties ap) {
        this.renderer = renderer;
        this.applicationProperties = ap;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    	Map<String, String> contextMap = new HashMap<String, String>();

    	contextMap.put("cp", this.applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL));
    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	this.renderer.render("/templates/TorrovelMockupsMacroEditor.vm", 
    		contextMap, resp.getWriter());
    }
}
