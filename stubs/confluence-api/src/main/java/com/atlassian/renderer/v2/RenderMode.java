// Stand-in for the host's RenderMode: how a macro body is rendered.
package com.atlassian.renderer.v2;

public enum RenderMode {
    NO_RENDER
}
