// Stand-in for the host's LicenseError.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, VERSION_MISMATCH
}
