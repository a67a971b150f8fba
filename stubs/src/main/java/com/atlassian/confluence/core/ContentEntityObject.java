/* Stand-in for part of Confluence's API (content), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/** A piece of content held in memory; the host fills it from its site folder. */
public abstract class ContentEntityObject {
    private final long id;
    private final String title;
    private final String body;
    private final ConfluenceUser creator;
    private final Date creationDate;
    private final Date lastModificationDate;

    protected ContentEntityObject(long id, String title, String body, ConfluenceUser creator, Date creationDate,
                                  Date lastModificationDate) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.creator = creator;
        this.creationDate = creationDate;
        this.lastModificationDate = lastModificationDate;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBodyAsString() {
        return body;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public abstract String getType();

    public abstract String getUrlPath();
}
