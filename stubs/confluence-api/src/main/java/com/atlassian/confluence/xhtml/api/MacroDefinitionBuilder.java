// Stand-in for the host's MacroDefinitionBuilder: builds an empty macro definition.
package com.atlassian.confluence.xhtml.api;

public class MacroDefinitionBuilder {
    public MacroDefinition build() {
        return new MacroDefinition();
    }
}
