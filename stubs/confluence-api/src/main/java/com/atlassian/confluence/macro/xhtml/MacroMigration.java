// Stand-in for the host's MacroMigration: rewrites an old macro definition.
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

public interface MacroMigration {
    MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext context);
}
