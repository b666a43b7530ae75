/*
 * Backs the plugin's admin configuration page in Confluence, serving license status, the
 * editors-group rule, real-time collaboration (RTC) settings and Redis settings to the page. The
 * page template reads the getters, and the framework calls the setters with submitted form fields
 * before save() or saveMarketplace() runs. Company name, serial key and Marketplace license are
 * only held in fields until a save method reads them. Editors-group and RTC setters instead write
 * straight through to the license manager or the RtcServiceConfigurator as soon as parameters are
 * bound. License queries go to two managers (key-based and Marketplace), and Redis values come
 * from BasService.
 */
package com.torrovel.confluence.plugins.mockups.config;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.struts.xsrf.XsrfProtectionRequired;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.torrovel.confluence.plugins.mockups.AppPropertiesMigrationFromBandana;
import com.torrovel.confluence.plugins.mockups.MockupsKeyInfoDescriptor;
import com.torrovel.confluence.plugins.mockups.MockupsLicenseManager;
import com.torrovel.confluence.plugins.mockups.MockupsMPLicenseManager;
import com.torrovel.confluence.plugins.mockups.PluginVersionInfo;
import com.torrovel.confluence.plugins.mockups.RtcServiceConfigurator;
import com.torrovel.confluence.plugins.mockups.ao.BasService;

