/* Stand-in for part of Confluence's API (settings), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
