// Stand-in for the host's web interface context implementation.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

public class DefaultWebInterfaceContext implements WebInterfaceContext {
    private final ConfluenceUser user;
    private final AbstractPage page;
    private final Object space;

    public DefaultWebInterfaceContext(ConfluenceUser user, AbstractPage page, Object space) {
        this.user = user;
        this.page = page;
        this.space = space;
    }

    @Override
    public ConfluenceUser getCurrentUser() {
        return user;
    }

    @Override
    public AbstractPage getPage() {
        return page;
    }

    @Override
    public Object getSpace() {
        return space;
    }
}
