/*
 * Web condition that shows an insert-menu item only on Confluence builds numbered 3047 or higher.
 * The user must also have page-create permission in the context's space and pass the license
 * manager's add-or-edit check. Both managers come from the constructor, and the user and space
 * come from the web context.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;

public class MockupsInsertMenuCondition extends BaseConfluenceCondition
{
	private PermissionManager _permissionManager;
	private MockupsLicenseManager _licenseManager;
	
	public MockupsInsertMenuCondition(PermissionManager p_permissionManager, MockupsLicenseManager p_licenseManager)
	{
		this._permissionManager = p_permissionManager;
		this._licenseManager = p_licenseManager;
	}

	public PermissionManager getPermissionManager() {
		return this._permissionManager;
	}
	
	@Override
	public boolean shouldDisplay(WebInterfaceContext p_context)
	{
		if (p_context == null)
			return false;

		// Return true depending on the following conditions
		
		Long buildNumber = Long.parseLong(GeneralUtil.getBuildNumber());
		// The build number string is parsed as a long, so a non-numeric value throws
		// NumberFormatException here. On a build such as 3046, the item is hidden whatever the
		// user's permissions.
		if( buildNumber >= 3047L )
		{
	        // Current user has the permission to add to the current page
	        ConfluenceUser user = p_context.getCurrentUser();
	        
	        // Permission is checked first, so canAddOrEdit is consulted only for users who may
	        // create pages in this space.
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
