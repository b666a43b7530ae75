/*
 * Turns a parsed comment tree (a JSON list of strings and typed nodes) into an HTML string.
 * render() starts the walk and _transform() goes depth first: it renders each node's children
 * before _render() wraps them in the tag for that node's type. Plain text and escapedChar values
 * are HTML-escaped, and color and link values are checked and attribute-encoded before they are
 * written into an attribute.
 */
package com.torrovel.dispatcher;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.owasp.encoder.Encode;

public class CommentASTRenderer {

    private static boolean _hasAllowedScheme(String url) {
        String trimmed = url.trim();
        int colon = trimmed.indexOf(':');
        if (colon < 0) return true;
        String beforeColon = trimmed.substring(0, colon);
        if (beforeColon.indexOf('/') >= 0 || beforeColon.indexOf('?') >= 0 || beforeColon.indexOf('#') >= 0) return true;
        String scheme = beforeColon.replaceAll("[\\t\\n\\r]", "").toLowerCase(Locale.ROOT);
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto");
    }

    private String _render(JSONObject object, String children) {

        // Any type not matched below, a null type, or a color or link that fails its check keeps
        // this plain span around the children.
        String html = "<span >" + children + "</span>";

        String type = (String) object.get("type");

        if(type != null) {
            if (type.equals("mention")) {
                html = "<span >" + children + "</span>";
            } else if (type.equals("bold")) {
                html = "<b >" + children + "</b>";
            } else if (type.equals("italic")) {
                html = "<em >" + children + "</em>";
            } else if (type.equals("color")) {
                String color = (String)object.get("color");
                // Only a plain color value (a name, a hex code or an rgb()/hsl() call) goes into the
                // style. Any other value keeps its children inside the plain span.
                if (color != null && color.matches("#?[0-9A-Za-z]+|(rgb|hsl)a?\\([0-9.,%\\s]*\\)")) {
                    html = "<span style=\"color: " + Encode.forHtmlAttribute(color) + ";\">" + children + "</span>";
                }
            } else if (type.equals("link")) {
                List<String> target = (List<String>)object.get("target");
                // The first target must contain a dot and pass the scheme check. Otherwise the
                // link degrades to a plain span that keeps its children.
                boolean isUrl = target != null && target.size() > 0 && target.get(0) != null && target.get(0).contains(".") && _hasAllowedScheme(target.get(0));
                if(isUrl) {
                    html = "<a key={index} rel=\"noopener noreferrer\" target=\"_blank\" href=\"" + Encode.forHtmlAttribute(target.get(0)) + "\">" + children + "</a>";
                } else {
                    html = "<span >" + children + "</span>";
                }
            } else if (type.equals("disabled")) {
                String color = "#999";
                html = "<span style=\"color: " + color + ";\">" + children + "</span>";
            } else if (type.equals("underline")) {
                String textDecoration = "underline";
                html = "<span style=\"text-decoration: " + textDecoration + ";\">" + children + "</span>";
            } else if (type.equals("strikethrough")) {
                String textDecoration = "line-through";
                html = "<span style=\"text-decoration: " + textDecoration + ";\">" + children + "</span>";
            } else if (type.equals("size")) {
                // json-simple gives a Long for 14 and a Double for 12.5; the size is in pixels.
                Number size = (Number)(object.get("size"));
                // The Number is concatenated through its toString, so 14 gives "font-size: 14px".
                html = "<span style=\"font-size: " + size +  "px;\">" + children + "</span>";
            } else if (type.equals("softEol")) {
                html = "<span ><br />" + children + "</span>";
            } else if (type.equals("eol")) {
                // A hard line break drops any children of the node.
                html = "<br />";
            } else if(type.equals("escapedChar")) {
                String value = (String)object.get("value");
                // Only the node's own value is rendered here, escaped. Its children are ignored.
                html = "<span >" + Encode.forHtml(value) + "</span>";
            }
        }

        return html;
    }

    private String _transform (List<Object> list) {

        // A node without a "children" key yields an empty string, so a leaf renders as an empty
        // tag.
        if(list == null) return "";

        String children = "";

        Iterator<Object> i = list.iterator();

        while(i.hasNext()) {

            Object obj = i.next();

            // Text elements are escaped and wrapped. Any element that is not a String is cast to
            // JSONObject, so any other element type throws ClassCastException.
            if(obj.getClass() == String.class) {
                children += "<span>" + Encode.forHtml((String) obj) +"</span>";
            } else {
                List<Object> nextChildren = (List<Object>)((JSONObject)obj).get("children");
                // The recursion renders the subtree first, so the string handed to _render is
                // already complete, escaped HTML.
                String childrenEl = _transform(nextChildren);
                children += _render((JSONObject)obj, childrenEl);
            }
        }

        return children;
    }

    public String render(List<Object> ast) {
        String html = "";

        // A null tree renders as the empty string instead of failing.
        if(ast != null) {
            html = _transform(ast);
        }

        return html;
    }

}
