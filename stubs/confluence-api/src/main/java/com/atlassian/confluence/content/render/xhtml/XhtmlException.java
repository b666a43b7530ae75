// Stand-in for the host's XhtmlException: storage-format processing failed.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) {
        super(message);
    }

    public XhtmlException(Throwable cause) {
        super(cause);
    }
}
