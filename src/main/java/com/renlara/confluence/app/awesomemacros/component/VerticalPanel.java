/*
 * Renders a Confluence macro that shows a panel with an optional image and a preset background
 * color, using the vertical-panel Velocity template. execute first checks the license and uses the
 * no-license template if it fails. Otherwise it requests the bulma web resource, resolves the
 * image URL, writes "image" and "style" into the parameter map and renders the template. The image
 * comes from the "image" parameter when that is present, and otherwise from an attachment named by
 * "name" on the page resolved from the conversion context. The macro takes no body and renders as
 * a block.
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
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.MacroHelper;
import com.renlara.confluence.app.utils.StyleBuilder;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class VerticalPanel extends DazzleMacro {

    private static final String STYLE = "style";
    private final Logger log = Logger.getLogger(VerticalPanel.class);
    private static final String NAME = "name";
    private static final String IMAGE = "image";
    /**
     * Used only in execute, to require the bulma web resource for the page being rendered.
     */
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    /**
     * Used with the conversion context to find the page whose attachments are searched.
     */
    @ConfluenceImport
    private PageManager pageManager;
    @ConfluenceImport
    private AttachmentManager attachmentManager;
    /**
     * Supplies the global base URL that goes in front of attachment download paths.
     */
    @ConfluenceImport
    private SettingsManager settingsManager;

    /**
     * Class constructor
     *
     * @param pageBuilderService injected with Spring
     * @param pageManager injected with Spring
     * @param attachmentManager injected with Spring
     * @param settingsManager injected with Spring
     * @param dazzleLicenseService license service
     */
    @Autowired
    public VerticalPanel(PageBuilderService pageBuilderService,
        PageManager pageManager,
        AttachmentManager attachmentManager,
        SettingsManager settingsManager,
        @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        // The parent keeps the license service, and execute reads it through the inherited
        // dazzleLicenseService field.
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.settingsManager = settingsManager;
    }

    /**
     * Execute the macro
     *
     * @param parameters macro parameters
     * @param body       macro body
     * @param context    conversionContext
     * @return rendered template
     * @throws MacroExecutionException
     */
    @Override
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext context)
            throws MacroExecutionException {
        // When the add-on is unlicensed, the no-license template is rendered with the raw
        // parameters, and bulma and the image lookup are skipped.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }
        String templatePath = "templates/vertical-panel.vm";
        this.pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        AbstractPage pageForContext = MacroHelper.getPageFromContext(pageManager, context);
        String src = getImageUrl(parameters, pageForContext);
        // Overwrites the "image" parameter with the resolved URL, which is null when there is
        // neither an image nor a matching attachment; the template reads this key.
        parameters.put(IMAGE, src);
        // Maps the "backgroundColor" choice to a hex value, so "gray" gives background-color
        // #f5f5f5; any other value passes a null color to StyleBuilder.
        parameters.put(STYLE, new StyleBuilder()
            .addStyle("background-color",getMainColor(parameters.get("backgroundColor"))).build());
        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    /**
     * Only the three preset labels map to hex colors, compared exactly and case-sensitively; null
     * or any other string returns null.
     */
    private String getMainColor(String color) {
        if("white solid".equals(color))
            return "#fff";
        if("gray".equals(color))
            return "#f5f5f5";
        if("dark gray".equals(color))
            return "#dbdbdb";
        return null;
    }

    /**
     * Return the image from the URL or attachment uploaded
     *
     * @param parameters macro parameters
     * @param pageForContext page for context
     *
     * @return image url
     */
    private String getImageUrl(Map<String, String> parameters, AbstractPage pageForContext) {
        // A non-blank "image" parameter wins and is returned as it is, so a supplied URL overrides
        // an attachment name.
        if (StringUtils.isNotBlank(parameters.get(IMAGE))) {
            return parameters.get(IMAGE);
        } else if (StringUtils.isNotBlank(parameters.get(NAME)) && pageForContext != null) {
            return getAttachmentSource(pageForContext, parameters.get(NAME));
        }
        return null;
    }

    /**
     * Return the download url of an attachment
     *
     * @param page           page for context
     * @param attachmentName attachment name
     * @return attachment url, or null if not found
     */
    private String getAttachmentSource(AbstractPage page, String attachmentName) {
        // Looks up the attachment by name on the given page; a missing attachment gives null here
        // rather than an exception.
        Attachment at = attachmentManager.getAttachment(page, attachmentName);
        if (at != null) {
            // Joins the global base URL directly to the attachment's download path, with no
            // separator added.
            return settingsManager.getGlobalSettings()
                    .getBaseUrl() + at.getDownloadPathWithoutVersionOrApiRevision();
        }
        return null;
    }

    /**
     * Return BodyType.NONE
     *
     * @return body type
     */
    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    /**
     * Return OutputType.BLOCK
     *
     * @return output type
     */
    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
