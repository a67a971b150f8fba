/* Stand-in for part of Confluence's API (users), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.user;

public class ConfluenceUser {
    private final String name;
    private final String fullName;

    public ConfluenceUser(String name, String fullName) {
        this.name = name;
        this.fullName = fullName;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }
}
