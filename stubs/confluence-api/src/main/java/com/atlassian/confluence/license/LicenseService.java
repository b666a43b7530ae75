// Stand-in for the host's LicenseService.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

public interface LicenseService {
    ConfluenceLicense retrieve();
}
