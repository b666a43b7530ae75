// Stand-in for the host's XhtmlContent service: finds <ac:structured-macro> elements in a
// storage-format body with regular expressions; all other text is left as it is.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewriting a macro keeps only its name and parameters, so its body is lost where the host's XML
 * parser keeps it; the context argument is ignored, and since a match ends at the first closing
 * tag, a nested macro ends its parent early.
 */
public class StubXhtmlContent implements XhtmlContent {
    private static final Pattern MACRO = Pattern.compile(
            "<ac:structured-macro\\b([^>]*?)(?:/>|>(.*?)</ac:structured-macro>)", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("\\bac:name\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern PARAM = Pattern.compile(
            "<ac:parameter\\s+ac:name\\s*=\\s*\"([^\"]*)\"\\s*(?:/>|>(.*?)</ac:parameter>)", Pattern.DOTALL);

    @Override
    public String updateMacroDefinitions(String storageBody, ConversionContext context, MacroDefinitionUpdater updater) {
        return replaceMacros(storageBody, d -> toStorage(updater.update(d)));
    }

    @Override
    public String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) {
        return toStorage(macroDefinition);
    }

    /** Replaces each macro of the body with the text the function returns for it (e.g. its HTML). */
    public String replaceMacros(String storageBody, Function<MacroDefinition, String> render) {
        return MACRO.matcher(storageBody).replaceAll(m -> Matcher.quoteReplacement(render.apply(parse(m.group(1), m.group(2)))));
    }

    private static MacroDefinition parse(String attributes, String inner) {
        MacroDefinition def = MacroDefinition.builder().build();
        Matcher name = NAME.matcher(attributes);
        def.setName(name.find() ? unescape(name.group(1)) : "");
        Matcher p = PARAM.matcher(inner == null ? "" : inner);
        while (p.find()) {
            String key = unescape(p.group(1));
            String value = p.group(2) == null ? "" : unescape(p.group(2));
            if (key.isEmpty()) {
                def.setDefaultParameterValue(value);
            } else {
                def.getParameters().put(key, value);
            }
        }
        return def;
    }

    private static String toStorage(MacroDefinition def) {
        StringBuilder sb = new StringBuilder("<ac:structured-macro ac:name=\"").append(escape(def.getName())).append("\">");
        if (def.getDefaultParameterValue() != null) {
            sb.append("<ac:parameter ac:name=\"\">").append(escape(def.getDefaultParameterValue())).append("</ac:parameter>");
        }
        def.getParameters().forEach((k, v) -> sb.append("<ac:parameter ac:name=\"").append(escape(k)).append("\">")
                .append(escape(v)).append("</ac:parameter>"));
        return sb.append("</ac:structured-macro>").toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
