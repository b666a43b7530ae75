package com.torrovel.confluence.plugins.mockups;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** This class manages Confluence Server license <-> Mockups license interaction
 * it looks at two kinds of licenses:
 * - license installed through Marketplace
 * - serial keys installed manually and stored with the BandanaManager
 */

public class MockupsLicenseManager {
    /**
     * Older default group names, tried by getEditorsGroup only when the configured group is not
     * found.
     */
    private static final String DEFAULT_EDITORS_GROUP_NAME_OLD = "torrovel-mockups-editors";
    private static final String DEFAULT_EDITORS_GROUP_NAME_VERY_OLD = "torrovel-mockups-editors-confluence";
    private static final String DEFAULT_EDITORS_GROUP_NAME = "torrovel-wireframes-editors";
    private static final String LICENSE_KEY_EDITORS_GROUP_NAME = "com.torrovel.mockups.licence.editorsGroupName";

    /** Bandana keys of the stored serial key info */
    public static final String LICENSE_KEY_INFO_COMPANY = "com.torrovel.mockups.license.companyName";
    public static final String LICENSE_KEY_INFO_SERIAL_KEY = "com.torrovel.mockups.license.serialKey";

    /** Bandana key of the date the 30-day trial started */
    public static final String TRIAL_START_DATE = "com.torrovel.mockups.license.trialStartDate";


    /** serial key value that disables the plugin */
    public static final String DISABLEKEY = "DISABLED";

    private final boolean _useStub = false;

    private static final String STUB_KEY = "eNrzzU/OLi0ods7PS8spTc1LTq1JSswpTszNLKwxNLMwMjUxMzEAgRrnGl1DAIckD1Q";

    /**
     * Results of whoCanSeeEditLink(): everyone may edit, only editors group members may edit, or
     * nobody may edit.
     */
    public static final int EVERYONE = 0;

    public static final int GROUP_MEMBERS = 1;

    public static final int NOONE = 2;

    /** one hour in msecs */
    public static final long ONE_HOUR = 60 * 60 * 1000;

    /* 30 days in msecs */
    public static final long THIRTY_DAYS = 30 * 24 * ONE_HOUR;

    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private static final long MSECS_IN_A_DAY = 24 * ONE_HOUR;

    private BandanaManager _bandanaManager = null;

    private GroupManager _groupManager = null;

    // at boot read it from _bandanaManager and set this.
    private boolean _isDisabledByKey = false;

    private boolean _isTrial = true;

    private boolean _isAcademic = false;

    private Date _startDate = null;

    /**
     * -1 means no key (no user limit), 0 means the plugin is disabled by key, and any other value
     * is the key's licensed editors.
     */
    private long _userCount;

    /** Marketplace or stub */
    private MockupsMPLicenseManager _mpLicenseManager;

    /** allows access to confluence user count */
    private LicenseService _mpLicenseService;

    private ApplicationProperties _applicationProperties;

    private String _debugMessage;


    /**
     * setBandanaManager reads the stored key info right away and sets the license state from it.
     * The other setters only keep references.
     */
    public MockupsLicenseManager (	MockupsMPLicenseManager p_licenseManager,
                                    LicenseService p_licenseService,
                                    BandanaManager p_bandanaManager,
                                    GroupManager p_groupManager,
                                    ApplicationProperties p_applicationProperties) {
        setMockupsMPLicenseManager(p_licenseManager);

        setLicenseService(p_licenseService);

        /* also loads the license state from the stored key info */
        setBandanaManager(p_bandanaManager);
        setGroupManager(p_groupManager);

        /** simply keep a pointer to it */
        setApplicationProperties(p_applicationProperties);
    }

    private void setLicenseService(LicenseService p_licenseService) {
        _mpLicenseService = p_licenseService;
    }

    private void setMockupsMPLicenseManager (MockupsMPLicenseManager p_licenseManager) {
        _mpLicenseManager = p_licenseManager;
    }

