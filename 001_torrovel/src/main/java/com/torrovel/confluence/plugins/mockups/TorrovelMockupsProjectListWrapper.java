/*
 * Servlet that renders a wrapper page pointing at the project list servlet. Its single url value
 * joins the canonical base URL, the servlet path and a query string. The query string has fixed
 * view and action values and the base URL itself, plus the authenticated user's name and the
 * createdBy parameter when available. Those last two are URL-encoded.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.User;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TorrovelMockupsProjectListWrapper extends HttpServlet
{
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;

  public TorrovelMockupsProjectListWrapper(TemplateRenderer renderer, ApplicationProperties applicationProperties)
  {
    this.renderer = renderer;
    this.applicationProperties = applicationProperties;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    Map contextMap = new HashMap();
    String baseURL = this.applicationProperties.getBaseUrl(UrlMode.CANONICAL);

    User user = AuthenticatedUserThreadLocal.get();
    String createdBy = req.getParameter("createdBy");
    // With no user and no createdBy, the query string holds only view, action and the unencoded
    // baseURL.
    String queryString = "?view=project-list&action=project-list" + "&baseURL=" + baseURL;

    if (user != null) {
      queryString = queryString + "&user_id=" + encodeParam(user.getName());
    }

    // An empty createdBy parameter is not null, so it is still sent, as "&createdBy=".
    if (createdBy != null) {
      queryString = queryString + "&createdBy=" + encodeParam(createdBy);
    }

    contextMap.put("url", baseURL + "/plugins/servlet/com.torrovel.mockups.project.list" + queryString);
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/html");
    this.renderer.render("/templates/TorrovelMockupsProjectListWrapper.vm", contextMap, resp.getWriter());
  }

  private static String encodeParam(String value)
  {
    // URLEncoder with an explicit charset throws no checked exception. A null value returns null,
    // which the caller's guards already exclude.
    return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
