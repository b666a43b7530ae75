package com.torrovel.confluence.plugins.mockups;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/**
 * The licence MockupsMPLicenseManager reports on a dev or staging host: an expired test licence.
 * Its error is always defined, so every check that reads it refuses.
 */
public class PluginLicenseStub implements PluginLicense {

    public String getPluginKey() {
        return "com.torrovel.confluence.plugins.mockups";
    }

    @Override
    public Option<LicenseError> getError() {
        return Option.some(LicenseError.EXPIRED);
    }

    @Override
    public LicenseType getLicenseType() {
        return LicenseType.TESTING;
    }

    @Override
    public Option<DateTime> getMaintenanceExpiryDate() {
        return Option.none();
    }
}
