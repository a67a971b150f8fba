/*
 * Shows, inside this macro, the body of a named extractable panel stored on another page or blog
 * post. execute resolves the target from the page parameter, falling back to the current space,
 * checks that the current user may view it, and has getExcerpt pull the matching
 * am-extractable-panel out of the target's storage markup. The excerpt is adjusted by fixFontData,
 * converted to view markup in the target's context, and cut down to its rich-text body. The
 * parameters map then carries either that markup or the not-found image and text into a Velocity
 * template.
 */
package com.renlara.confluence.app.awesomemacros.content;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultXhtmlContent;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionHelper;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.DazzleMacro;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.DefaultImageUtils;
import com.renlara.confluence.app.utils.MacroHelper;

import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtractedPanel extends DazzleMacro {

    private static final Logger log = LoggerFactory.getLogger(ExtractedPanel.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ConfluenceImport
    private PageManager pageManager;
    @ConfluenceImport
    private SpaceManager spaceManager;
    @ConfluenceImport
    private SettingsManager settingsManager;
    private PermissionHelper permissionHelper;
    @ConfluenceImport
    private I18NBean i18nHelper;

    @Autowired
    public ExtractedPanel(PageBuilderService pageBuilderService,
                          @ConfluenceComponent DazzleLicenseService dazzleLicenseService,
                          PageManager pageManager, SpaceManager spaceManager, SettingsManager settingsManager) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;

        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.settingsManager = settingsManager;
        // I18NBean and PermissionHelper are looked up through ComponentLocator once, at
        // construction, instead of arriving as constructor arguments.
        this.i18nHelper = ComponentLocator.getComponent(I18NBean.class);
        this.permissionHelper = ComponentLocator.getComponent(PermissionHelper.class);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        // The caller's parameter map is filled in place. Body, showBody and the excerpt or
        // not-found keys all reach the template through it.
        parameters.put("body", body);
        String extractedBody = null;

        try {


            String pageName = MacroHelper.getPageFromParams(parameters.get("page"));
            String space = MacroHelper.getSpaceFromParams(parameters.get("page"));

            log.debug("Extracted panel for page {} and space {}", pageName, space);

            // A null space from the page parameter falls back to the key of the space being
            // rendered.
            final AbstractPage page = getContent(StringUtils.defaultString(space, conversionContext.getPageContext().getSpaceKey()), pageName);
            final DefaultXhtmlContent dc = ComponentLocator.getComponent(DefaultXhtmlContent.class);

            // A missing page and a page the current user cannot view both give a null excerpt, and
            // so the same not-found view as a missing panel.
            String storage = page != null && checkUserPermissions(page, AuthenticatedUserThreadLocal.get())
                    ? getExcerpt(page, parameters.get("name"))
                    : null;
            storage = fixFontData(storage);
            // Without a matching panel the not-found view is shown
            if (storage != null) {
                // The context is built from the source page, so the excerpt is rendered with that
                // page as its context and not the page showing it.
                final ConversionContext cc = new DefaultConversionContext(new PageContext(page));
                cc.getPageContext().getRenderMode().renderMacros();


                // An XMLStreamException or XhtmlException from the conversion is logged and leaves
                // extractedBody null, which gives the not-found view. Other exceptions are not
                // caught here.
                extractedBody = getBodyFromExtractablePanel(dc.convertStorageToView(storage, cc));
            }
        } catch (XMLStreamException | XhtmlException e) {
            log.error("Error rendering excerpt", e);
        }

        // Null covers each failure path: no page, no permission, no matching panel, or a
        // conversion error.
        if (extractedBody == null) {
            parameters.put("showBody", "false");
            parameters.put("notFoundImg", DefaultImageUtils.getNotFoundImage(this.settingsManager));
            parameters.put("notFoundDesc", i18nHelper.getText("com.renlara.confluence.app.awesome-macros.default.not-found"));
        } else {
            parameters.put("showBody", "true");
            parameters.put("excerptHtml", extractedBody);
        }
        String templatePath = "templates/extracted-panel.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    private boolean checkUserPermissions(AbstractPage page, ConfluenceUser confluenceUser) {

        // Checks view permission by page ID for the user bound to the current request thread.
        return permissionHelper.canViewPage(confluenceUser, page.getId());

    }

    /**
     * Looks for a page with this exact title in the space first. Only when none exists does it
     * scan the space's blog posts and take the first one with an equal title.
     */
    private AbstractPage getContent(String space, String page) {

        AbstractPage foundPage = pageManager.getPage(space, page);
        if (foundPage == null) {
            Space sp = spaceManager.getSpace(space);
            Optional<BlogPost> blogpost = pageManager.getBlogPosts(sp, true).stream().filter(x -> page.equals(x.getTitle())).findFirst();
            if (blogpost.isPresent()) {
                foundPage = blogpost.get();
            }
        }
        return foundPage;
    }

    /**
     * Returns the inner HTML of every ac:rich-text-body element in the converted view, joined
     * together. With no such element the result is an empty string, which is not null and so still
     * counts as found.
     */
    private String getBodyFromExtractablePanel(String view) {
        Document document = Jsoup.parse(view);

        Elements elements = document.getElementsByTag("ac:rich-text-body");


        return elements.html();

    }

    private String getExcerpt(AbstractPage page, String name) {

        final String body = page != null ? page.getBodyAsString() : null;
        if (StringUtils.isNotBlank(body)) {
            Document document = Jsoup.parse(body);
            // XML output syntax makes the returned markup come out as XML, which the storage
            // converter reads.
            document.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

            // Panels are searched anywhere in the body, nested ones included, in document order.
            // The first panel whose own name parameter equals name, with case, wins. A null name
            // never matches.
            Elements panels = document.getElementsByAttributeValue("ac:name", "am-extractable-panel");
            if (!panels.isEmpty()) {
                for (Element panel : panels) {
                    Elements attrs = panel.getElementsByTag("ac:parameter");

                    for (Element innerAttr : attrs) {
                        // getElementsByTag also returns nested parameters; only the panel's own
                        // name parameter counts, so a nested panel is matched on its own turn.
                        if (innerAttr.parent() == panel && innerAttr.attr("ac:name").equalsIgnoreCase("name") && innerAttr.text().equals(name)) {
                            // html() gives the macro element's inner markup: its parameters and
                            // its rich-text body, without the wrapping macro element.
                            return panel.html();
                        }
                    }
                }

            }
        }

        return null;
    }

    /**
     * Rewrites each ac:plain-text-body as an ac:parameter named textc by plain text replacement of
     * the opening and closing tags. A null excerpt passes through as null.
     */
    private String fixFontData(String storage) {
        if (storage != null) {
            storage = storage.replace("<ac:plain-text-body>", "<ac:parameter ac:name=\"textc\">");
            storage = storage.replace("</ac:plain-text-body>", "</ac:parameter>");
        }
        return storage;
    }

}
