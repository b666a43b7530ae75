// Stand-in for the host's SettingsManager.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
    Settings getGlobalSettings();
}
