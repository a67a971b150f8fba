/* Stand-in for part of Confluence's API (content), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public abstract class AbstractPage extends ContentEntityObject {
    private final Space space;

    /**
     * All fixed here, creation date doubling as modification date; Confluence fills pages through
     * setters instead.
     */
    protected AbstractPage(long id, Space space, String title, String body, ConfluenceUser creator, Date created) {
        super(id, title, body, creator, created, created);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }

    public String getSpaceKey() {
        return space.getKey();
    }

    /** /display/KEY/Title+With+Pluses */
    @Override
    public String getUrlPath() {
        try {
            return space.getUrlPath() + "/" + URLEncoder.encode(getTitle(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
