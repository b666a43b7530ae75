// Stand-in for the host's licence server (UPM): no licence is ever installed, so getLicense() is always empty.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class StubPluginLicenseManager implements PluginLicenseManager {
    private final String pluginKey;

    public StubPluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}
