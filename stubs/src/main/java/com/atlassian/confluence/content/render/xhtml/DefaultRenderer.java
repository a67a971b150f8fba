/* Stand-in for part of Confluence's API (storage rendering), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

/** Renders a piece of content's storage body to view HTML, with that content as the page context. */
public class DefaultRenderer {
    private final DefaultXhtmlContent xhtmlContent;

    public DefaultRenderer(DefaultXhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public String render(ContentEntityObject content) {
        try {
            return xhtmlContent.convertStorageToView(content.getBodyAsString(),
                    new DefaultConversionContext(new PageContext(content)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot render " + content.getTitle(), e);
        }
    }
}
