/* Stand-in for part of Confluence's API (utilities), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.util;

public class HtmlUtil {
    private HtmlUtil() {
    }

    public static String htmlEncode(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
