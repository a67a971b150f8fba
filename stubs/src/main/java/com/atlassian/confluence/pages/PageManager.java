/* Stand-in for part of Confluence's API (content managers), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/** Pages and blog posts held in memory, in the order of their ids. */
public class PageManager {
    private final Map<Long, AbstractPage> pages = new ConcurrentSkipListMap<>();

    public void add(AbstractPage page) {
        pages.put(page.getId(), page);
    }

    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    public Page getPage(String spaceKey, String title) {
        return getPages(spaceKey, Page.class).stream().filter(p -> p.getTitle().equals(title)).findFirst().orElse(null);
    }

    public List<Page> getPages(Space space, boolean currentOnly) {
        return getPages(space.getKey(), Page.class);
    }

    /** A space that doesn't exist (null) has no blog posts. */
    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return space == null ? Collections.emptyList() : getPages(space.getKey(), BlogPost.class);
    }

    private <T extends AbstractPage> List<T> getPages(String spaceKey, Class<T> type) {
        return pages.values().stream().filter(type::isInstance).map(type::cast)
                .filter(p -> p.getSpaceKey().equals(spaceKey)).collect(Collectors.toList());
    }
}