    /** stores the manager and reads the license state from the stored key info */
    private void setBandanaManager(BandanaManager p_bandanaManager) {
        _bandanaManager = p_bandanaManager;

        MockupsKeyInfoDescriptor desc = getKeyInfo();

        if (desc != null) {
            if (desc.serialKey.equals(DISABLEKEY)) {
                _isDisabledByKey = true;
                _isTrial = false;
                _isAcademic = false;
                _startDate = new Date();
                // A user count of 0 means any member in the editors group exceeds the allowance,
                // so isViolatingLicensedUsersNumber is true as soon as the group is non-empty.
                _userCount = 0;
            }
            else {
                // A key that is not commercial counts as a trial. Its start date is not read here;
                // getTorrovelStartDate reads it lazily from the key.
                SerialKeyFieldsDescriptor keyFields = TorrovelKeyGenerator.decriptKey(desc.serialKey);

                _isDisabledByKey = false;
                _isTrial = ! keyFields.isCommercial();
                _isAcademic = keyFields.isAcademic();
                _userCount = keyFields.users;
            }
        }
        else {
            // no key stored: treat it as a trial
            _isDisabledByKey = false;
            _isTrial = true;
            _isAcademic = false;
            // -1 means no user limit. isViolatingLicensedUsersNumber skips the check and
            // whoCanSeeEditLink grants EVERYONE. _startDate stays unset until getTorrovelStartDate
            // loads or creates it.
            _userCount = -1;
        }
    }

    private void setGroupManager(GroupManager p_groupManager) {
        _groupManager = p_groupManager;
    }

    private void setApplicationProperties(ApplicationProperties p_applicationProperties) {
        _applicationProperties = p_applicationProperties;
    }


    public String getDebugMessage() {
        return _debugMessage;
    }

