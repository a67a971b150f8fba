/* Stand-in for part of Confluence's API (storage rendering), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    Object getProperty(String name);

    PageContext getPageContext();
}
