/*
 * Web condition that shows its item only when a context is present and the license manager lets
 * the current user add or edit. The user comes from the authenticated-user thread-local, not from
 * the passed context.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

public class MockupsBlueprintCondition extends BaseConfluenceCondition
{
	private final MockupsLicenseManager _licenseManager;
	
	public MockupsBlueprintCondition(MockupsLicenseManager p_licenseManager)
	{
		_licenseManager = p_licenseManager;
	}
	
	@Override
	public boolean shouldDisplay(WebInterfaceContext p_context)
	{
		if (p_context == null)
			return false;

		// Return true depending on the following conditions
		
		// Current user has the permission to add
		User user = AuthenticatedUserThreadLocal.get();
		
		// A null user on an anonymous request is handed to canAddOrEdit unchanged, so that method
		// decides the outcome.
		if (!_licenseManager.canAddOrEdit(user))
			return false;
		
		return true;
	}
}
