/*
 * Substitutes the Confluence global base URL for a placeholder token inside a URL string and
 * leaves other strings untouched.
 */
package com.renlara.confluence.app.utils;

import com.atlassian.confluence.setup.settings.SettingsManager;

public class BaseURLUpdater {

    private static final String BASE_URL_TOKEN = "%%BASE_URL%%";

    private BaseURLUpdater() {

    }

    public static String getUrl(String url, SettingsManager settingsManager) {
        // Null or token-free input is returned as is, without reading settings.
        if (url != null && url.contains(BASE_URL_TOKEN)) {
            return url.replace(BASE_URL_TOKEN, settingsManager.getGlobalSettings().getBaseUrl());
        }

        return url;
    }
}
