// Stand-in for the host's XhtmlContent: reads and writes macros in storage-format bodies.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface XhtmlContent {
    String updateMacroDefinitions(String storageBody, ConversionContext context, MacroDefinitionUpdater updater) throws XhtmlException;

    String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) throws XhtmlException;
}
