/*
 * Builds a diagnosis servlet address and renders the wrapper template with it as url. The query
 * carries the absolute base URL, the URL-encoded spaceKey request parameter, the logged-in user's
 * name when there is one, and createdBy when the request has it. The template receives only the
 * finished URL.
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

public class TorrovelMockupsDiagnosisWrapper extends HttpServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    public TorrovelMockupsDiagnosisWrapper(TemplateRenderer renderer, ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
    	Map<String, String> contextMap = new HashMap<String, String>();
    	
    	String spaceKey = req.getParameter("spaceKey"); 
    	String baseURL = this.applicationProperties.getBaseUrl(UrlMode.CANONICAL); 
    	User user = AuthenticatedUserThreadLocal.get();
    	String createdBy = req.getParameter("createdBy");
    	
    	// Because encode maps null to the text "null", a request without spaceKey still sends
    	// spaceKey=null rather than dropping the parameter.
    	String queryString = "?view=diagnosis&action=diagnosis&baseURL=" + baseURL + "&spaceKey=" + encode(spaceKey);
    	// Anonymous requests get no user_id at all.
    	if(user != null) {
    		queryString += "&user_id=" + encode(user.getName());
    	}
    	// createdBy is forwarded whenever the parameter exists, even if its value is empty.
    	if(createdBy != null) {
    		queryString += "&createdBy=" + encode(createdBy);
    	}
    	
    	contextMap.put("url", baseURL + "/plugins/servlet/com.torrovel.mockups.diagnosis" + queryString);
    	
    	resp.setStatus(HttpServletResponse.SC_OK);
    	resp.setContentType("text/html");
    	this.renderer.render("/templates/TorrovelMockupsDiagnosisWrapper.vm", 
    			contextMap, resp.getWriter());    	
    }

    /**
     * Percent-encodes as UTF-8 form data, so "a b&c" becomes "a+b%26c", and null becomes "null".
     * UTF-8 is always supported, so the declared exception does not occur in practice.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
