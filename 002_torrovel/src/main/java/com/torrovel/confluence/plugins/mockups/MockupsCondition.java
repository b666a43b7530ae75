/*
 * Decides whether a Confluence web item is shown. It requires a context whose page has a numeric
 * id, a build number below 3047, page-create permission in the context's space, and the license
 * manager's add-or-edit approval. Both managers arrive through setters and must be set before
 * shouldDisplay runs.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;

public class MockupsCondition extends BaseConfluenceCondition {
	private PermissionManager _permissionManager;
	private MockupsLicenseManager _licenseManager;

	public PermissionManager getPermissionManager() {
		return _permissionManager;
	}
	
	public void setPermissionManager(PermissionManager permissionManager) {
		_permissionManager = permissionManager;
	}
	
	public void setLicenseManager(MockupsLicenseManager licenseManager) {
		_licenseManager = licenseManager;
	}

	public boolean shouldDisplay(WebInterfaceContext ctx) {		
		if(ctx == null){
			return false;
		}
		
		User user = ctx.getCurrentUser();
				
		// A null page throws NullPointerException and a non-numeric id throws
		// NumberFormatException; both end in false.
		try {
			String strId = ctx.getPage().getIdAsString();
			Long.parseLong(strId);
		} catch(Exception ex) { // sometimes currentPage is null
			return false;
		}
		
		Long buildNumber = Long.parseLong(GeneralUtil.getBuildNumber());
		
		// The build test comes first, so on builds 3047 and above neither manager is consulted.
		// MockupsInsertMenuCondition applies the opposite build test.
		return buildNumber < 3047L && 
			_permissionManager.hasCreatePermission(user, ctx.getSpace(), Page.class)&& 
			_licenseManager.canAddOrEdit(user);
	}
}
