package com.torrovel.dispatcher;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.simple.JSONObject;

public class CommentASTRenderer {

    /**
     * Returns true when the URL has no scheme: either there is no colon, or a '/', '?' or '#'
     * comes before the first colon, so the colon belongs to a path, query or fragment. Example:
     * "a/b:c" passes and "javascript:x" fails. Otherwise only http, https and mailto pass.
     */
    private static boolean _hasAllowedScheme(String url) {
        String trimmed = url.trim();
        int colon = trimmed.indexOf(':');
        if (colon < 0) return true;
        String beforeColon = trimmed.substring(0, colon);
        if (beforeColon.indexOf('/') >= 0 || beforeColon.indexOf('?') >= 0 || beforeColon.indexOf('#') >= 0) return true;
        // Tabs and line breaks are removed and the case is folded, so "Ht\ttp" compares as "http".
        String scheme = beforeColon.replaceAll("[\\t\\n\\r]", "").toLowerCase(Locale.ROOT);
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto");
    }

    /**
     * Wraps the already rendered children in the markup for the node's type. A missing or unknown
     * type falls back to a plain span. "eol" and "escapedChar" drop their children.
     */
    private String _render(JSONObject node, String children) {
        String html = "<span >" + children + "</span>";
        String type = (String) node.get("type");
        if (type != null) {
            if (type.equals("mention")) {
                html = "<span >" + children + "</span>";
            } else if (type.equals("bold")) {
                html = "<b >" + children + "</b>";
            } else if (type.equals("italic")) {
                html = "<em >" + children + "</em>";
            } else if (type.equals("color")) {
                String color = (String) node.get("color");
                // Only a plain color value (a name, a hex code or an rgb()/hsl() call) goes into the
                // style. Any other value keeps its children inside the plain span.
                if (color != null && color.matches("#?[0-9A-Za-z]+|(rgb|hsl)a?\\([0-9.,%\\s]*\\)")) {
                    html = "<span style=\"color: "+StringEscapeUtils.escapeHtml(color)+";\">" + children + "</span>";
                }
            } else if (type.equals("link")) {
                List<String> target = (List<String>) node.get("target");
                // A link becomes an anchor only when its first target contains a dot, as in
                // "example.com", and passes the scheme check. Otherwise the children render as a
                // plain span.
                boolean isUrl = target != null && target.size() > 0 && target.get(0).contains(".") && _hasAllowedScheme(target.get(0));
                html = isUrl ?  "<a key={index} rel=\"noopener noreferrer\" target=\"_blank\" href=\"" + StringEscapeUtils.escapeHtml(target.get(0)) + "\">" + children + "</a>" : "<span >" + children + "</span>";
            } else if (type.equals("disabled")) {
                String color = "#999";
                html = "<span style=\"color: "+color+";\">" + children + "</span>";
            } else if (type.equals("underline")) {
                String textDecoration = "underline";
                html = "<span style=\"text-decoration: "+textDecoration+";\">" + children + "</span>";
            } else if (type.equals("strikethrough")) {
                String textDecoration = "line-through";
                html = "<span style=\"text-decoration: "+textDecoration+";\">" + children + "</span>";
            } else if (type.equals("size")) {
                // json-simple parses 14 as Long and 12.5 as Double. The size is in pixels.
                Number size = (Number) node.get("size");
                html = "<span style=\"font-size: "+size+"px;\">" + children + "</span>";
            } else if (type.equals("softEol")) {
                html = "<span ><br />" + children + "</span>";
            } else if (type.equals("eol")) {
                html = "<br />";
            } else if (type.equals("escapedChar")) {
                String value = (String) node.get("value");
                html = "<span >" + StringEscapeUtils.escapeHtml(value) + "</span>";
            }
        }
        return html;
    }

    private String _transform(List<Object> nodes)
    {
        // A node without "children" renders as an empty string inside its own markup.
        if (nodes == null) {
            return "";
        }
        String children = "";
        for (Object node : nodes) {
            // Plain strings are text leaves and are escaped before wrapping. Every other element
            // is cast to JSONObject and rendered bottom-up, children first.
            if (node.getClass() == String.class) {
                children += "<span>" + StringEscapeUtils.escapeHtml((String) node) + "</span>";
            } else {
                List<Object> nodeChildren = (List<Object>) ((JSONObject)node).get("children");
                String childrenEl = _transform(nodeChildren);
                children += _render((JSONObject) node, childrenEl);
            }
        }
        return children;
    }

    /**
     * A null AST renders as an empty string.
     */
    public String render(List<Object> ast)
    {
        String html = "";
        if (ast != null) {
            html = _transform(ast);
        }
        return html;
    }
}
