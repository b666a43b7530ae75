package com.torrovel.confluence.plugins.mockups;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.torrovel.confluence.plugins.mockups.ao.AppSettings;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads settings from Active Objects first and falls back to the Bandana global context, copying
 * any Bandana value it finds into Active Objects.
 */
public class AppPropertiesMigrationFromBandana
{
    private static final Logger _logger = LoggerFactory.getLogger(AppPropertiesMigrationFromBandana.class);
    
    private final BandanaManager _bandanaManager;

    private final ActiveObjects _ao;

    public AppPropertiesMigrationFromBandana(final BandanaManager p_bandanaManager, final ActiveObjects p_ao)
    {
        _ao = p_ao;
        _bandanaManager = p_bandanaManager;
    }

    /**
     * Takes the value first and the kind second, the reverse of setString. If several rows share a
     * kind, only the first one found is updated.
     */
    private void setSettingValue(final String p_setting, final String p_kind)
    {
        _logger.debug("creating setting: {} kind: {}",p_setting,p_kind);
        
        // Look up and update or create the setting within one transaction
        _ao.executeInTransaction(new TransactionCallback<Object>()
        {
            @Override
            public Object doInTransaction()
            {
                // Look for an existing setting before creating a new one
                AppSettings[] appSettings = _ao.find(AppSettings.class, "SETTING_KIND = ?", p_kind);
                
                // Update the row of this kind, or create one when there is none yet.
                if (appSettings != null && appSettings.length > 0)
                {
                    // Update the first existing setting
                    AppSettings setting = appSettings[0];
                    setting.setSetting(p_setting);
                    setting.setSettingKind(p_kind);
                    setting.save();
                }
                else
                {
                    // Create the setting
                    AppSettings setting = _ao.create(AppSettings.class, new DBParam[]{});
                    if (setting != null)
                    {
                        setting.setSetting(p_setting);
                        setting.setSettingKind(p_kind);
                        setting.save();
                    }
                }
                return null;
            }
        });
	}

	private String getSettingValue(final String p_kind)
	{
		_logger.debug("getting setting kind: {}", p_kind);
		
		// Returns "" when no row exists. Otherwise it returns the stored value as is, which may
		// itself be null.
		String ret = "";
		AppSettings[] appSettings = _ao.executeInTransaction(new TransactionCallback<AppSettings[]>() {
			@Override
			public AppSettings[] doInTransaction()
			{
				return _ao.find(AppSettings.class, "SETTING_KIND = ?", p_kind);
			}
		});
		
		if (appSettings != null && appSettings.length > 0)
		{         
			AppSettings setting = appSettings[0];
			ret = setting.getSetting();
		}
        
        return ret;
	}
    
    /**
     * Sets a string value
     * 
     * @param key The setting's identifier
     * @param value The string chosen
     */
    public void setString(final String key, final String value)
    {
    	// The arguments are swapped here to match setSettingValue's (value, kind) order.
    	setSettingValue(value, key);
    }

    /**
     * Retrieve a string value
     * 
     * @param p_kind
     *            the setting's identifier
     * @return String value of the setting, empty if not found
     */
    public String getString(final String p_kind)
    {
    	String ret = getSettingValue(p_kind);    			
    	// Both null and empty count as missing, so a stored empty value triggers the Bandana
    	// lookup on every read.
    	if (ret == null || ret.isEmpty())
    	{
    		try {
				// Check if bandana value exists
				String bandanaValue = (String)_bandanaManager.getValue(new ConfluenceBandanaContext(), p_kind);
				// With no Bandana value, the Active Objects result is returned and nothing is
				// written.
				if (bandanaValue == null)
					return ret;
				// The value is stored in Active Objects so that later reads no longer reach
				// Bandana. Should that write fail, the value found is still returned.
				ret = bandanaValue;
				setString(p_kind, bandanaValue);
				return bandanaValue;
			}
    		catch(Exception e)
    		{
    			// A failed lookup, including a non-String Bandana value, is logged with its error,
    			// and the Active Objects result is returned.
    			_logger.warn("Error getting bandana value for key: {}",p_kind, e);
    		}
    	}
    	else
    	{
    		return ret;
    	}

        return ret;
    }

    public void refresh()
    {
    }
}
