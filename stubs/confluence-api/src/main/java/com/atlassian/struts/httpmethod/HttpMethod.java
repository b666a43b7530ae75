// Stand-in for the host's HttpMethod: HTTP methods an action may permit.
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
    GET, POST
}
