// Stand-in for the host's DefaultConversionContext: wraps a PageContext for the rendered content.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;

    /**
     * This stub builds from the entity itself; Confluence's class takes a RenderContext.
     */
    public DefaultConversionContext(ContentEntityObject entity) {
        this.pageContext = new PageContext(entity);
    }

    @Override
    public ContentEntityObject getEntity() {
        return pageContext.getEntity();
    }

    public PageContext getPageContext() {
        return pageContext;
    }
}
