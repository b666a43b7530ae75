/*
 * Renders the project-list wrapper template with url set to a project list servlet address on this
 * instance. The query names the project-list view and action and passes the absolute base URL. It
 * adds the current user's URL-encoded name when someone is logged in and the createdBy parameter
 * when present. Unlike the diagnosis wrapper, no space key is sent.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TorrovelMockupsProjectListWrapper extends HttpServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    public TorrovelMockupsProjectListWrapper(TemplateRenderer renderer, ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	
    	String baseURL = this.applicationProperties.getBaseUrl(UrlMode.CANONICAL); 
    	User user = AuthenticatedUserThreadLocal.get();
    	String createdBy = req.getParameter("createdBy");
    	
    	String queryString = "?view=project-list&action=project-list&baseURL=" + baseURL;
    	// An anonymous request gets no user_id. createdBy is forwarded only when the incoming
    	// request has it, even if its value is empty.
    	if(user != null) {
    		queryString += "&user_id=" + encode(user.getName());
    	}
    	if(createdBy != null) {
    		queryString += "&createdBy=" + encode(createdBy);
    	}
    	
    	contextMap.put("url", baseURL + "/plugins/servlet/com.torrovel.mockups.project.list" + queryString);    	

    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	this.renderer.render("/templates/TorrovelMockupsProjectListWrapper.vm", 
    			contextMap, resp.getWriter());    	
    }

    /**
     * Percent-encodes as UTF-8 form data, so "j doe&x" becomes "j+doe%26x". Null would become
     * "null", though both callers check for null first.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
