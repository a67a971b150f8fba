/* Stand-in for part of Confluence's API (content), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class BlogPost extends AbstractPage {
    public BlogPost(long id, Space space, String title, String body, ConfluenceUser creator, Date created) {
        super(id, space, title, body, creator, created);
    }

    @Override
    public String getType() {
        return "blogpost";
    }
}
