package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;

/**
 * Shown only on a page with a numeric id, on builds below 3047, and when the user has both create
 * permission and license rights. MockupsInsertMenuCondition covers builds 3047 and above.
 */
public class MockupsCondition extends BaseConfluenceCondition
{
	/**
	 * Set through setters, so these stay null until they are injected.
	 */
	private PermissionManager _permissionManager;
	private MockupsLicenseManager _licenseManager;

	public PermissionManager getPermissionManager() {
		return this._permissionManager;
	}

	public void setPermissionManager(PermissionManager p_permissionManager) {
		this._permissionManager = p_permissionManager;
	}
	
	public void setLicenseManager(MockupsLicenseManager p_licenseManager) {
		this._licenseManager = p_licenseManager;
	}

	public boolean shouldDisplay(WebInterfaceContext p_context) {
		if (p_context == null) 
			return false;
		
		// Return true depending on the following conditions
		// First check that we are in fact in a "Page" with a numeric id
		ConfluenceUser user = p_context.getCurrentUser();

		try
		{
			// Any exception, such as a context with no page or an id that is not numeric, hides
			// the item.
			String strId = p_context.getPage().getIdAsString();
			Long.parseLong(strId);
		}
		catch(Exception e)
		{
			return false;
		}
		
		Long buildNumber = Long.parseLong(GeneralUtil.getBuildNumber());
		// The threshold is shared with MockupsInsertMenuCondition, so at most one of the two can
		// show.
		if( buildNumber < 3047L )
		{
			// Current user has the permission to add to the current page
			if (this._permissionManager.hasCreatePermission(user, p_context.getSpace(), Page.class))
			{
				if (this._licenseManager.canAddOrEdit(user))
				{
					// Return true for Page entities
					return true;
				} 
			}
        
		}
        return false;
	}
}
