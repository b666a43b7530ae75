// Stand-in for the host's RenderContext: site root, base URL and output type of a rendering.
package com.atlassian.renderer;

public class RenderContext {
    private String siteRoot;
    private String baseUrl;
    private String outputType = "display";

    public String getSiteRoot() {
        return siteRoot;
    }

    public void setSiteRoot(String siteRoot) {
        this.siteRoot = siteRoot;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
