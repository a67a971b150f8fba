/* Stand-in for part of Confluence's API (settings), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private final Settings globalSettings = new Settings();

    public Settings getGlobalSettings() {
        return globalSettings;
    }
}
