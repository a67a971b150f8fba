/* Stand-in for part of Confluence's API (spaces), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.spaces;

public class SpaceLogo {
    private final String downloadPath;

    public SpaceLogo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
