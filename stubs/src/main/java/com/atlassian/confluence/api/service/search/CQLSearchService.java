/* Stand-in for part of Confluence's API (CQL search), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentId;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the one query form the plugin sends, space = "KEY": that space's pages, blog posts and attachments. As in
 * CQL, an unquoted key must be a plain word (~ is an operator there), so space = ~alice is refused.
 */
public class CQLSearchService {
    private static final Pattern SPACE_QUERY = Pattern.compile("space\\s*=\\s*(?:\"([^\"]+)\"|(\\w+))");

    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;

    public CQLSearchService(SpaceManager spaceManager, PageManager pageManager, AttachmentManager attachmentManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
    }

    /**
     * Unlike Confluence's service, this stub ignores the search context and expansions. Any query
     * other than the space form throws IllegalArgumentException instead of being run as CQL.
     */
    public PageResponse<Content> searchContent(String cql, SearchContext searchContext, SimplePageRequest request,
                                               Expansion... expansions) {
        Matcher matcher = SPACE_QUERY.matcher(cql.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported CQL: " + cql);
        }
        List<Content> results = new ArrayList<>();
        Space space = spaceManager.getSpace(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        if (space != null) {
            List<AbstractPage> pages = new ArrayList<>(pageManager.getPages(space, true));
            pages.addAll(pageManager.getBlogPosts(space, true));
            for (AbstractPage page : pages) {
                results.add(content(page, "page".equals(page.getType()) ? ContentType.PAGE : ContentType.BLOG_POST));
                attachmentManager.getLatestVersionsOfAttachments(page)
                        .forEach(a -> results.add(content(a, ContentType.ATTACHMENT)));
            }
        }
        int from = Math.min(request.getStart(), results.size());
        return new PageResponse<>(results.subList(from, Math.min(results.size(), from + request.getLimit())));
    }

    private static Content content(ContentEntityObject entity, ContentType type) {
        return new Content(ContentId.of(entity.getId()), type, entity.getTitle());
    }
}
