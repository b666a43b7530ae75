/*
 * Shows a Confluence web item only on builds 3047 and above, and only to a user who has
 * page-create permission in the context's space and whom the license manager lets add or edit. Its
 * build test is the complement of MockupsCondition's, and both managers come through the
 * constructor.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.User;

public class MockupsInsertMenuCondition extends BaseConfluenceCondition {
	private PermissionManager _permissionManager;
	private MockupsLicenseManager _licenseManager;
	
	public MockupsInsertMenuCondition(PermissionManager pm, MockupsLicenseManager lm) {
		_permissionManager = pm;
		_licenseManager = lm;
	}
	
	public PermissionManager getPermissionManager() {
		return _permissionManager;
	}
	
	public boolean shouldDisplay(WebInterfaceContext ctx) {		
		if(ctx == null){
			return false;
		}
		
		Long buildNumber = Long.parseLong(GeneralUtil.getBuildNumber());
		User user = ctx.getCurrentUser();
		
		// The && chain short-circuits, so on older builds no permission or license lookup happens.
		return 
			buildNumber >= 3047L && 
			_permissionManager.hasCreatePermission(user, ctx.getSpace(), Page.class) && 
			_licenseManager.canAddOrEdit(user);
	}
}
