// Stand-in for the host's MacroDefinitionUpdater: callback for each macro of a page body.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}
