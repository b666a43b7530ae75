/*
 * Servlet that answers GET requests by rendering the diagnosis Velocity template. The template
 * gets two values: cp, the base URL in relative canonical form, and atlToken, an XSRF token
 * generated for this request. Request parameters are not read.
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

public class TorrovelMockupsDiagnosis extends HttpServlet {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    public TorrovelMockupsDiagnosis(TemplateRenderer renderer, ApplicationProperties applicationProperties) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map contextMap = new HashMap<>();
        // Relative mode gives a path without scheme or host, which is empty when Confluence runs
        // at the root context.
        contextMap.put("cp",this.applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL));

        XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
        // A new generator is built on every request and the token is derived from that request, so
        // each rendered page carries its own atlToken.
        String xsrfToken = xsrfTokenGenerator.generateToken(req);
        contextMap.put("atlToken",xsrfToken);

        // Status and content type are set before render calls getWriter, since the writer's
        // encoding is fixed once it is obtained.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/html");
        renderer.render("/templates/TorrovelMockupsDiagnosis.vm", contextMap, resp.getWriter());
    }
}