    /* deactivates / nukes companyName */
    protected void deactivate() {
        _bandanaManager.setValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_COMPANY,
                null
        );
    }

    /** stores today's date as the trial start date */
    private Date saveTodaysDate() {
        Date today = new Date();
        _bandanaManager.setValue (
                new ConfluenceBandanaContext(),
                TRIAL_START_DATE,
                ""+today.getTime()
        );
        return today;
    }

    /** when no Torrovel key has been entered, call it a trial
     * the start date of the trial is read from BandanaManager, but if it's not set, then today's date
     * is stored and returned

     * however if there's a serial key, you'll get it from there
     */
    public Date getTorrovelStartDate() {
        // Cached after the first call. A stored key's start date takes precedence over the stored
        // trial start date.
        if (_startDate == null) {
            MockupsKeyInfoDescriptor desc = getKeyInfo();
            if (desc != null) {
                SerialKeyFieldsDescriptor keyFields = TorrovelKeyGenerator.decriptKey(desc.serialKey);
                _startDate = keyFields.startDate;
            }
            else {
                try {
                    String dateString = (String) _bandanaManager.getValue (
                            new ConfluenceBandanaContext(),
                            TRIAL_START_DATE
                    );
                    // A missing value reaches parseLong as null and throws, as does unparsable or
                    // non-String data. The catch then starts the trial today and stores that date,
                    // so later loads keep the same start.
                    _startDate = new Date(Long.parseLong(dateString));
                }
                catch (Exception e) {
                    // no valid stored date: the trial starts today
                    _startDate = saveTodaysDate();
                }
            }
        }
        return _startDate;
    }

    public long getTorrovelUsers() {
        return _userCount;
    }

    /** when is this Torrovel Plugin supposed to stop working: 30 days after start for a trial,
     * one year after start for a key
     */
    public Date getTorrovelEndDate() {
        Date startDate = getTorrovelStartDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime (startDate);
        if (_isTrial) {
            // This adds calendar days in the default time zone. isTorrovelKeyTrialExpired instead
            // uses the fixed THIRTY_DAYS in milliseconds, so the two can differ by an hour across
            // a daylight saving change.
            cal.add (Calendar.DATE, 30);
            return cal.getTime();
        } else {
            cal.add (Calendar.YEAR, 1);
            return cal.getTime();
        }
    }

    /** returns # of days left, which can be negative if the period is over
     */
    public long getTorrovelDaysLeft() {
        Date today = new Date();
        // Integer division truncates toward zero. For example, 36 hours left gives 1 and 23 hours
        // left gives 0, so the last partial day already makes isTorrovelTrialStillValid false.
        return (getTorrovelEndDate().getTime() - today.getTime()) / MockupsLicenseManager.MSECS_IN_A_DAY;
    }

    /** true if the stored serial key disables the plugin */
    public boolean isTorrovelDisabledByKey() {
        return _isDisabledByKey;
    }

    /** is this a trial, according to the Torrovel key

     * isTrial checks marketplace
     */
    public boolean isTorrovelTrial() {
        return _isTrial;
    }

    /** according to the Torrovel key */
    public boolean isTorrovelAcademic() {
        return _isAcademic;
    }

    /** used for trials */
    public boolean isTorrovelTrialStillValid() {
        return (getTorrovelDaysLeft() > 0);
    }

    /** true if a marketplace license is installed */
    public boolean isMarketplaceLicenseInstalled() {
        return _mpLicenseManager.getLicense().isDefined();
    }

    /** true if the editors group has more members than the Torrovel key allows */
    public boolean isViolatingLicensedUsersNumber() {
        /* if this is marketplace, we don't need to look at users Group, as users count is not related to that */
        if (isMarketplaceLicenseInstalled()) {
            return false;
        }

        // A group size of -1 (no group, or the lookup failed) never exceeds a key count of 0 or
        // more, so a missing group never counts as a violation.
        return ((getTorrovelUsers() != -1) && (getEditorsGroupSize() > getTorrovelUsers()));
    }

    /** marketplace expired */
    public boolean isMarketPlaceExpired() {
        return _mpLicenseManager.isExpired();
    }

    /** true if this build is newer than the license allows:
     * for a Torrovel key, the build date is after the end of the key's maintenance period,
     * for a Marketplace license, the license reports a version mismatch
     */
    public boolean isMaintenanceExpired() {
        try {
            boolean ret = false;

            PluginVersionInfo pvi = new PluginVersionInfo();

            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

            // A build date that does not parse as MM/dd/yyyy lands in the catch, so maintenance is
            // reported as not expired.
            Date buildDate = df.parse(pvi.buildDate);

            if (isMarketplaceLicenseInstalled() == false) {
                if (isTorrovelTrial() || isTorrovelDisabledByKey()) {
                    // trials and disabled keys have no maintenance period
                } else {
                    Date endDate = getTorrovelEndDate();
                    // For a key, the end date is one year after its start. A build dated after
                    // that falls outside the maintenance period.
                    if (endDate.before(buildDate)) {
                        ret = true;
                    }
                }
            }
            else {
                PluginLicense pluginLicense = (PluginLicense) _mpLicenseManager.getLicense().get();
                // The error is matched by its enum name. Any other license error does not count as
                // a maintenance expiry.
                if (pluginLicense.getError().isDefined()
                        && ((LicenseError)pluginLicense.getError().get()).name().equals("VERSION_MISMATCH")
                ) {
                    return true;
                }
            }
            return ret;
        }
        catch (Exception e) {
            return false;
        }
    }

    /** true if the plugin is disabled by key and no marketplace license is installed */
    public boolean isDisabledByKey() {
        return (!isMarketplaceLicenseInstalled()) && isTorrovelDisabledByKey();
    }


    /** marketplace trial if a marketplace license is installed, else Torrovel key trial */
    public boolean isTrial() {
        // An installed Marketplace license takes precedence over the serial key state.
        if (_mpLicenseManager.getLicense().isDefined()) {
            return _mpLicenseManager.isTrial();
        }

        return _isTrial;
    }

    /** if marketplace license is installed remove it */
    public String deleteMarketplaceLicense() {
        return _mpLicenseManager.removeRawLicense();
    }

    // get MpLicense raw licence
    public String getMarketplaceLicense() {
        return _mpLicenseManager.getRawLicense();
    }

    /** if it's a trial, then it ends 30 days after it started */
    public boolean isTorrovelKeyTrialExpired() {
        return isTorrovelKeyTrialExpired(new Date().getTime());
    }

    public boolean isTorrovelKeyTrialExpired(long p_time) {
        // isTrial() consults the Marketplace license first, so a Marketplace trial is also timed
        // from the stored start date. An installed non-trial Marketplace license always gives
        // false.
        if (isTrial()) {
            // trial of 30 days still running?
            return ((p_time - getTorrovelStartDate().getTime()) > THIRTY_DAYS);
            // note that if there's no stored date, it returns todays date
        }
        else {
            return false;
        }
    }

    /**
     * Checks run in priority order and only the first match sets the message. An empty string
     * means nothing prevents this user from editing. A null user reaches the last check and gets
     * the group message.
     */
    public String getLicenceMessage(User user) {
        String licenseMessage = "";
        if (isMaintenanceExpired()) {
            licenseMessage = "EULA Violation. This version of Torrovel Wireframes for Confluence is more recent than what your license allows." +
                    "Please contact your Confluence administrators so that they can purchase a maintenance license and continue to edit your project.";
        } else if (isViolatingLicensedUsersNumber()) {
            // Tell admin who's not getting what he paid for - users

            licenseMessage = "EULA Violation: Your Torrovel Wireframes for Confluence license is for " + this.getTorrovelUsers() +
                    " editors, but the Torrovel user group contains " + this.getEditorsGroupSize() + " members. Your Confluence Administrator must either remove some users from the group or upgrade your license.";
        } else if (isMarketPlaceExpired()) {
            licenseMessage = "LICENSE EXPIRED: If you need to edit this project, contact your Confluence Administrator about purchasing Wireframes for Confluence.";
        } else if (isTorrovelKeyTrialExpired()) {
            licenseMessage = "It looks like your trial has expired. If you need to edit this wireframe, contact your Confluence Administrator about purchasing Torrovel Wireframes for Confluence.";
        } else if (!canAddOrEdit (user)) {
            // this user is not allowed to create or edit wireframes
            licenseMessage = "You\u2019re unable to edit or add wireframes. To fix this, ask your Confluence Administrator to add you to the Torrovel user group.";
        }

        return licenseMessage;

    }

    public boolean canAddOrEdit(User p_user) {
        if (p_user == null) {
            return false;
        }

        int whoCanSee = whoCanSeeEditLink();
        // NOONE never allows editing. GROUP_MEMBERS also requires membership in the editors group.
        return (whoCanSee == EVERYONE || (whoCanSee == GROUP_MEMBERS && isGroupMember(p_user)));
    }

    /** returns one of above values depending on: trials expired or not */
    public int whoCanSeeEditLink() {
        int res = NOONE;

        // When a Marketplace license (or the stub) is present, it alone decides, and the serial
        // key state is ignored.
        if (_mpLicenseManager.getLicense().isDefined()) {
            if (_mpLicenseManager.isMarketplaceLicenseValidForCurrentUser()) {
                res = EVERYONE;
            } else {
                res = NOONE;
            }
        } else if (isTorrovelDisabledByKey()) {
            res = NOONE;
        } else if (isTrial()) { // if not defined it might still be a trial: see if it's expired or not
            res = isTorrovelTrialStillValid() ? EVERYONE : NOONE;
        } else {
            // if maintenance expired, no one can see the edit link
            if (isMaintenanceExpired()) {
                res = NOONE;
            } else {
                long mockupsUsers = getTorrovelUsers();
                int confUsers = getConfluenceUsers();
                // if the key covers all Confluence users, everyone can edit, else only the editors group
                if ((mockupsUsers == -1) || ((confUsers > 0) && (mockupsUsers >= confUsers))) {
                    res = EVERYONE;
                } else {
                    res = GROUP_MEMBERS;
                }
            }
        }
        return res;
    }

    /*** KEY MANAGEMENT: the key info is stored with bandana */
    public void deleteKeyInfo() {
        _bandanaManager.removeValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_COMPANY
        );
        _bandanaManager.removeValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_SERIAL_KEY
        );

        // The other cached flags keep their values until saveKeyInfo, restartTrial or the next
        // load.
        _userCount = -1;
    }


    public String getTorrovelKeyCompanyName() {
        return (String) _bandanaManager.getValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_COMPANY
        );
    }

    public String getTorrovelSerialKey() {
        return (String) _bandanaManager.getValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_SERIAL_KEY
        );
    }

    public SerialKeyFieldsDescriptor decryptKey(String p_key) {
        return TorrovelKeyGenerator.decriptKey(p_key);
    }

    public boolean isValidKeyInfo(MockupsKeyInfoDescriptor p_desc) {
        if ( p_desc == null || p_desc.serialKey == null || p_desc.serialKey.length() == 0) {
            return false;
        }

        // The disabling key is accepted without any company name check.
        if (p_desc.serialKey.equals(DISABLEKEY)) {
            return true;
        }
        else {
            SerialKeyFieldsDescriptor desc = TorrovelKeyGenerator.decriptKey(p_desc.serialKey.trim());

            // Company names are compared after cleanCompanyName on both sides, and the product
            // must be "MockupsConfluence". p_desc.companyName must be non-null here.
            return (
                    (desc != null) &&
                            (TorrovelKeyGenerator.cleanCompanyName(p_desc.companyName.trim()).
                                    equals(TorrovelKeyGenerator.cleanCompanyName(desc.companyName)) &&
                                    desc.productName.equals("MockupsConfluence")));
        }
    }

    public MockupsKeyInfoDescriptor getKeyInfo() {
        String companyName = getTorrovelKeyCompanyName();
        // A stored company name marks a stored key. deactivate() and restartTrial() clear it,
        // after which no key is reported even if a serial key remains stored.
        if (companyName == null) {
            // no key stored
            return null;
        }

        String serialKey = getTorrovelSerialKey();
        MockupsKeyInfoDescriptor desc = new MockupsKeyInfoDescriptor(companyName, serialKey);

        return desc;
    }

    /** same as getKeyInfo() */
    public MockupsKeyInfoDescriptor getKey() {
        return getKeyInfo();
    }

    /** restarts the trial from today and removes the stored key */
    public void restartTrial() {
        // the new start date is not stored
        _startDate = new Date();
        _isDisabledByKey = false;
        _isTrial = true;
        _isAcademic = false;
        _userCount = -1;
        // With the company name cleared, getKeyInfo returns null, so the next load treats the
        // state as a trial without a key.
        _bandanaManager.setValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_COMPANY,
                null
        );
        _bandanaManager.setValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_SERIAL_KEY,
                null
        );
    }

    /** stores a valid key and updates the license state from it; invalid keys are ignored */
    public void saveKeyInfo(MockupsKeyInfoDescriptor p_desc) {
        // Invalid input is dropped silently, and the caller gets no indication.
        if (isValidKeyInfo(p_desc) == false) {
            return;
        }

        _bandanaManager.setValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_COMPANY,
                p_desc.companyName.trim()
        );
        _bandanaManager.setValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_INFO_SERIAL_KEY,
                p_desc.serialKey.trim()
        );

        if (p_desc.serialKey.equals(DISABLEKEY)) {
            _isDisabledByKey = true;
            _isTrial = false;
            _isAcademic = false;
            _startDate = new Date();
            _userCount = 0;
        }
        else {
            // Set the _isTrial, _isAcademic and _userCount fields accordingly

            SerialKeyFieldsDescriptor keyFields = TorrovelKeyGenerator.decriptKey(p_desc.serialKey);

            _isDisabledByKey = false;
            _isTrial = ! keyFields.isCommercial();
            _isAcademic = keyFields.isAcademic();
            // the start date comes from the key, and is stored as the trial start date
            _startDate = keyFields.startDate;
            // The key's start date is also written as the trial start, so a later load without a
            // key reads this date.
            _bandanaManager.setValue (
                    new ConfluenceBandanaContext(),
                    TRIAL_START_DATE,
                    "" + _startDate.getTime()
            );
            _userCount = keyFields.users;
        }
    }

    public String getEditorsGroupName() {
        String name = (String) _bandanaManager.getValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_EDITORS_GROUP_NAME
        );

        // no group name stored: store and use the default one
        if (name == null || name.isEmpty()) {
            // A missing or empty stored name is replaced by the default and persisted, so later
            // calls read it back.
            _bandanaManager.setValue (
                    new ConfluenceBandanaContext(),
                    LICENSE_KEY_EDITORS_GROUP_NAME,
                    DEFAULT_EDITORS_GROUP_NAME
            );
            name = DEFAULT_EDITORS_GROUP_NAME;
        }

        return name;
    }

    public void setEditorsGroupName(String name) {
        _bandanaManager.setValue (
                new ConfluenceBandanaContext(),
                LICENSE_KEY_EDITORS_GROUP_NAME,
                name
        );
    }

    public Group getEditorsGroup() {
        Group editorsGroup = null;

        try {
            editorsGroup = _groupManager.getGroup(getEditorsGroupName());
        }
        catch (Exception e) {
        }

        // Fallback order is the configured name, then DEFAULT_EDITORS_GROUP_NAME_VERY_OLD, then
        // DEFAULT_EDITORS_GROUP_NAME_OLD. A lookup that throws is treated as not found.
        if (editorsGroup == null) {
            // fall back to the older default group names
            try {
                editorsGroup = _groupManager.getGroup(DEFAULT_EDITORS_GROUP_NAME_VERY_OLD);
            }
            catch (Exception e) {
            }
            if (editorsGroup == null) {
                try {
                    editorsGroup = _groupManager.getGroup(DEFAULT_EDITORS_GROUP_NAME_OLD);
                }
                catch (Exception e) {
                }
            }
        }

        return editorsGroup;
    }

    public boolean isGroupMember(User p_user)  {
        if (p_user == null) {
            return false;
        }

        boolean res = false;
        Group editorsGroup = getEditorsGroup();

        if (editorsGroup == null) {
            res = false;
        }
        else {
            try {
                // A failing membership lookup counts as not a member.
                res = _groupManager.hasMembership (editorsGroup, p_user);
            }
            catch (Exception e) {
                res = false;
            }
        }

        return res;
    }

    public int getEditorsGroupSize() {
        // -1 when no editors group is found or counting fails. Callers treat -1 as never over the
        // limit.
        int res = -1;

        Group editorsGroup = getEditorsGroup();

        if (editorsGroup != null) {

            try {

                // I can't know the size without looping I guess?
                // Pager.size() fails throwing an operation not allowed
                Pager<String> p = _groupManager.getMemberNames(editorsGroup);

                int groupSize = 0;
                while (p.iterator().hasNext()) {
                    groupSize++;
                    p.iterator().next();
                }

                res = groupSize;
            }
            catch (Exception e) {
            }
        }

        return res;
    }

    /** maximum number of Confluence users from the LicenseService, -1 if unlimited or unknown */

    public int getConfluenceUsers() {
        // -1 both when the license is unlimited and when it cannot be read. whoCanSeeEditLink
        // treats both as not comparable.
        int res = -1; // unlimited

        try {
            ConfluenceLicense l = _mpLicenseService.retrieve();

            if (l.isUnlimitedNumberOfUsers()) {
                res = -1;
            } else {
                res = l.getMaximumNumberOfUsers();
            }
        } catch (Exception e) {
        }

        return res;
    }

    /** the method countLicenseConsumingUsers() may not exist in every Confluence version,
     * so it's called through reflection on the UserAccessor
     */

    public int getConfluenceActiveUsers() {
        int res = -1; // error

        // The UserAccessor comes from the Spring container by bean name rather than by injection.
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        try {
            // The method is looked up on the runtime class. When it is absent or fails, -1 is
            // returned.
            Method countLicenseConsumingUsersMethod = userAccessor.getClass().getMethod("countLicenseConsumingUsers");
            res = (Integer) countLicenseConsumingUsersMethod.invoke(userAccessor);
        } catch (java.lang.IllegalAccessException| InvocationTargetException | NoSuchMethodException exc) {
            res = -1;
        }

        return res;
    }

    /** if marketplace license is installed, get support / renew address from there, else go to Torrovel buy/upgrade page*/
    public String getRenewPluginUri() {
        String ret;
        if (isMarketplaceLicenseInstalled()) {
            URI servletURI = URI.create(_applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/admin/plugins/mockups/configure.action");
            // MockupsMPLicenseManager.getRenewPluginUri always returns null, so the Marketplace
            // purchase page is returned.
            URI uri = _mpLicenseManager.getRenewPluginUri(servletURI);

            if (uri != null){
                ret = uri.toString();
            }
            else {
                ret = "https://www.atlassian.com/purchase/addon/com.torrovel.confluence.plugins.mockups";
            }
        }
        else {
            ret = "https://vendor.example/buy/#cm";
        }
        return ret;
    }

    /** if marketplace license is installed, get support / renew address from there, else go to Torrovel buy/upgrade page*/
    public String getBuyPluginUri()
    {
        String ret;
        if (isMarketplaceLicenseInstalled()) {
            URI servletURI = URI.create(_applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/admin/plugins/mockups/configure.action");
            // MockupsMPLicenseManager.getBuyPluginUri always returns null, so the Marketplace
            // purchase page is returned.
            URI uri = _mpLicenseManager.getBuyPluginUri(servletURI);

            if (uri != null){
                ret = uri.toString();
            }
            else {
                ret = "https://www.atlassian.com/purchase/addon/com.torrovel.confluence.plugins.mockups";
            }
        }
        else {
            ret = "https://vendor.example/buy/#c";
        }
        return ret;
    }

    /** true if the plugin is disabled by key, the trial expired or the key's end date is past
     * the check uses the local clock
     */
    public boolean isTorrovelKeyPastSupportDate() {
        return isTorrovelKeyPastSupportDate(new Date().getTime());
    }

    public boolean isTorrovelKeyPastSupportDate(long p_time) {
        // isDisabledByKey ignores the disabling key when a Marketplace license is installed.
        if (isDisabledByKey()) {
            return true;
        }

        if (isTorrovelTrial()) {
            // trial of 30 days still running?
            return isTorrovelKeyTrialExpired(p_time);
        }
        else {
            // support date not expired?

            Date now = new Date(p_time);

            // Past only strictly after the end date, which is one year after the key's start.
            return now.after(getTorrovelEndDate());
        }
    }

    /** the support entitlement number of the Confluence license, empty if unavailable */
    public String getSupportEntitlementNumber() {
        // Stays empty when the Confluence license cannot be retrieved.
        String supportEntitlementNumber = "";

        try {
            ConfluenceLicense l = _mpLicenseService.retrieve();

            supportEntitlementNumber = l.getSupportEntitlementNumber();
        } catch (Exception e) { }

        return supportEntitlementNumber;
    }
}
