/*
 * Shows a Confluence web item only when a web context is supplied and the license manager lets the
 * thread's authenticated user add or edit.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

public class MockupsBlueprintCondition extends BaseConfluenceCondition {
	private MockupsLicenseManager _licenseManager;

	public MockupsBlueprintCondition(MockupsLicenseManager licenseManager) {
		_licenseManager = licenseManager;
	}

	public boolean shouldDisplay(WebInterfaceContext ctx) {		
		if(ctx == null){
			return false;
		}
		
		// The user comes from the request thread, not from ctx, and is null for anonymous
		// requests.
		User user = AuthenticatedUserThreadLocal.get();
		
		return _licenseManager.canAddOrEdit(user);
	}
}
