// Stand-in for the host's BaseConfluenceCondition: decides whether a web item is shown.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

public abstract class BaseConfluenceCondition {
    public abstract boolean shouldDisplay(WebInterfaceContext context);
}
