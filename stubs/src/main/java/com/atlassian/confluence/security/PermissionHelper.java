/* Stand-in for part of Confluence's API (permissions), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;

public class PermissionHelper {
    private final PageManager pageManager;
    private final SpacePermissionManager spacePermissionManager;

    public PermissionHelper(PageManager pageManager, SpacePermissionManager spacePermissionManager) {
        this.pageManager = pageManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    /** A page may be viewed by whoever may view its space. */
    public boolean canViewPage(ConfluenceUser user, long pageId) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        return page != null && spacePermissionManager.hasPermission("VIEWSPACE", page.getSpace(), user);
    }
}
