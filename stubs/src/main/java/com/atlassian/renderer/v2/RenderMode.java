/* Stand-in for part of Confluence's API (atlassian-renderer), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.renderer.v2;

public class RenderMode {
    public static final RenderMode ALL = new RenderMode();

    public boolean renderMacros() {
        return true;
    }
}
