/* Stand-in for part of Confluence's API (the REST model), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.api.model.content;

public class Content {
    private final ContentId id;
    private final ContentType type;
    private final String title;

    public Content(ContentId id, ContentType type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }

    public ContentId getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
