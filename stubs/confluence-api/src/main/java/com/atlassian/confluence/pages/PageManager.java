// Stand-in for the host's PageManager: pages by id, and saving edited pages.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.DefaultSaveContext;

public interface PageManager {
    AbstractPage getById(long id);

    void saveContentEntity(AbstractPage current, AbstractPage previous, DefaultSaveContext context);
}
