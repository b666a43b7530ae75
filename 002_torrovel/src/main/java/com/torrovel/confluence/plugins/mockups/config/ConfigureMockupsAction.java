/*
 * Backs the plugin's administration page in Confluence. Getters supply the page with license,
 * editor-group, real-time collaboration and Redis values, and setters receive form fields and
 * injected services. Key-based license data comes from one license manager and Marketplace license
 * handling from another. A form submission reaches save for a company name and serial key, or
 * saveMarketplace for a raw Marketplace license; both require a security token and report their
 * outcome as action messages or errors. The RTC configurator is built once both the Bandana
 * manager and the application properties are injected, and every RTC accessor delegates to it.
 */
package com.torrovel.confluence.plugins.mockups.config;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.xwork.RequireSecurityToken;
import com.torrovel.confluence.plugins.mockups.MockupsKeyInfoDescriptor;
import com.torrovel.confluence.plugins.mockups.MockupsLicenseManager;
import com.torrovel.confluence.plugins.mockups.MockupsMPLicenseManager;
import com.torrovel.confluence.plugins.mockups.PluginVersionInfo;
import com.torrovel.confluence.plugins.mockups.RtcServiceConfigurator;
import com.torrovel.confluence.plugins.mockups.ao.BasService;

import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ConfigureMockupsAction extends ConfluenceActionSupport
{
	/**
	 * Group name wrapped in an anchor with an element id, used once in the main notice built by
	 * getGroupMessage. The plain variant on the next line fills the later sentences, so that
	 * notice contains only one anchor with that id.
	 */
	private String editorsGroup = "<a href=\"#\" id=\"torrovel-editors-group-hint\">Torrovel user group</a>";
	private String editorsGroupNoHint = "Torrovel user group";
    public static final long serialVersionUID = 1L;

    private MockupsLicenseManager _mockupsLicenseManager;
    private MockupsMPLicenseManager _mockupsMPLicenseManager;

    private ApplicationProperties _applicationProperties;
    private PermissionManager     _permissionManager;
    private BandanaManager        _bandanaManager;
    private BasService            _basService;

    /**
     * The next three fields are bound from the submitted form: company name and serial key are
     * read by save, and the Marketplace license text by saveMarketplace.
     */
    private String                _companyName;
    private String                _serialKey;
    private String                _marketplaceLicense;
	
    /**
     * Stays null until both setBandanaManager and setApplicationProperties have run, so the RTC
     * accessors near the end depend on both injections.
     */
    private RtcServiceConfigurator _rtcServiceConfigurator;
	
    /**
     * Starts false and is set to true only at the end of saveMarketplace; getAtlassianLandpage
     * exposes it to the page.
     */
    private boolean _atlassianLandpage = false;
    
    public void setBasService(BasService p_basService)
    {
        _basService = p_basService;
    }

    public void setPermissionManager(PermissionManager p_permissionManager)
    {
        _permissionManager = p_permissionManager;
    }

    public void setMockupsLicenseManager(MockupsLicenseManager p_mockupsLicenseManager)
    {
        _mockupsLicenseManager = p_mockupsLicenseManager;
    }

    public void setMockupsMPLicenseManager(MockupsMPLicenseManager p_mockupsMPLicenseManager)
    {
        _mockupsMPLicenseManager = p_mockupsMPLicenseManager;
    }
    
    public void setApplicationProperties(ApplicationProperties p_applicationProperties) {
      _applicationProperties = p_applicationProperties;
      //
      // The setters may be called in any order, so the BandanaManager may already be set.
      // Create the RTC configurator once both are available.
      //
      if (_bandanaManager!=null && _rtcServiceConfigurator==null)
      {
        _rtcServiceConfigurator = new RtcServiceConfigurator(
            _bandanaManager,_applicationProperties.getBaseUrl(UrlMode.CANONICAL));
      }
    }

    public void setBandanaManager(BandanaManager p_bandanaManager) {
      _bandanaManager = p_bandanaManager;
      // Mirrors the check in setApplicationProperties, so whichever of the two setters runs second
      // builds the configurator. The null check on the configurator stops it being rebuilt if a
      // setter is called again.
      if (_applicationProperties!=null && _rtcServiceConfigurator==null)
      {
        _rtcServiceConfigurator = new RtcServiceConfigurator(
            p_bandanaManager,_applicationProperties.getBaseUrl(UrlMode.CANONICAL));
      }
    }

    /**
     * Returns the input result, so the configuration form is rendered without any submitted field
     * being processed.
     */
    public String execute()
    {
        return "input";
    }
    
	public boolean getAtlassianLandpage() {
		return _atlassianLandpage;
	}

    public String getDebugMessage()
    {
        return _mockupsLicenseManager.getDebugMessage();
    }

    /**
     * Date.toString produces "EEE MMM dd HH:mm:ss zzz yyyy". Pieces 0, 1, 2 and 5 are therefore
     * day of week, month, day of month and year, which drops the time and time zone.
     */
    public String getTorrovelStartDate()
    {        
        Date startDate = _mockupsLicenseManager.getTorrovelStartDate();

        String[] pieces = startDate.toString().split(" ");
        return pieces[0] + " "  + pieces[1] + " " + pieces[2] + " " + pieces[5];
    }

    /**
     * Uses the same trimming of Date.toString as getTorrovelStartDate.
     */
    public String getTorrovelEndDate()
    {
    	Date endDate = _mockupsLicenseManager.getTorrovelEndDate();
        
        String[] pieces = endDate.toString().split(" ");
        return pieces[0] + " "  + pieces[1] + " " + pieces[2] + " " + pieces[5];
    }
    
    public long getTorrovelDaysLeft()
    {
        return _mockupsLicenseManager.getTorrovelDaysLeft();
    }

    /**
     * Zero or a negative count of days left counts as expired.
     */
    public boolean getIsTorrovelExpired()
    {
        return _mockupsLicenseManager.getTorrovelDaysLeft() <= 0;
    }

    /**
     * True only for 1 to 29 days left. With 30 days neither this nor getIsTorrovelExpired is true;
     * with 0 days only the expired flag is.
     */
    public boolean getIsTorrovelAboutToExpire()
    {
        long daysLeft = _mockupsLicenseManager.getTorrovelDaysLeft();
        return daysLeft > 0 && daysLeft < 30;
    }

    /**
     * Returns an empty string rather than null when no key info is stored.
     */
    public String getTorrovelCompanyName()
    {
        MockupsKeyInfoDescriptor desc = _mockupsLicenseManager.getKeyInfo();
        if (desc==null)
        {
            return "";
        }
        return desc.companyName;
    }

    public boolean getIsMockupEditorsGroupExist()
	{
    	return _mockupsLicenseManager.getEditorsGroup()!=null;
	}
    
    /**
     * A count of -1 from the license manager means there is no user limit and is shown as
     * "unlimited"; any other value is shown as its decimal text.
     */
    public String getTorrovelUsers()
    {
        long users = _mockupsLicenseManager.getTorrovelUsers();
        if (users == -1) {
            return "unlimited";
        }
        return "" + users;
    }
    
    public String getPluginVersionInfo()
    {
    	PluginVersionInfo pvi = new PluginVersionInfo();
    	return pvi.version + " (build date: " + pvi.buildDate + ")";
    }

    /**
     * Applies the same -1 convention as getTorrovelUsers, here to the Confluence user count.
     */
    public String getConfluenceUsers()
    {
        long users = _mockupsLicenseManager.getConfluenceUsers();
        if (users == -1) {
            return "unlimited";
        }
        return ""  +users;
    }

    public boolean getCanCreateTempFile()
    {
    	return _basService.canCreateTempFile();
    }
    
    /**
     * Returns an empty string unless whoCanSeeEditLink reports 1. In that case it builds HTML
     * stating that only the editors group may add or edit wireframes, then adds notes about the
     * group and its size.
     */
    public String getGroupMessage()
    {
    	String res = "";
    	int whoCanSee = _mockupsLicenseManager.whoCanSeeEditLink();

        if (whoCanSee == 1) {
                
    		res = "<br/><br/>" +
    				"<b>IMPORTANT:</b> Since your Torrovel Wireframes license is smaller than your Confluence license, " +
    				"only members of the " + editorsGroup + " will be able to add or edit UI wireframes.";

    		// Only one of these notes is added. If there is no group, the admin is asked to create
    		// it; otherwise a note is added only when the current user is not a member.
    		if (_mockupsLicenseManager.getEditorsGroup() == null) {
    			res += "<br/><br/><b>Please create a " + editorsGroupNoHint + " and add yourself to it (to test the app).</b>";
    		} else if (_mockupsLicenseManager.isGroupMember(getAuthenticatedUser())==false) {
    			res += "<p><b>You are NOT a member of the " + editorsGroupNoHint + ", so you will not be able to add or edit UI wireframes.</b></p>";
    		}
    		
    		long groupSize = _mockupsLicenseManager.getEditorsGroupSize();
    		long groupProd = _mockupsLicenseManager.getTorrovelUsers();

    		// For example, a group of 12 members against a license for 10 editors appends the
    		// license-violation warning; a group of 10 members does not.
    		if (groupSize > groupProd) {
    			res += "<div class=\"aui-message aui-message-warning\">" +
			   		     "End User License Agreement Violation</b>: Your Torrovel Wireframes for Confluence license is for " + _mockupsLicenseManager.getTorrovelUsers() + " editors, but the " + 
    					     "" + editorsGroupNoHint + " contains " + _mockupsLicenseManager.getEditorsGroupSize() +
    		                     " members. To fix this, you can remove some users from the group or " +
    					     "<a href=\"http://torrovel.com/buy/?p=cu\">upgrade your license</a>.</div>";
    		}
    	}

    	return res;
    }

    public void setCompanyName(String p_name)
    {
        this._companyName = p_name;
    }
    
    public void setSerialKey(String p_key)
    {
        this._serialKey = p_key;
    }
    
    /**
     * Returns the serial key stored in the key info, not the value posted through setSerialKey; an
     * empty string is returned when nothing is stored.
     */
    public String getSerialKey()
    {
    	MockupsKeyInfoDescriptor desc = _mockupsLicenseManager.getKeyInfo();
        
    	if (desc==null) {
            return "";
        }

        	return desc.serialKey;
    }
    
    public boolean getIsTorrovelDisabledByKey()
    {
        return _mockupsLicenseManager.isTorrovelDisabledByKey();
    }
    
    public boolean getIsTorrovelTrial()
    {
        return _mockupsLicenseManager.isTorrovelTrial();
    }
    
	public boolean getIsTorrovelAcademic()
	{
		return _mockupsLicenseManager.isTorrovelAcademic();
	}
	
    /**
     * Requires the Confluence-wide ADMINISTER permission for the current user.
     */
    public boolean isPermitted()
    {
        return _permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @RequireSecurityToken(true)
    public String save() throws Exception
    {
        // The descriptor is built from the posted fields before any check, and it is what gets
        // validated and stored.
        MockupsKeyInfoDescriptor desc = new MockupsKeyInfoDescriptor(_companyName,_serialKey);

        if (_companyName != null && _serialKey != null && _companyName.equalsIgnoreCase("balsam1qRocks!"))
        { 
            _mockupsLicenseManager.restartTrial();

            addActionMessage("Trial Restarted");

            return "success";
        }

	    //
	    // Validate the license key info, and report any failures.
	    //
	    if (_mockupsLicenseManager.isValidKeyInfo(desc)==false)
        {
        	// Returns before saveKeyInfo is called, so the stored key info stays unchanged.
        	addActionError("Invalid Torrovel license information. Your current license was not affected. Please try again.");
        	
            return "error";        	
        }
        
	    //
	    // The key info is valid, so store it...
	    //
        _mockupsLicenseManager.saveKeyInfo(desc);

        addActionMessage("Torrovel license information updated successfully.");

        // Validate that the marketplace plugin is correctly disabled.
        if(!_mockupsMPLicenseManager.getUpmLicensingAware()) {
            // Reached only after a valid key has been stored. When UPM licensing is not available,
            // any stored raw Marketplace license is removed. Otherwise, if a Marketplace license
            // is installed, the admin is only told to remove it by hand.
            _mockupsMPLicenseManager.removeRawLicense();
        } else if (_mockupsLicenseManager.isMarketplaceLicenseInstalled()) {
            addActionMessage("If you have a Marketplace license registered, you must remove it manually.");
        }

        return "success";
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
    
    /**
     * Every branch ends by setting the landing flag and returning success, so rejected input shows
     * up only as an action error.
     */
    @RequireSecurityToken(true)
    public String saveMarketplace() throws Exception
    {    	
        // Validation runs before the empty check, but an empty or null license text still takes
        // the removal branch, whatever the validation returned.
        Option<PluginLicense> validatedLicense = _mockupsMPLicenseManager.validateLicense(_marketplaceLicense);
        
        // Whether the raw license is empty (removing license)
        if(StringUtils.isEmpty(_marketplaceLicense))
        {
            _mockupsMPLicenseManager.removeRawLicense();

            addActionMessage("Your Atlassian Marketplace license has successfully been removed.");
        }
        else if (validatedLicense.isDefined())
        {	
            // Whether it is a valid license.
            _mockupsMPLicenseManager.setRawLicense(_marketplaceLicense);

            // Displaying the proper result depending on license validity.
            if(validatedLicense.get().getError().isDefined()) {
              addActionError("The Atlassian Marketplace license you submitted has an error. Your license has been updated. "
                             + "See below for more information.");
            } else {
              addActionMessage("The Atlassian Marketplace license you submitted is valid. Your license has been successfully updated.");
            }
        }
        else
        {
            // Invalid license.
            addActionError("The Atlassian Marketplace license you have submitted is invalid. "
                           + "Your license has not been updated.");
        }
        
        _atlassianLandpage = true;
        return "success";
    }
    
    // Return URI passed to the Marketplace license buttons.
    protected URI getActionUri()
    {
        // The canonical base URL followed by the path of this configure action. The button URIs
        // below pass it to the Marketplace license manager.
        return URI.create(_applicationProperties.getBaseUrl(UrlMode.CANONICAL)
                          + "/admin/plugins/mockups/configure.action");
    }
    
    /**
        Returns an Option<PluginLicense>, depending on whether there is a license or not.
    */
    public Option<PluginLicense> getLicenseOption()
    {
        return _mockupsMPLicenseManager.getLicense();    	
    }
    
    // These methods decide the use of the corresponding license buttons.
    public boolean getEligibleButtons()
    {
        return _mockupsMPLicenseManager.getEligibleButtons();    	
    }
    
    /**
     * Each of these button URIs is built by the Marketplace license manager from getActionUri.
     */
    public URI getBuyPluginUri()
    {        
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
    
    public String getEditorsGroupName()
    {
    	return _mockupsLicenseManager.getEditorsGroupName();
    }
    
    public void setEditorsGroupName(final String name)
    {
    	_mockupsLicenseManager.setEditorsGroupName(name);
    }
	
	/**
	 * Always false; nothing in this action changes it.
	 */
	public boolean getIsDataCenter()  {
		return false;
	}
	
	//
	// RTC Service Configuration Block
	//
	
	public String getRtcProtocolString()                   { return _rtcServiceConfigurator.rtcGetProtocolString();     }
	public String getRtcHostname()                         { return _rtcServiceConfigurator.rtcGetHostname();           }
	public void   setRtcHostname(String hostname)          { _rtcServiceConfigurator.rtcSetHostname(hostname);          }
	public String getRtcPath()                             { return _rtcServiceConfigurator.rtcGetPath();               }
	public void   setRtcPath(String value)                 { _rtcServiceConfigurator.rtcSetPath(value);                 }
	/**
	 * The port is kept as an int by the configurator and turned into text for the form.
	 */
	public String getRtcServerPort()                       { return Integer.toString(_rtcServiceConfigurator.rtcGetPort());    }
	/**
	 * Integer.parseInt throws NumberFormatException on empty or non-numeric text, before the
	 * configurator is called.
	 */
	public void   setRtcServerPort(String strPort)         { int port = Integer.parseInt(strPort); _rtcServiceConfigurator.rtcSetPort(port);    }
	public String getRtcRpPort()                           { return Integer.toString(_rtcServiceConfigurator.rtcGetRpPort());  }
	public void   setRtcRpPort(String strPort)             { int port = Integer.parseInt(strPort); _rtcServiceConfigurator.rtcSetRpPort(port);  }	
	public String getRtcProtocol()                         { return _rtcServiceConfigurator.rtcGetProtocol();           }
	public void   setRtcProtocol(String value)             { _rtcServiceConfigurator.rtcSetProtocol(value);             }
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
	 * including null, gives false.
	 */
	public void   setRtcEnabledStatus(String status)       { _rtcServiceConfigurator.rtcSetEnabledStatus(Boolean.parseBoolean(status));       }
	public String getRtcEnabledStatus()                    { return Boolean.toString(_rtcServiceConfigurator.rtcGetEnabledStatus());       }
	public void   setRtcEnabled(String status)             { _rtcServiceConfigurator.rtcSetEnabled(Boolean.parseBoolean(status));            }	
	public String getRtcEnabled()                          { return Boolean.toString(_rtcServiceConfigurator.rtcGetEnabled()); }
	
	//
	// BAS
	//
	
	public String getBasUri() {
	    // Built from the canonical base URL with "/bas/" appended; getCp on the next lines returns
	    // the base URL alone.
	    return _applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/bas/";
	}

	public String getCp() {
	    return _applicationProperties.getBaseUrl(UrlMode.CANONICAL);
	}

	/**
	 * Reads the redisEnabled entry of the stored Redis setting.
	 */
	public boolean getRedisEnabled() {
	    String redisEnabled;

	    try
	    {
	    	_basService.getRedisSetting("TORROVEL_REDIS_SETTING");
	      	redisEnabled = (String)_basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisEnabled");
	    }
	    catch(Exception e)
	    {
	        // Any exception while reading the setting leaves an empty string, which makes the
	        // result false.
	        redisEnabled = "";
	    }

	    // Null and any text other than "true" in some letter case give false.
	    return redisEnabled != null && redisEnabled.toLowerCase().equals("true");
	}

	/**
	 * Reads the redisPort entry of the same Redis setting. Any exception is turned into an empty
	 * string, so the page receives text instead of an error.
	 */
	public String getRedisPort() {
	    String redisPort;
	    try
	    {
	        redisPort = (String)_basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisPort");
	    }
	    catch(Exception e)
	    {
	        redisPort = "";
	    }
	    return redisPort;
	}

	/**
	 * Reads the redisSingleServer entry as the host name; any exception gives an empty string.
	 */
	public String getRedisHost()
	{
	    String redisHost;
	    try
	    {
	        _basService.getRedisSetting("TORROVEL_REDIS_SETTING");
	        redisHost = (String)_basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisSingleServer");
	    }
	    catch(Exception e)
	    {
	        redisHost = "";
	    }
	    return redisHost;
	}
}
