// Stand-in for the host's MacroDefinition: name and parameters of one macro in a page body.
package com.atlassian.confluence.xhtml.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has no body field, unlike the host's class, so a macro body cannot be carried through it.
 */
public class MacroDefinition {
    private String name;
    private Map<String, String> parameters = new LinkedHashMap<>();
    private String defaultParameterValue;

    public static MacroDefinitionBuilder builder() {
        return new MacroDefinitionBuilder();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = new LinkedHashMap<>(parameters);
    }

    public String getDefaultParameterValue() {
        return defaultParameterValue;
    }

    public void setDefaultParameterValue(String defaultParameterValue) {
        this.defaultParameterValue = defaultParameterValue;
    }

    @Override
    public String toString() {
        return "MacroDefinition{name=" + name + ", default=" + defaultParameterValue + ", parameters=" + parameters + "}";
    }
}
