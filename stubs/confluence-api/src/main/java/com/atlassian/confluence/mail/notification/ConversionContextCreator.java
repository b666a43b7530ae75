// Stand-in for the host's ConversionContextCreator: makes a conversion context for a page.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;

public class ConversionContextCreator {
    public ConversionContext createConversionContext(AbstractPage page) {
        return new DefaultConversionContext(page);
    }
}