import java.net.URI;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ConfigureMockupsAction extends ConfluenceActionSupport {	

	/**
	 * Only the first sentence of getGroupMessage uses this version with the hint link; every later
	 * mention uses editorsGroupNoHint.
	 */
	private String editorsGroup = "<a href=\"#\" id=\"torrovel-editors-group-hint\">Torrovel user group</a>";
	private String editorsGroupNoHint = "Torrovel user group";
	
	
	public static final long serialVersionUID = 1L;
	
	private final MockupsLicenseManager _mockupsLicenseManager;
	private final MockupsMPLicenseManager _mockupsMPLicenseManager;
	private final ApplicationProperties _applicationProperties;
	private final PermissionManager _permissionManager;

	private final BasService _basService;
	
	private String _companyName;
	private String _serialKey;
	private String _marketplaceLicense;
	private RtcServiceConfigurator _rtcServiceConfigurator;

	/**
	 * Starts false for each action instance, and only saveMarketplace sets it, on every outcome of
	 * that call.
	 */
	private boolean _atlassianLandpage = false;
	
	public ConfigureMockupsAction(ApplicationProperties p_applicationProperties,
								  PermissionManager p_permissionManager,
								  MockupsLicenseManager p_licenseManager, 
								  MockupsMPLicenseManager p_mpLicenseManager,
								  BasService p_basService,
								  AppPropertiesMigrationFromBandana p_appPropsFromBandana)
	{
		_mockupsMPLicenseManager = p_mpLicenseManager;
		_permissionManager = p_permissionManager;
		_mockupsLicenseManager = p_licenseManager;
		_applicationProperties = p_applicationProperties;
		_basService = p_basService;
		// Built once per action instance, so the canonical base URL is captured when the action is
		// constructed.
		_rtcServiceConfigurator = new RtcServiceConfigurator(_basService, 
				                                             p_appPropsFromBandana, 
				                                             _applicationProperties.getBaseUrl(UrlMode.CANONICAL));
	}

	@Override
	@PermittedMethods(value = {HttpMethod.GET, HttpMethod.POST})
	public String execute()
	{
		// Only renders the form; changes are applied by save or saveMarketplace.
		return INPUT;
	}
	
	public boolean getAtlassianLandpage() {
		return _atlassianLandpage;
	}

	public String getDebugMessage() {
		return _mockupsLicenseManager.getDebugMessage();
	}
	
	public String getTorrovelStartDate() {
		Date startDate = _mockupsLicenseManager.getTorrovelStartDate();
		// Date.toString splits on spaces into weekday, month, day, time, zone and year, so pieces
		// 0, 1, 2 and 5 give weekday, month, day and year, dropping the time and zone.
		String[] pieces = startDate.toString().split(" ");
		return pieces[0] + " " + pieces[1] + " " + pieces[2] + " " + pieces[5];
	}

	public String getTorrovelEndDate() {
		Date endDate = _mockupsLicenseManager.getTorrovelEndDate();
		String[] pieces = endDate.toString().split(" ");
		return pieces[0] + " " + pieces[1] + " " + pieces[2] + " " + pieces[5];
	}
	
	public long getTorrovelDaysLeft() {
		return _mockupsLicenseManager.getTorrovelDaysLeft();
	}
	
	public boolean getIsTorrovelExpired() {
		// Zero days left already counts as expired, so this and getIsTorrovelAboutToExpire never
		// both return true.
		return _mockupsLicenseManager.getTorrovelDaysLeft() <= 0;
	}

	public boolean getIsTorrovelAboutToExpire() {
		long daysLeft = _mockupsLicenseManager.getTorrovelDaysLeft();
		// Covers 1 to 29 days left: 30 gives false here, and 0 or fewer falls under
		// getIsTorrovelExpired instead.
		return daysLeft > 0 && daysLeft < 30;
	}
	
	public String getTorrovelCompanyName() {
		MockupsKeyInfoDescriptor desc = _mockupsLicenseManager.getKeyInfo();
		// Without stored key info the page gets an empty string rather than null.
		if (desc == null) return "";
		
		return desc.companyName;
	}

	public boolean getIsMockupEditorsGroupExist() {
		return (_mockupsLicenseManager.getEditorsGroup() != null);
	}
	
	public String getTorrovelUsers() {
		long users = _mockupsLicenseManager.getTorrovelUsers();
		// -1 is the manager's value for an unlimited user count.
		if (users == -1) {
			return "unlimited";
		}
		else {
			return "" + users;
		}
	}

	public String getPluginVersionInfo() {
		PluginVersionInfo pvi = new PluginVersionInfo();
		return pvi.version + " (build date: " + pvi.buildDate + ")";
	}
	
	public String getConfluenceUsers() {
		long users = _mockupsLicenseManager.getConfluenceUsers();
		// As with Torrovel users, -1 is shown as "unlimited".
		if (users == -1) {
			return "unlimited";
		}
		else {
			return "" + users;
		}
	}
	
	public boolean getCanCreateTempFile() {
		return _basService.canCreateTempFile();
	}
	
	public String getGroupMessage() {
		
		String res = "";

		// Only the value 1 produces any text; any other value leaves res empty.
		int whoCanSee = _mockupsLicenseManager.whoCanSeeEditLink();
		// 1: only members of the editors group may add or edit wireframes
		if (whoCanSee == 1)	{
			
			res = "<br/><br/><b>IMPORTANT:</b> Since your Torrovel Wireframes license is smaller than your Confluence license, "
			     +"only members of the " + editorsGroup + " will be able to add or edit UI wireframes.";
			

			// Without an editors group the message asks the admin to create one; otherwise it
			// checks whether the current user belongs to it.
			if (_mockupsLicenseManager.getEditorsGroup() == null) {

				res += "<br/><br/><b>Please create a " + editorsGroupNoHint;
				res += " and add yourself to it (to test the app).</b>";
			}
			else {
				boolean isMember = _mockupsLicenseManager.isGroupMember(getAuthenticatedUser());
				if (!isMember) {
					res += "<p><b>You are NOT a member of the " + editorsGroupNoHint + ", so you will not be able to add or edit UI wireframes.</b></p>";
				}				
			}
			
			// Compares the group's member count with the licensed Torrovel user count from
			// getTorrovelUsers().
			if (_mockupsLicenseManager.getEditorsGroupSize() > _mockupsLicenseManager.getTorrovelUsers()) {
				// For example, 12 group members against a 10-editor license appends a warning
				// quoting both numbers.
				res += "<div class=\"aui-message aui-message-warning\">";
				res += "End User License Agreement Violation</b>: ";
				res += "Your Torrovel Wireframes for Confluence license is for " +_mockupsLicenseManager.getTorrovelUsers()+ " editors, ";
				res += "but the " + editorsGroupNoHint + " contains " + _mockupsLicenseManager.getEditorsGroupSize() + " members. To ";
				res += "fix this, you can remove some users from the group or <a href=\"http://vendor.example/buy/?p=cu\">upgrade your license</a>.";					
				res += "</div>";
			}
		}
		return res;
	}
	
	/**
	 * Held until save builds the key descriptor from it and the serial key.
	 */
	public void setCompanyName(String p_name) {
		_companyName = p_name;
	}
	
	public void setSerialKey(String p_key) {
		_serialKey = p_key;
	}
	
	public String getSerialKey() {
		MockupsKeyInfoDescriptor desc = _mockupsLicenseManager.getKeyInfo();
		if (desc == null) return "";
		
		return desc.serialKey;
	}
	
	public boolean getIsTorrovelDisabledByKey() {
		return _mockupsLicenseManager.isTorrovelDisabledByKey();
	}
	
	public boolean getIsTorrovelTrial() {
		return _mockupsLicenseManager.isTorrovelTrial();
	}

	public boolean getIsTorrovelAcademic() {
		return _mockupsLicenseManager.isTorrovelAcademic();
	}

	/**
	 * Requires global ADMINISTER permission on the whole application for the current user.
	 */
	public boolean isPermitted() 
    {
        return _permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }
	
    /**
     * Needs a valid XSRF token. Builds a descriptor from the bound company name and serial key and
     * saves it only if the license manager accepts it.
     */
    @XsrfProtectionRequired
	public String save() throws Exception 
	{
		MockupsKeyInfoDescriptor desc = new MockupsKeyInfoDescriptor(_companyName, _serialKey);
		
		// Validation happens before anything is stored, so on ERROR the existing key info is left
		// as it was.
		if (!_mockupsLicenseManager.isValidKeyInfo(desc)) {
			addActionError("Invalid Torrovel license information. Your current license was not affected. Please try again.");
			return ERROR;
		}
		
		_mockupsLicenseManager.saveKeyInfo(desc);
		addActionMessage("Torrovel license information updated successfully.");
		
		// Without UPM licensing the stored raw Marketplace license is removed. With UPM the admin
		// is only told to remove an installed Marketplace license by hand.
		if (!_mockupsMPLicenseManager.getUpmLicensingAware()) {
			_mockupsMPLicenseManager.removeRawLicense();
			
		}
		else {
			// with UPM licensing the Marketplace license is not removed here
			if (_mockupsLicenseManager.isMarketplaceLicenseInstalled()) {
				addActionMessage("If you have a Marketplace license registered, you must remove it manually.");
			}
		}


		return SUCCESS;
	}
	
	@Override
	public String getActionName(String fullClassName) 
	{
		return "Configure Torrovel Wireframes Plugin";
	}

	public void setLicense(String p_lic)
	{
		_marketplaceLicense = p_lic;
	}
	
	public String getLicense() 
	{
		return _marketplaceLicense;
	}

	public String saveMarketplace() throws Exception
	{
		
		// Validation runs even for an empty license, but its result is ignored in that case
		// because the empty check comes first.
		Option<PluginLicense> validatedLicense = _mockupsMPLicenseManager.validateLicense(_marketplaceLicense);
		
		// an empty license removes the current one
		if(StringUtils.isEmpty(_marketplaceLicense)) {
			_mockupsMPLicenseManager.removeRawLicense();
			addActionMessage("Your Atlassian Marketplace license has successfully been removed.");
		} else if(validatedLicense.isDefined()) {	
			_mockupsMPLicenseManager.setRawLicense(_marketplaceLicense);
			if(validatedLicense.get().getError().isDefined())
				addActionError("The Atlassian Marketplace license you submitted has an error. Your license has been updated. See below for more information.");
			else
				addActionMessage("The Atlassian Marketplace license you submitted is valid. Your license has been successfully updated.");
		} else {
			addActionError("The Atlassian Marketplace license you have submitted is invalid. Your license has not been updated.");
		
		}
		// Set and SUCCESS returned on every branch, including an invalid license.
		_atlassianLandpage = true;
		return SUCCESS;
	}

	protected URI getActionUri()
	{
		// Used as the return address passed to the buy, try, upgrade and renew URIs below.
		return URI.create(_applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/admin/plugins/mockups/configure.action");
	}
	
	public Option<PluginLicense> getLicenseOption()
	{
		return _mockupsMPLicenseManager.getLicense();
	}
	
	public boolean getEligibleButtons()
	{
		
		return _mockupsMPLicenseManager.getEligibleButtons();
	}
	
	public URI getBuyPluginUri()
	{
		// Each of these URI getters hands the Marketplace manager this action's canonical URI.
		return _mockupsMPLicenseManager.getBuyPluginUri(getActionUri());
	}
	public URI getTryPluginUri()
	{
		return _mockupsMPLicenseManager.getTryPluginUri(getActionUri());
	}
	public URI getUpgradePluginUri()
	{
		return _mockupsMPLicenseManager.getUpgradePluginUri(getActionUri());
	}
	
	public URI getRenewPluginUri()
	{
		return _mockupsMPLicenseManager.getRenewPluginUri(getActionUri());
	}
	
	public String getPluginKey()
	{
		return _mockupsMPLicenseManager.getPluginKey();
	}
	
	public boolean getUpmLicensingAware() {
		
		return _mockupsMPLicenseManager.getUpmLicensingAware();
	}
	
	public URI getPluginManagerUri()
	{
		return _mockupsMPLicenseManager.getPluginManagementUri();					
	}

	public boolean getIsMaintenanceExpired() {
		return _mockupsLicenseManager.isMaintenanceExpired();
	}

	public String getEditorsGroupName() {
		return _mockupsLicenseManager.getEditorsGroupName();
	}

	/**
	 * Writes through immediately when the parameter is bound, not when a save method runs.
	 */
	public void setEditorsGroupName(String name) {
		_mockupsLicenseManager.setEditorsGroupName(name);
	}

	/**
	 * Always false.
	 */
	public boolean getIsDataCenter() {
		return false;
	}
	
	public String getRtcProtocolString() {
		return _rtcServiceConfigurator.rtcGetProtocolString();
	}
	
	public String getRtcHostname() {
		return _rtcServiceConfigurator.rtcGetHostname();
	}

	public void setRtcHostname(String hostname) {
		_rtcServiceConfigurator.rtcSetHostname(hostname);
	}

	public String getRtcPath() {
		return _rtcServiceConfigurator.rtcGetPath();
	}

	public void setRtcPath(String value) {
		_rtcServiceConfigurator.rtcSetPath(value);
	}

	public String getRtcServerPort() {
		// The port is converted to text for the form field.
		return Integer.toString(_rtcServiceConfigurator.rtcGetPort());
	}

	public void setRtcServerPort(String strPort) {
		// A non-numeric or empty value makes Integer.parseInt throw NumberFormatException before
		// the configurator is touched.
		int port = Integer.parseInt(strPort);
		_rtcServiceConfigurator.rtcSetPort(port);
	}
	
	public String getRtcRpPort() {
		return Integer.toString(_rtcServiceConfigurator.rtcGetRpPort());
	}
	
	public void setRtcRpPort(String strPort) {
		int port = Integer.parseInt(strPort);
		_rtcServiceConfigurator.rtcSetRpPort(port);
	}
	
	public String getRtcProtocol() {
		return _rtcServiceConfigurator.rtcGetProtocol();
	}

	public void setRtcProtocol(String value) {
		_rtcServiceConfigurator.rtcSetProtocol(value);
	}
	
	public void setRtcEnabledStatus(String status) {
		// Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
		// text sets false.
		_rtcServiceConfigurator.rtcSetEnabledStatus(Boolean.parseBoolean(status));
	}

	public String getRtcEnabledStatus() {
		return Boolean.toString(_rtcServiceConfigurator.rtcGetEnabledStatus());
	}

	public void setRtcEnabled(String status) {
		_rtcServiceConfigurator.rtcSetEnabled(Boolean.parseBoolean(status));
	}	
	
	public String getRtcEnabled() {
		return Boolean.toString(_rtcServiceConfigurator.rtcGetEnabled());
	}
	
	public String getBasUri() {
		// The canonical base URL with the bas servlet path appended, ending in a slash.
		return _applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/plugins/servlet/bas/";
	}
	
	public String getCp() {
		return _applicationProperties.getBaseUrl(UrlMode.CANONICAL);
	}

	public boolean getRedisEnabled(){
		String redisEnabled;
		// Any exception, such as a failed lookup or a non-String value, yields an empty string,
		// which counts as disabled.
		try{
			_basService.getRedisSetting("TORROVEL_REDIS_SETTING");
			redisEnabled = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisEnabled");
		}catch (Exception e){
			redisEnabled = "";
		}

		// Case is ignored, so "TRUE" and "true" both enable Redis; null or any other text gives
		// false.
		return redisEnabled != null && redisEnabled.toLowerCase().equals("true");
	}

	public String getRedisPort(){
		String redisPort;
		try{
			// Any exception during the lookup or cast gives an empty port string instead of an
			// error.
			redisPort = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisPort");
		}catch (Exception e){
			redisPort = "";
		}
		return redisPort;
	}

	public String getRedisHost(){
		String redisHost;
		// The host comes from the "redisSingleServer" entry; as with the other Redis getters, any
		// exception gives an empty string.
		try{
			_basService.getRedisSetting("TORROVEL_REDIS_SETTING");
			redisHost = (String) _basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisSingleServer");
		}catch (Exception e){
			redisHost = "";
		}
		return redisHost;
	}
}
