// Stand-in for the host's XsrfTokenGenerator: the XSRF token of a request's session.
package com.atlassian.struts.xsrf;

import jakarta.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String generateToken(HttpServletRequest request);
}
