// Stand-in for the host's MacroException: a wiki-renderer macro failed.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException(String message) {
        super(message);
    }

    public MacroException(Throwable cause) {
        super(cause);
    }
}
