package com.renlara.confluence.app.utils;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;

import org.apache.commons.lang3.StringUtils;

public class MacroHelper {

    private MacroHelper() {
        //This is an empty constructor.
    }

    /**
     * Used in the css param attribute. Input will be a multi-line string like the following:
     * ul.cards-002 {
     *     \n
     * 		padding: 0;
     * }
     * Or
     * ul  .card {        \n\n
     * 		font-weight:lighter;
     * }
     * @param css may be multi-line; blank or null input is returned unchanged.
     * @return The css in a single line, with runs of whitespace collapsed.
     * */
    public static String trimCss(String css) {
        if (StringUtils.isBlank(css)) {
            return css;
        }
        // Single newlines with no whitespace beside them survive, e.g. "a {\n\n  b;\n}" becomes "a
        // { b;\n}".
        return css.trim().replaceAll("\\n{2,}"," ").replaceAll("\\s{2,}"," ").trim();
    }

    public static String getPageFromParams(String page) {
        // The value is split at the first colon, so "KEY:a:b" gives "a:b". A leading colon (index
        // 0) is not a separator.
        if(StringUtils.isNotBlank(page) && page.indexOf(':') > 0){
            return page.substring(page.indexOf(':') + 1);
        }
        return page;
    }

    public static String getSpaceFromParams(String page) {
        // Null when there is no space prefix.
        if(StringUtils.isNotBlank(page) && page.indexOf(':') > 0){
            return page.substring(0, page.indexOf(':'));
        }
        return null;
    }

    public static AbstractPage getPageFromContext(PageManager pageManager, ConversionContext context){

        // Null when rendering without a page context or entity.
        if (context.getPageContext() != null && context.getPageContext().getEntity() != null){
            return pageManager.getAbstractPage(context.getPageContext().getEntity().getId());
        }
        return null;
    }
}
