// Stand-in for the host's PluginLicense: a Marketplace licence of a plug-in.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    Option<LicenseError> getError();

    LicenseType getLicenseType();

    Option<DateTime> getMaintenanceExpiryDate();
}
