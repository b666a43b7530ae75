/*
 * Wraps the UPM plugin license manager so that callers get either the real Marketplace license or
 * a local stub license. The stub is used when the server base URL is on a staging or localhost
 * domain. The constructor makes this choice, and getLicense then sends each license query to the
 * stub or to the real manager. isTrial, isExpired, isMarketplaceLicenseValidForCurrentUser and
 * getMaintenanceExpiryDate all read through getLicense. The URI getters, validateLicense and the
 * raw license methods return fixed values.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class MockupsMPLicenseManager {

    private final PluginLicenseManager _mpLicenseManager;
    private static final Logger _logger = LoggerFactory.getLogger(MockupsMPLicenseManager.class);

    private final PluginLicenseStub pluginLicenseStub;
    /**
     * Static, so once any instance sets it to true it stays true for every later instance in the
     * same class loader, whatever that instance's base URL is.
     */
    private static boolean _useStub = false;

    public MockupsMPLicenseManager(PluginLicenseManager p_licenseManager,
                                   ApplicationProperties applicationProperties) {
        String baseUrl = applicationProperties.getBaseUrl();
        // check for staging / dev environment
        if (UrlUtils.isMainDomain(baseUrl, "vendorstaging") || UrlUtils.isMainDomain(baseUrl, "localhost")) {
            _useStub = true;
        }

        _mpLicenseManager = p_licenseManager;

        if (_useStub) {
            pluginLicenseStub = new PluginLicenseStub();
        } else {
            // The field is final, so both branches must assign it. It stays null in live mode and
            // is only read while _useStub is true.
            pluginLicenseStub = null;
        }
    }

    /** safe get method for option*/
    public Option<PluginLicense> getLicense() {
        if (_useStub) {
            return Option.some(pluginLicenseStub);
        } else {
            return _mpLicenseManager.getLicense();
        }
    }

    public boolean getEligibleButtons() {
        return true;
    }

    public URI getBuyPluginUri(URI servletURI) {
        URI uri = null;
        return uri;
    }

    public URI getRenewPluginUri(URI servletURI) {
        URI uri = null;
        return uri;
    }

    public URI getTryPluginUri(URI servletURI) {
        URI uri = null;
        return uri;
    }

    public URI getUpgradePluginUri(URI servletURI) {
        URI uri = null;
        return uri;
    }

    public boolean getUpmLicensingAware() {
        return true;
    }

    public URI getPluginManagementUri() {
        URI mUri = null;
        return mUri;
    }

    public Option<PluginLicense> validateLicense(String p_license) {
        Option<PluginLicense> res = Option.none();
        return res;
    }

    public String removeRawLicense() {
        String license = null;
        _logger.info("MockupsMPLicenseManager: removeRawLicense previous license " + license);
        return (license);
    }

    public boolean setRawLicense(String p_license) {
        boolean res = false;
        res = true;
        return res;
    }

    public String getRawLicense() {
        String license = null;
        return (license);
    }

    public String getPluginKey() {
        /* instance is stub */
        if (_useStub) {
            return pluginLicenseStub.getPluginKey();
        }

        // instance is valid
        String key = _mpLicenseManager.getPluginKey();
        return key;
    }

    public boolean isMarketplaceLicenseValidForCurrentUser() {
        boolean result = false;  // start assuming the license is not valid.
        try {
            if (getLicense().isDefined()) {
                PluginLicense pluginLicense = (PluginLicense) getLicense().get();

                // Any defined license error, such as EXPIRED or VERSION_MISMATCH, makes the
                // license invalid for editing.
                if (pluginLicense.getError().isDefined()) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
            	result = false;
            }
        } catch (Throwable e) {
        	result = false;
        }
        return result;
    }

    public boolean isTrial() {
        // Calling get on an empty Option throws, so callers must first check
        // getLicense().isDefined().
        LicenseType lt = ((PluginLicense) getLicense().get()).getLicenseType();
        boolean res = ((lt == LicenseType.DEMONSTRATION) || (lt == LicenseType.TESTING));
        return res;
    }

    public boolean isExpired() {
        boolean res;
        try {
            LicenseError err = (LicenseError) ((PluginLicense) getLicense().get()).getError().get();
            String errorType = err.name();
            res = (errorType == "EXPIRED");
        } catch (Exception e) {
            res = false;
        }

        return res;
    }

    public java.util.Date getMaintenanceExpiryDate() {
        PluginLicense pluginLicense = (PluginLicense) getLicense().get();
        // Not guarded: this throws if no license is installed or the license has no maintenance
        // expiry date.
        DateTime date = (DateTime) pluginLicense.getMaintenanceExpiryDate().get();
        return date.toDate();
    }

}
