/*
 * Servlet that renders a wrapper page whose only template value, url, points at the diagnosis
 * servlet under the canonical base URL. Its query string carries fixed view and action values, the
 * base URL, and the spaceKey request parameter. It also carries the authenticated user's name and
 * the createdBy parameter when present. Values taken from the request or the user go through
 * encodeParam.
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

public class TorrovelMockupsDiagnosisWrapper extends HttpServlet
{
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;

  public TorrovelMockupsDiagnosisWrapper(TemplateRenderer renderer, ApplicationProperties applicationProperties)
  {
    this.renderer = renderer;
    this.applicationProperties = applicationProperties;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    Map contextMap = new HashMap();
    String spaceKey = req.getParameter("spaceKey");
    String baseURL = this.applicationProperties.getBaseUrl(UrlMode.CANONICAL);

    User user = AuthenticatedUserThreadLocal.get();
    String createdBy = req.getParameter("createdBy");
    // A missing spaceKey makes encodeParam return null, which concatenation turns into the text
    // "&spaceKey=null". baseURL is inserted as is.
    String queryString = "?view=diagnosis&action=diagnosis" + "&baseURL=" + baseURL + "&spaceKey=" + encodeParam(spaceKey);

    // Anonymous requests have no user, so user_id is left out rather than sent empty.
    if (user != null) {
      queryString += "&user_id=" + encodeParam(user.getName());
    }

    if (createdBy != null) {
      queryString += "&createdBy=" + encodeParam(createdBy);
    }

    contextMap.put("url", baseURL + "/plugins/servlet/com.torrovel.mockups.diagnosis" + queryString);
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/html");
    renderer.render("/templates/TorrovelMockupsDiagnosisWrapper.vm", contextMap, resp.getWriter());
  }

  private static String encodeParam(String value)
  {
    // UTF-8 form encoding turns spaces into "+" and percent-encodes reserved characters, so "a
    // b&c" becomes "a+b%26c". A null value passes through as null.
    return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
