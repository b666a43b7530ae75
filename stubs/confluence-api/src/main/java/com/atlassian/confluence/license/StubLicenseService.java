// Stand-in for the host's LicenseService: the host's own licence (not the plug-in's), unlimited users.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

public class StubLicenseService implements LicenseService {
    /**
     * Always this fixed unlimited licence, where Confluence returns the installed one.
     */
    private static final ConfluenceLicense HOST_LICENSE = new ConfluenceLicense() {
        @Override
        public boolean isUnlimitedNumberOfUsers() {
            return true;
        }

        @Override
        public int getMaximumNumberOfUsers() {
            return -1;
        }

        @Override
        public String getSupportEntitlementNumber() {
            return "SEN-EXAMPLE-HOST";
        }
    };

    @Override
    public ConfluenceLicense retrieve() {
        return HOST_LICENSE;
    }
}
