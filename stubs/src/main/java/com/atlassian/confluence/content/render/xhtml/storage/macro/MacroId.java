/* Stand-in for part of Confluence's API (macro definitions), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.content.render.xhtml.storage.macro;

public class MacroId {
    private final String id;

    public MacroId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
