// Stand-in for the host's WebInterfaceContext: the user, page and space a web item is shown for.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

public interface WebInterfaceContext {
    ConfluenceUser getCurrentUser();

    AbstractPage getPage();

    Object getSpace();
}
