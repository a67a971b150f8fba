/* Stand-in for part of Confluence's API (labels), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.labels;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
