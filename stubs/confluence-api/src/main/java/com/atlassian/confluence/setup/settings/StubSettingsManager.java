// Stand-in for the host's SettingsManager service: global settings with the host's base URL.
package com.atlassian.confluence.setup.settings;

public class StubSettingsManager implements SettingsManager {
    private final Settings settings;

    public StubSettingsManager(String baseUrl) {
        this.settings = new Settings(baseUrl);
    }

    @Override
    public Settings getGlobalSettings() {
        return settings;
    }
}
