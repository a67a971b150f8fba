/*
 * Renders a link button whose target is worked out from the macro parameters. execute checks the
 * licence, queues the bulma and font-awesome resources, records the macro id, and resolves the
 * final "url" through getUrl. It also falls back to the button text for the tooltip, then renders
 * the button template. getUrl takes one of three routes: an in-page anchor rewritten from the
 * current page, a link to a named page or blog post found through the page and space managers, or
 * the raw URL passed through BaseURLUpdater. When a page lookup fails, the error is logged and the
 * page URL is null; no exception is thrown.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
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
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.renderer.RenderedContentStore;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.vo.LinkItemVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.BaseURLUpdater;
import com.renlara.confluence.app.utils.MacroHelper;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Button extends DazzleMacro {

    private static final String URL = "url";
    private static final Logger log = Logger.getLogger(Button.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ConfluenceImport
    private PageManager pageManager;
    @ConfluenceImport
    private SpaceManager spaceManager;
    @ConfluenceImport
    private SettingsManager settingsManager;

    /**
     * The Spring scanner injects all four services and the licence service. The licence service is
     * passed to the DazzleMacro superclass, which exposes it as dazzleLicenseService.
     */
    @Autowired
    public Button(PageBuilderService pageBuilderService,
                  PageManager pageManager,
                  @ConfluenceComponent DazzleLicenseService dazzleLicenseService,
                  SpaceManager spaceManager,
                  SettingsManager settingsManager) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.settingsManager = settingsManager;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!this.dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:font-awesome");

        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        if (macroDefinition.getMacroId().isDefined()) {
            parameters.put("macroId", macroDefinition.getMacroId().get().getId());
        }

        // "url" is overwritten with the resolved target, so the template never sees the raw
        // parameter value.
        parameters.put("url", getUrl(parameters, conversionContext));
        // getOrDefault falls back only when no "tooltip" key exists. In that case the tooltip
        // repeats the "text" parameter, or is null when that parameter is absent too.
        parameters.put("tooltip", parameters.getOrDefault("tooltip", parameters.get("text")));

        String templatePath = "templates/button.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    /**
     * Builds the link description for a page reference. The space comes from the page parameter
     * when MacroHelper finds one there, and otherwise from the given space. The page URL is looked
     * up with that space and the parsed title, so the space must be set on the object before
     * getPageUrl runs.
     */
    private LinkItemVO getLink(String url, String page, String space, String baseUrl) {

        LinkItemVO vo = new LinkItemVO();
        vo.setFullPage(page);
        vo.setLink(BaseURLUpdater.getUrl(url, this.settingsManager));
        vo.setPageTitle(MacroHelper.getPageFromParams(page));
        vo.setSpace(StringUtils.defaultString(MacroHelper.getSpaceFromParams(page), space));
        vo.setConfluenceBaseUrl(baseUrl);
        vo.setPageUrl(getPageUrl(vo.getSpace(), vo.getPageTitle()));
        return vo;
    }

    /**
     * Finds content by space key and title. It tries a page first, then the first blog post in
     * that space whose title is exactly equal. It returns null when either argument is null or
     * when nothing matches.
     */
    private AbstractPage getContent(String space, String page) {

        if (page == null || space == null) {
            return null;
        }
        AbstractPage content = this.pageManager.getPage(space, page);
        if (content == null) {
            Space currentSpace = this.spaceManager.getSpace(space);
            Optional<BlogPost> blogpost = this.pageManager.getBlogPosts(currentSpace, true)
                    .stream()
                    .filter(x -> page.equals(x.getTitle()))
                    .findFirst();
            if (blogpost.isPresent()) {
                content = blogpost.get();
            }
        }
        return content;

    }

    /**
     * Any exception raised during the lookup is logged and turned into null, so a broken page
     * reference never stops the button from rendering.
     */
    private String getPageUrl(String space, String page) {

        try {
            final AbstractPage abstractPage = getContent(space, page);
            if (abstractPage == null) {
                return null;
            }
            return abstractPage.getUrlPath();
        } catch (Exception e) {
            log.error("Error obtaining page url", e);
            return null;
        }
    }

    /**
     * The order of checks matters: a URL starting with "#" wins over a "page" parameter, and the
     * page route runs only when no anchor is given. The page route passes the context's space key
     * as the default space, along with the global base URL.
     */
    private String getUrl(Map<String, String> parameters, ConversionContext conversionContext) {

        String url = parameters.get(URL);
        if (url != null && url.startsWith("#")) {
            return changeUrlForAnchors(parameters, conversionContext);
        } else if (parameters.get("page") != null) {
            String baseUrl = this.settingsManager.getGlobalSettings().getBaseUrl();
            LinkItemVO linkItem = this.getLink(parameters.get(URL), parameters.get("page"), conversionContext.getPageContext().getSpaceKey(), baseUrl);
            return linkItem.getUrlPrecedencePage();
        }
        return BaseURLUpdater.getUrl(url, this.settingsManager);
    }

    /**
     * Builds a link to a heading on the current page. Example: a page URL path ending in
     * "/My+Page", the title "My Page-One" and the url "#Intro" give "My+Page#MyPageOne-Intro".
     * Whitespace and hyphens are removed from the title, and the text after "#" has render tokens
     * stripped and is trimmed. With no current page, the result is just "#".
     */
    private String changeUrlForAnchors(Map<String, String> parameters, ConversionContext conversionContext) {

        final AbstractPage page = MacroHelper.getPageFromContext(this.pageManager, conversionContext);
        String url = parameters.get(URL);
        if (page != null) {
            String urlPathName = page.getUrlPath().substring(page.getUrlPath().lastIndexOf("/") + 1);
            return urlPathName + "#" + page.getTitle().replaceAll("\\s|-", "")
                    + "-" + StringUtils.defaultString(RenderedContentStore.stripTokens(url.substring(1))).trim();

        }
        return "#";
    }

    /**
     * NONE means the button takes no body; all of its content comes from parameters.
     */
    @Override
    public BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }
}
