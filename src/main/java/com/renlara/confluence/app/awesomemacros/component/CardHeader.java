/*
 * Renders a card macro with a header. After a license check it loads the Bulma, Font Awesome and
 * card web resources, adds the body, the macro id and the current space key to the parameters, and
 * renders card-header.vm. The template context holds three resolved links (icon, left and right),
 * a tag list split from the tags parameter, a footer flag, and then every raw parameter. Each link
 * gets its target through getLink, which asks getContent for a page or, failing that, a blog post
 * of the same title. getPageUrl then turns the found content into a URL path or null.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.vo.LinkItemVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.BaseURLUpdater;
import com.renlara.confluence.app.utils.MacroHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class CardHeader extends DazzleMacro {

    /**
     * Context keys for the derived values; raw parameters are added after them, so a macro
     * parameter with one of these names replaces the derived value.
     */
    private static final String ICON_LINK = "iconLink";
    private static final String TAG_LIST = "tagList";
    private static final String HAS_FOOTER = "hasFooter";
    private static final String RIGHT_URL = "right_url";
    private static final String LEFT_URL = "left_url";

    private static final Logger log = Logger.getLogger(CardHeader.class);


    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final SettingsManager settingsManager;

    /**
     * The Spring scanner injects the dependencies; the license service goes to the DazzleMacro
     * superclass, which is where execute reads dazzleLicenseService.
     */
    @Autowired
    public CardHeader(PageBuilderService pageBuilderService,
                      DazzleLicenseService dazzleLicenseService,
                      PageManager pageManager,
                      SpaceManager spaceManager,
                      SettingsManager settingsManager) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.settingsManager = settingsManager;
    }

    @RequiresFormat(value = Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The license check comes first, so an unlicensed add-on renders only the notice template
        // with the raw parameters and requires no web resources.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        // The macro definition is read from the conversion context only to get the id of this
        // macro instance.
        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");


        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:font-awesome")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:cards");
        // The incoming parameter map is written to directly, so body, macroId and space reach the
        // template through the final putAll in getTemplateContext.
        parameters.put("body", body);

        // The id is added only when the definition carries one; otherwise the template sees no
        // macroId key.
        if (macroDefinition.getMacroId().isDefined()) {
            parameters.put("macroId", macroDefinition.getMacroId().get().getId());
        }

        // This must happen before getTemplateContext, which passes parameters.get("space") to
        // getLink as the fallback space for every link; a space macro parameter is replaced by the
        // current page's space key.
        parameters.put("space", conversionContext.getPageContext().getSpaceKey());


        final String templatePath = "templates/card-header.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, getTemplateContext(parameters));
    }

    /**
     * Splits on each single whitespace character, so "red  blue" with two spaces gives ["red", "",
     * "blue"]; a null or blank value gives an empty list, and the Arrays.asList result has a fixed
     * size.
     */
    private List<String> getTagList(String tags) {
        if (StringUtils.isNotBlank(tags)) {
            return Arrays.asList(tags.split("\\s"));
        }
        return new ArrayList<>();
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    /**
     * The url goes through BaseURLUpdater, and MacroHelper splits the page parameter into a title
     * and a space; the given space is used only when MacroHelper returns null for the space. The
     * page URL is then looked up from that space and title and may be null.
     */
    private LinkItemVO getLink(String url, String page, String space, String baseUrl) {
        LinkItemVO vo = new LinkItemVO();
        vo.setFullPage(page);
        vo.setLink(BaseURLUpdater.getUrl(url, settingsManager));
        vo.setPageTitle(MacroHelper.getPageFromParams(page));
        vo.setSpace(StringUtils.defaultString(MacroHelper.getSpaceFromParams(page), space));
        vo.setConfluenceBaseUrl(baseUrl);
        vo.setPageUrl(getPageUrl(vo.getSpace(), vo.getPageTitle()));
        return vo;
    }

    private Map<String, Object> getTemplateContext(Map<String, String> parameters) {

        final Map<String, Object> context = new HashMap<>();

        // Read once and shared by all three links.
        final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        LinkItemVO linkIcon = getLink(parameters.get("iconUrl"), parameters.get("page"), parameters.get("space"), baseUrl);
        LinkItemVO leftLink = getLink(parameters.get("leftLink"), parameters.get("lpage"), parameters.get("space"), baseUrl);
        LinkItemVO rightLink = getLink(parameters.get("rightLink"), parameters.get("rpage"), parameters.get("space"), baseUrl);
        // True when either button parameter is present, even with an empty value.
        context.put(HAS_FOOTER, ((parameters.get("leftButton") != null) || (parameters.get("rightButton") != null)));
        context.put(TAG_LIST, getTagList(parameters.get("tags")));
        // The stored value is whatever LinkItemVO.getUrlPrecedencePage derives from the link and
        // page fields set in getLink.
        context.put(ICON_LINK, linkIcon.getUrlPrecedencePage());
        context.put(LEFT_URL, leftLink.getUrlPrecedencePage());
        context.put(RIGHT_URL, rightLink.getUrlPrecedencePage());
        context.putAll(parameters);
        return context;
    }

    // Looks up a page by title, falling back to a blog post with that title in the space
    private AbstractPage getContent(String space, String page) {
        // Both space and title are needed; a null on either side returns null without any lookup.
        if (page != null && space != null) {
            AbstractPage foundPage = pageManager.getPage(space, page);
            if (foundPage == null) {
                Space sp = spaceManager.getSpace(space);
                // Reached only when no page has that title; the first blog post in the space whose
                // title matches exactly (case-sensitive) is used.
                Optional<BlogPost> blogpost = pageManager.getBlogPosts(sp, true).stream().filter(x -> page.equals(x.getTitle())).findFirst();
                if (blogpost.isPresent()) {
                    foundPage = blogpost.get();
                }
            }
            return foundPage;
        }
        return null;
    }

    private String getPageUrl(String space, String page) {
        // Any exception from the lookups is logged and turned into null, so a failed lookup leaves
        // the card without a page URL instead of failing the render.
        try {
            AbstractPage abstractPage = getContent(space, page);
            if (abstractPage == null) {
                return null;
            }

            return abstractPage.getUrlPath();
        } catch (Exception e) {
            log.error("Error obtaining page url", e);
            return null;
        }
    }
}
