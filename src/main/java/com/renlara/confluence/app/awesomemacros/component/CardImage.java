/*
 * Renders an image card macro. After a license check it loads the Bulma and card web resources,
 * builds a context from the body, a tag list and the raw parameters, and renders card-image.vm
 * with it. getTemplateContext adds left and right links resolved through getLink, getPageUrl and
 * getContent, plus a footer flag. It also picks an image source from an explicit URL, an
 * attachment of the current page or a default image. The current page, taken from the conversion
 * context by MacroHelper, is used only for the attachment lookup.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.vo.LinkItemVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.BaseURLUpdater;
import com.renlara.confluence.app.utils.DefaultImageUtils;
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
public class CardImage extends DazzleMacro {

    private static final String HAS_FOOTER = "hasFooter";
    private static final String RIGHT_URL = "right_url";
    private static final String LEFT_URL = "left_url";
    private static final Logger log = Logger.getLogger(CardImage.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @ConfluenceImport
    private PageManager pageManager;

    @ConfluenceImport
    private SettingsManager settingsManager;

    @ConfluenceImport
    private AttachmentManager attachmentManager;

    @ComponentImport
    private final SpaceManager spaceManager;


    /**
     * The Spring scanner injects the dependencies; the license service is handed to the
     * DazzleMacro superclass, where execute reads it.
     */
    @Autowired
    public CardImage(PageBuilderService pageBuilderService,
                     PageManager pageManager,
                     SettingsManager settingsManager,
                     AttachmentManager attachmentManager,
                     @ConfluenceComponent DazzleLicenseService dazzleLicenseService,
                     SpaceManager spaceManager) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.settingsManager = settingsManager;
        this.attachmentManager = attachmentManager;
        this.spaceManager = spaceManager;
    }

    @RequiresFormat(value = Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Checked before any resource is required, so an unlicensed add-on renders only the notice
        // with the raw parameters.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:cards");
        final String templatePath = "templates/card-image.vm";
        // This first map holds body and tagList plus every raw parameter; getTemplateContext
        // copies all of it into the final context after its own entries.
        Map<String, Object> context = new HashMap<>();
        context.put("body", body);
        // Unlike the header card, no current space key is added, so links depend on a space macro
        // parameter or on a space named in the page parameter.
        context.put("tagList", getTagList(parameters.get("tags")));
        context.putAll(parameters);

        // The current page may be null; then the named-attachment branch is skipped and the
        // default image is used.
        return VelocityUtils.getRenderedTemplate(templatePath, getTemplateContext(MacroHelper.getPageFromContext(pageManager, conversionContext), context));
    }

    /**
     * Splits on single whitespace characters: "a b" gives ["a", "b"], two adjacent spaces leave an
     * empty tag between them, and a null or blank value gives an empty list.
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
     * Combines the raw link URL, adjusted by BaseURLUpdater, with the page parameter, which
     * MacroHelper splits into title and space. The passed space fills in only when no space is
     * parsed, and the page URL comes from getPageUrl and can be null.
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

    /**
     * Any exception from the page or blog post lookup is logged and gives null, so the render
     * continues without a page URL.
     */
    private String getPageUrl(String space, String page) {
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

    // Looks up a page by title, falling back to a blog post with that title in the space
    private AbstractPage getContent(String space, String page) {
        // Both arguments must be non-null; otherwise no lookup is made.
        if (page != null && space != null) {
            AbstractPage foundPage = pageManager.getPage(space, page);
            if (foundPage == null) {
                Space sp = spaceManager.getSpace(space);
                // Reached only when no page has the title; the first blog post in the space with
                // exactly that title is used.
                Optional<BlogPost> blogpost = pageManager.getBlogPosts(sp, true).stream().filter(x -> page.equals(x.getTitle())).findFirst();
                if (blogpost.isPresent()) {
                    foundPage = blogpost.get();
                }
            }
            return foundPage;
        }
        return null;
    }

    private Map<String, Object> getTemplateContext(AbstractPage page, Map<String, Object> parameters) {
        final Map<String, Object> context = new HashMap<>();

        final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        LinkItemVO leftLink = getLink((String) parameters.get("leftLink"), (String) parameters.get("lpage"), (String) parameters.get("space"), baseUrl);
        LinkItemVO rightLink = getLink((String) parameters.get("rightLink"), (String) parameters.get("rpage"), (String) parameters.get("space"), baseUrl);

        context.put(LEFT_URL, leftLink.getUrlPrecedencePage());
        context.put(RIGHT_URL, rightLink.getUrlPrecedencePage());
        // True when either button parameter is present with any value, even an empty one.
        context.put(HAS_FOOTER, ((parameters.get("leftButton") != null) || (parameters.get("rightButton") != null)));


        // Image source: explicit URL, then named attachment of the page, then the default image
        String urlImage = (String) parameters.get("image");
        // Blank image values fall through. For example, a blank image, name "logo.png" and a
        // current page with no such attachment give the default image.
        if (StringUtils.isNotBlank((String) parameters.get("image"))) {
            context.put("src", urlImage);
        } else if (StringUtils.isNotBlank((String) parameters.get("name")) && page != null) {
            String url = getAttachmentSource(page, (String) parameters.get("name"));
            // A missing attachment yields null, which defaultIfBlank replaces with the default
            // image.
            context.put("src", StringUtils.defaultIfBlank(url, DefaultImageUtils.getDefaultImage(settingsManager)));
        } else {
            context.put("src", DefaultImageUtils.getDefaultImage(settingsManager));
        }

        // Raw entries go in last, so a parameter or earlier entry named src, left_url, right_url
        // or hasFooter replaces the derived value.
        context.putAll(parameters);
        return context;
    }

    /**
     * Builds an absolute download URL by prefixing the global base URL to the attachment's
     * download path that carries no version. Returns null when the page has no attachment of that
     * name.
     */
    private String getAttachmentSource(AbstractPage page, String attachmentName) {

        Attachment at = attachmentManager.getAttachment(page, attachmentName);
        if (at != null) {
            return settingsManager.getGlobalSettings().getBaseUrl() + at.getDownloadPathWithoutVersionOrApiRevision();
        }
        return null;
    }
}
