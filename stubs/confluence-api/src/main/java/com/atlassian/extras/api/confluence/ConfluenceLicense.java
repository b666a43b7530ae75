// Stand-in for the host's ConfluenceLicense: the host's own licence.
package com.atlassian.extras.api.confluence;

public interface ConfluenceLicense {
    boolean isUnlimitedNumberOfUsers();

    int getMaximumNumberOfUsers();

    String getSupportEntitlementNumber();
}
