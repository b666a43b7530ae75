/*
 * Servlet that answers GET requests with the macro editor Velocity template. Its context holds cp,
 * the base URL in relative canonical form, and atlToken, an XSRF token generated from the request.
 * Request parameters are not read, and status 200 with an HTML content type is set before
 * rendering.
 */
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

public class TorrovelMockupsMacroEditor extends HttpServlet
{
    private final TemplateRenderer renderer;
    /**
     * Not final, unlike renderer, but the constructor is its only assignment.
     */
    private ApplicationProperties applicationProperties;

    public TorrovelMockupsMacroEditor(TemplateRenderer renderer, ApplicationProperties applicationProperties)
    {  
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        Map contextMap = new HashMap();

        // Relative canonical mode keeps scheme and host out of cp, leaving a path such as /wiki,
        // or an empty string at the root context.
        contextMap.put("cp",this.applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL));

        XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
        String xsrfToken = xsrfTokenGenerator.generateToken(req);
        // The token is stored under atlToken, the same key the other servlets here use.
        contextMap.put("atlToken",xsrfToken);

        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/html");
        renderer.render("/templates/TorrovelMockupsMacroEditor.vm", contextMap, resp.getWriter());
    }
}
