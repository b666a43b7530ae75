// Stand-in for the host's BaseMacro: base class of wiki-renderer macros.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

public abstract class BaseMacro {
    public abstract boolean isInline();

    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();

    @SuppressWarnings("rawtypes")
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}
