// Stand-in for the host's SimpleXsrfTokenGenerator: one random token per HTTP session, kept as a
// session attribute.
package com.atlassian.struts.xsrf;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.security.SecureRandom;
import java.util.HexFormat;

public class SimpleXsrfTokenGenerator implements XsrfTokenGenerator {
    public static final String SESSION_ATTRIBUTE = "atlassian.xsrf.token";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (SimpleXsrfTokenGenerator.class) {
            String token = (String) session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[20];
                RANDOM.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return token;
        }
    }
}
