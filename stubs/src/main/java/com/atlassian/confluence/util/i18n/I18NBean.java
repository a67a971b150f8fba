/* Stand-in for part of Confluence's API (i18n), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.util.i18n;

import java.util.Properties;

/** Texts of the plugin's i18n bundle; a key with no text comes back as itself. */
public class I18NBean {
    private final Properties bundle;

    public I18NBean(Properties bundle) {
        this.bundle = bundle;
    }

    public String getText(String key) {
        return bundle.getProperty(key, key);
    }
}
