/*
 * Renders a content summary card for a Confluence page or blog post through the content-summary
 * Velocity template. execute checks the license and requests the web resources. It then resolves
 * the space from the "page" parameter or the current page, and getTemplateContext looks up the
 * content by space and title. From that content it derives an excerpt, title, creator name,
 * creation date, space name, absolute link and a card image, whose source comes from
 * getImageForCard, scanBodyForImage or getAttachmentSource. Tags are split into a list, and every
 * macro parameter is copied into the same map last.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultRenderer;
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
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.DefaultImageUtils;
import com.renlara.confluence.app.utils.MacroHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class ContentSummary extends DazzleMacro {

    /**
     * Template key for the card image URL, shared by every image branch.
     */
    private static final String SRC = "src";
    private static final Logger log = LoggerFactory.getLogger(ContentSummary.class);

    @ComponentImport
    private PageBuilderService pageBuilderService;

    @ConfluenceImport
    private PageManager pageManager;

    @ConfluenceImport
    private SettingsManager settingsManager;

    @ConfluenceImport
    private SpaceManager spaceManager;

    @ConfluenceImport
    private DateFormatService dateFormatService;

    @ConfluenceImport
    private AttachmentManager attachmentManager;


    @Autowired
    public ContentSummary(PageBuilderService pageBuilderService, PageManager pageManager, SettingsManager settingsManager, SpaceManager spaceManager, DateFormatService dateFormatService, AttachmentManager attachmentManager, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.dateFormatService = dateFormatService;
        this.settingsManager = settingsManager;
        this.attachmentManager = attachmentManager;

    }

    public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
        // Without a license the no-license template is rendered with the raw parameters, and no
        // content is looked up.
        if (!dazzleLicenseService.isAddonLicensed()){
            return VelocityUtils.getRenderedTemplate(NO_LICENSE_TEMPLATE, params);
        }

        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.vcomponents:ats-summary-resources")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        // The space is resolved first from the raw "page" parameter, so a "SPACE:Title" value
        // points at another space while a plain title stays in the current one.
        return VelocityUtils.getRenderedTemplate("templates/content-summary.vm", getTemplateContext(getSpaceFromContext(context,params.get("page")), params));

    }

    /**
     * Takes the text before the first colon, so "DOC:Home" gives "DOC". A blank page, a value with
     * no colon, or a colon at index 0 falls back to the space key of the page being rendered.
     */
    private String getSpaceFromContext(ConversionContext context,String page) {
        String space ;
        if (StringUtils.isNotBlank(page) && page.indexOf(':')>0) {
            space= page.substring(0, page.indexOf(':'));
        } else {
            space=context.getPageContext().getSpaceKey();
        }
        return space;
    }

    private Map<String, Object> getTemplateContext(String space, Map<String, String> params) {
        Map<String, Object> context = new HashMap<>();
        String page=MacroHelper.getPageFromParams(params.get("page"));
        // Unless both the space and the page title are non-blank, no content is looked up, and the
        // template gets only the tags and the parameters.
        if (StringUtils.isNoneBlank(space,page)) {
            AbstractPage pageObject = getContent(space, page);
            if (pageObject != null) {
                context.put("excerptHtml", getExcerpt(pageObject));
                context.put("pagetitle", pageObject.getTitle());
                // Creator and creation date may be absent; the template then receives null for
                // "user" and "date".
                context.put("user", pageObject.getCreator() != null ? pageObject.getCreator().getFullName() : null);

                // The pattern comes from the date format of the current user, so the same page can
                // show different date text to different readers.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormatService.getDateFormatPatternForUser());
                context.put("date", pageObject.getCreationDate() != null ? sdf.format(pageObject.getCreationDate()) : null);
                context.put("spaceName", pageObject.getSpace().getName());
                // The base URL plus the content's URL path gives an absolute link to the content.
                context.put("link", settingsManager.getGlobalSettings().getBaseUrl() + pageObject.getUrlPath());
                // The renderer is fetched from the component locator rather than injected, and it
                // is only used when the image is taken from the rendered body.
                DefaultRenderer dr = ComponentLocator.getComponent(DefaultRenderer.class);
                String imgParam = params.get("image");
                getImageForCard(context, pageObject, dr, imgParam);
            }
        }
        // Tags are added even when no content was found.
        context.put("tagList", getTagList(params.get("tags")));
        //All macro parameters in the root of the context (i.e., user writes $title to get the title instead of $rootContext.title)
        context.putAll(params);
        return context;
    }

    /**
     * Image rules: no "image" parameter or "first" takes the first image of the rendered content.
     * "default" takes the configured default image. Any other value names an attachment of the
     * content, whose URL becomes src.
     */
    private void getImageForCard(Map<String, Object> context, AbstractPage pageObject, DefaultRenderer dr, String imgParam) {
        if (imgParam != null) {
            if (imgParam.equals("first")) {
                //Load first image for the page
                context.put(SRC, scanBodyForImage(dr.render(pageObject), pageObject).orElse(null));
            } else if (imgParam.equals("default")) {
                //Load the default config image
                context.put(SRC, DefaultImageUtils.getDocumentDefaultImage(settingsManager));
            } else {
                // When the named attachment does not exist the source is null; unlike the body
                // scan, this branch does not fall back to the default image.
                context.put(SRC, getAttachmentSource(pageObject, imgParam));
            }
        } else {
            context.put(SRC, scanBodyForImage(dr.render(pageObject), pageObject).orElse(null));
        }
    }

    /**
     * Strips ac:parameter elements so that macro parameter values do not appear as text. It then
     * keeps the first 255 characters of the remaining text and always appends "...", even when the
     * text was shorter. A blank body yields null.
     */
    private String getExcerpt(AbstractPage page) {
        String content = page.getBodyAsString();
        if (StringUtils.isNotBlank(content)) {
            Document doc = Jsoup.parse(content);
            //Remove all elements that are parameters to avoid rendering all the parameters in the summary
            for (Element element : doc.getElementsByTag("ac:parameter")) {
                element.remove();
            }
            return StringUtils.left(doc.text(), 255) + "...";
        }
        return null;
    }


    /**
     * Looks for a page with this title in the space first. If there is none, it loads the blog
     * posts of the space and takes the first whose title matches exactly. It returns null when
     * neither matches.
     */
    private AbstractPage getContent(String space, String page) {
        if (page != null && space != null) {
            AbstractPage pageResult = pageManager.getPage(space, page);
            if (pageResult == null) {
                //The page could be a blogpost with the title
                Space sp = spaceManager.getSpace(space);
                Optional<BlogPost> blogpost = pageManager.getBlogPosts(sp, true).stream().filter(x -> page.equals(x.getTitle())).findFirst();
                if (blogpost.isPresent()) {
                    pageResult = blogpost.get();
                }
            }
            return pageResult;
        }
        return null;
    }

    /**
     * Parses the rendered body and picks the first img that either belongs to an am-image macro or
     * has no macro name at all, so images produced by other macros are skipped. With no such image
     * the default document image is returned, so the Optional is never empty.
     */
    private Optional<String> scanBodyForImage(String body, AbstractPage page) {
        Document document = Jsoup.parse(body);
        //Look for images in the body. Either the old images render or the images added to the body with the present macro
        Elements elements = document.getElementsByTag("img");
        Optional<Element> firstImage = elements.stream().filter(el -> el.attr("data-macro-name").equals("am-image") || el.attr("data-macro-name").isEmpty()).findFirst();
        if (firstImage.isPresent()) {
            Element image = firstImage.get();
            if ("am-image".equals(image.attr("data-macro-name"))) {
                log.debug("am-image {}",image);
                //Take the image name from the macro parameters, up to the next '|'
                String params = image.attr("data-macro-parameters");
                int startOffset = 0;
                if (params.contains("image=")) {
                    // Skips past "image=" (6 characters) or "name=" (5 characters) to the start of
                    // the value. If neither key is present the offset stays 0, and the whole
                    // parameter string is used as the name.
                    startOffset = params.indexOf("image=") + 6;
                } else if (params.contains("name=")) {
                    startOffset = params.indexOf("name=") + 5;
                }
                String url = params.substring(startOffset);
                int endIndex = url.indexOf('|');
                // Cuts at the first '|', so "image=/x.png|width=200" yields "/x.png"; a '|' at
                // index 0 is not cut.
                if (endIndex > 0) {
                    url = url.substring(0, endIndex);
                }
                // "image" holds a URL. "name" names an attachment of the content, whose URL is
                // returned, or the default image when there is none. A plain img yields its src.
                return Optional.of(params.contains("image=") ? url : StringUtils.defaultIfBlank(getAttachmentSource(page, url),
                        DefaultImageUtils.getDocumentDefaultImage(this.settingsManager)));
            } else {
                // A plain img contributes its src attribute, which is an empty string when the
                // attribute is missing.
                return Optional.of(image.attr(SRC));
            }
        }
        return Optional.of(DefaultImageUtils.getDocumentDefaultImage(this.settingsManager));
    }


    /**
     * Builds an absolute download URL, without version, from the base URL, and returns null when
     * the content has no attachment with that name.
     */
    private String getAttachmentSource(AbstractPage page, String attachmentName) {
        Attachment at = attachmentManager.getAttachment(page, attachmentName);
        if (at != null) {
            return settingsManager.getGlobalSettings().getBaseUrl() + at.getDownloadPathWithoutVersionOrApiRevision();
        }
        return null;
    }

    /**
     * Splits on single whitespace characters, so "a b" gives ["a","b"], while two spaces in a row
     * produce an empty entry. Blank or missing tags give a new empty list.
     */
    private List<String> getTagList(String tags) {
        if (StringUtils.isNotBlank(tags)) {
            return Arrays.asList(tags.split("\\s"));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The macro takes no body; everything it shows comes from the referenced content.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
