/* Stand-in for part of Confluence's API (the REST model), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.api.model.content;

public class ContentId {
    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    public long asLong() {
        return id;
    }
}
