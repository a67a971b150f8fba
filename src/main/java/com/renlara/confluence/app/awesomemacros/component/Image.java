/*
 * Renders an inline image from the first source that resolves. The explicit image parameter comes
 * first. Next is an attachment with the given name on the current page, as an absolute download
 * URL. The last choice is the default image. Height and width default to 100%, and the link
 * parameter is passed through BaseURLUpdater.getUrl. The macro id is added when one is defined.
 * Everything goes back into the caller's parameter map, which is then rendered through image.vm.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.BaseURLUpdater;
import com.renlara.confluence.app.utils.DefaultImageUtils;
import com.renlara.confluence.app.utils.MacroHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Image extends DazzleMacro {

    private final Logger log = Logger.getLogger(Image.class);

    /**
     * Parameter key holding the attachment file name to look up on the current page.
     */
    private static final String NAME = "name";
    /**
     * Parameter key holding a direct image URL; it takes priority over an attachment name.
     */
    private static final String IMAGE = "image";
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @ConfluenceImport
    private PageManager pageManager;
    @ConfluenceImport
    private AttachmentManager attachmentManager;
    @ConfluenceImport
    private SettingsManager settingsManager;

    @Autowired
    public Image(PageBuilderService pageBuilderService,
                 PageManager pageManager,
                 AttachmentManager attachmentManager,
                 SettingsManager settingsManager,
                 @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.settingsManager = settingsManager;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        final String templatePath = "templates/image.vm";
        // When no page is found, getImageUrl receives null and falls back to the default image
        // unless an image URL is given.
        String src = getImageUrl(parameters, MacroHelper.getPageFromContext(pageManager, conversionContext));
        parameters.put("src", src);
        // The default applies only when the key is absent, so a parameter present with an empty
        // string stays empty.
        parameters.put("height", parameters.getOrDefault("height", "100%"));
        parameters.put("width", parameters.getOrDefault("width", "100%"));

        parameters.put("link", BaseURLUpdater.getUrl(parameters.get("link"), settingsManager));

        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        // The macroId key is set only when the definition has an id, so the template has to handle
        // its absence.
        if(macroDefinition.getMacroId().isDefined()){
            parameters.put("macroId", macroDefinition.getMacroId().get().getId());
        }

        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    /**
     * Blank checks treat null, empty and whitespace alike. With both image and name set, image
     * wins. A name whose attachment does not exist falls back to the default image through
     * defaultIfBlank.
     */
    private String getImageUrl(Map<String, String> parameters, AbstractPage page) {
        if (StringUtils.isNotBlank(parameters.get(IMAGE))) {
            return parameters.get(IMAGE);
        } else if (StringUtils.isNotBlank(parameters.get(NAME)) && page != null) {
            String url = getAttachmentSource(page, parameters.get(NAME));
            return StringUtils.defaultIfBlank(url, DefaultImageUtils.getDefaultImage(settingsManager));
        } else {
            return DefaultImageUtils.getDefaultImage(settingsManager);
        }
    }

    private String getAttachmentSource(AbstractPage page, String attachmentName) {
        // Looks up the attachment by exact file name on the given page. A miss returns null and
        // leads to the default image.
        Attachment at = attachmentManager.getAttachment(page, attachmentName);
        if (at != null) {
            // Prefixes the global base URL so the result is an absolute URL rather than a path
            // relative to the site.
            return settingsManager.getGlobalSettings().getBaseUrl() + at.getDownloadPathWithoutVersionOrApiRevision();
        }
        return null;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
