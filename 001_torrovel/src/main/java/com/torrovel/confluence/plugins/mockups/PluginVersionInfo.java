/*
 * Holds the product name, version and build date as fixed public strings.
 */
package com.torrovel.confluence.plugins.mockups;

public class PluginVersionInfo
{
    public String productName = "Torrovel Wireframes for Confluence";
    public String version = "5.0.102";
    public String buildDate = "06/12/2026";
}
