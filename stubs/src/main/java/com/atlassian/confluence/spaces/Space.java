/* Stand-in for part of Confluence's API (spaces), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.spaces;

public class Space {
    private final String key;
    private final String name;

    public Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayTitle() {
        return name;
    }

    public String getUrlPath() {
        return "/display/" + key;
    }

    public SpaceStatus getSpaceStatus() {
        return SpaceStatus.CURRENT;
    }

    public boolean isIndexable() {
        return true;
    }

    /** Personal spaces have keys that start with ~. */
    public boolean isPersonal() {
        return key.startsWith("~");
    }

    public boolean isGlobal() {
        return !isPersonal();
    }
}
