/*
 * Accumulates CSS property-value pairs through chained addStyle calls and renders them as one
 * inline style string.
 */
package com.renlara.confluence.app.utils;

import java.util.HashMap;
import java.util.Map;

public class StyleBuilder {
    private static final String SEP = ":";
    private static final String SEMICOLON = ";";

    /**
     * Keyed by trimmed property name, so re-adding a property overwrites its value, and HashMap
     * gives no fixed output order.
     */
    private final Map<String, String> styleMap = new HashMap<>();

    public StyleBuilder addStyle(String style, String value) {
        // A null style throws NullPointerException; a null value leaves the property out.
        if (value != null) {
            styleMap.put(style.trim(), value.trim());
        }
        return this;
    }

    public String build() {
        if (styleMap.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        // For example, color and red yields color:red;
        styleMap.forEach((key, val) -> sb.append(key).append(SEP).append(val).append(SEMICOLON));
        return sb.toString();
    }
}
