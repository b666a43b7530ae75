package com.torrovel.confluence.plugins.mockups;

/**
 * Keeps track of the plugin version in one place.
 *
 */
public class PluginVersionInfo
{
    /**
     * Public, non-final fields with no getters; any holder of an instance can change them.
     */
    public String productName = "Torrovel Wireframes for Confluence";
    public String version = "4.2.47";
    public String buildDate = "04/29/2024";
}
