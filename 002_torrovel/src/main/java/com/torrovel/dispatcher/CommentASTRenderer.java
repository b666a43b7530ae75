package com.torrovel.dispatcher;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.simple.JSONObject;

public class CommentASTRenderer {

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
                html = "<span style=\"color: "+StringEscapeUtils.escapeHtml(color)+";\">" + children + "</span>";
            } else if (type.equals("link")) {
                List<String> target = (List<String>) node.get("target");
                // A link becomes an anchor only when its first target contains a dot, as in
                // "example.com". Otherwise the children render as a plain span.
                boolean isUrl = target != null && target.size() > 0 && target.get(0).contains(".");
                html = isUrl ?  "<a key={index} rel=\"noopener noreferrer\" target=\"_blank\" href=\"" + StringEscapeUtils.escapeHtml((String) target.get(0)) + "\">" + children + "</a>" : "<span >" + children + "</span>";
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
                // json-simple parses integer numbers as Long. The size is written without a unit.
                Long size = (Long) node.get("size");
                html = "<span style=\"font-size: "+size+";\">" + children + "</span>";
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
