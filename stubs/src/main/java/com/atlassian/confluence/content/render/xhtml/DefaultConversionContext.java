/* Stand-in for part of Confluence's API (storage rendering), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public PageContext getPageContext() {
        return pageContext;
    }
}
