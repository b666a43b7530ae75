/*
 * Rewrites a legacy mockup macro so MockupsMacro2 can read it, turning the default parameter and
 * positional keys "1", "2" and "3" into Name, Version, Alignment and Width. The macro definition
 * is changed in place and returned.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.HashMap;
import java.util.Map;

public class MockupsMacroMigrator implements MacroMigration {
    public MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext conversionContext) {
        String mockupName = macroDefinition.getDefaultParameterValue();
        System.out.println(macroDefinition.getParameters().toString());
        System.out.println(macroDefinition.toString());
        final String version = macroDefinition.getParameters().get("1");
        final String align = macroDefinition.getParameters().get("2");
        final String size = macroDefinition.getParameters().get("3");

        // Map the positional parameters to named ones
        Map<String, String> params = new HashMap<String, String>(1) {{
            put("Name", mockupName);

            // A missing positional version becomes "1", not the "-1" that execute uses for the
            // current attachment.
            if (version != null)
                put("Version", version);
            else
                put("Version", "1");

            // Alignment and size are added only when present, so execute later applies its center
            // default.
            if (align != null)
                put("Alignment", align);
            if (size != null)
                put(MockupsMacro2.MACRO2_SIZE, size);
        }};
        // The new map replaces the old one, so keys not copied above, such as "0", are dropped.
        macroDefinition.setParameters(params);
        return macroDefinition;
    }
}
