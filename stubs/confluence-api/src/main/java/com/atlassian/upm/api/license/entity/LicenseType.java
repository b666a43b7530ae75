// Stand-in for the host's LicenseType.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    DEMONSTRATION, TESTING
}
