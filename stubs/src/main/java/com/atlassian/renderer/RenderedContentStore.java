/* Stand-in for part of Confluence's API (atlassian-renderer), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.renderer;

/** The stand-in renderer makes no tokens, so text comes back as given. */
public class RenderedContentStore {
    private RenderedContentStore() {
    }

    public static String stripTokens(String text) {
        return text;
    }
}
