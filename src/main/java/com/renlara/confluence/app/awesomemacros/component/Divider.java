/*
 * Renders a divider from the divider Velocity template. execute checks the license and requests
 * the bulma, font-awesome and divider web resources. It then computes two inline style strings
 * from the isVertical and size parameters and adds them to the parameter map as "divstyle" and
 * "iconStyle". The template receives these together with all the original parameters.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.StyleBuilder;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Divider extends DazzleMacro {

    private static final String SIZE = "size";
    private static final String FONT_SIZE = "font-size";
    private final Logger log = Logger.getLogger(Divider.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public Divider(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext) throws MacroExecutionException {
        // Without a license the no-license template is returned and no style is computed.
        if (!dazzleLicenseService.isAddonLicensed()){
            return VelocityUtils.getRenderedTemplate(NO_LICENSE_TEMPLATE, parameters);
        }
        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:font-awesome")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:divider");

        final String templatePath = "templates/divider.vm";

        // Both styles are stored in the macro's own parameter map, so a user parameter named
        // divstyle or iconStyle is overwritten.
        parameters.put("divstyle", getStyle(parameters));
        parameters.put("iconStyle", getIconStyle(parameters));

        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    /**
     * Only isVertical "true" counts as vertical. Size is-small, is-medium or is-large
     * gives 1.5em, 4em or 8em. Any other size adds no font size.
     */
    private String getStyle(Map<String, String> parameters) {
        StyleBuilder sb = new StyleBuilder();
        //Isvertical
        if (Boolean.parseBoolean(parameters.get("isVertical"))) {
            // A vertical divider stretches to the full height of its container.
            sb.addStyle("height", "100%");
        }
        //Size
        if ("is-small".equals(parameters.get(SIZE))) {
            sb.addStyle(FONT_SIZE, "1.5em;");
        } else if ("is-medium".equals(parameters.get(SIZE))) {
            sb.addStyle(FONT_SIZE, "4em;");
        } else if ("is-large".equals(parameters.get(SIZE))) {
            sb.addStyle(FONT_SIZE, "8em;");
        }
        return sb.build();
    }

    /**
     * The icon always inherits the divider's font size. The padding sits above the icon when the
     * divider is vertical and below it otherwise. is-medium adds 5vh, is-large adds 11vh, and
     * is-small or any other size adds none. For example, isVertical "true" with size "is-large"
     * gives a padding-top of 11vh.
     */
    private String getIconStyle(Map<String, String> parameters) {
        StyleBuilder sb = new StyleBuilder();
        sb.addStyle(FONT_SIZE, "inherit");
        String padding;
        // As in getStyle, only the string "true", in any letter case, counts as vertical.
        if (Boolean.parseBoolean(parameters.get("isVertical"))) {
            padding = "padding-top";
        } else {
            padding = "Padding-bottom";
        }
        if ("is-medium".equals(parameters.get(SIZE))) {
            sb.addStyle(padding, "5vh");
        } else if ("is-large".equals(parameters.get(SIZE))) {
            sb.addStyle(padding, "11vh");
        }
        return sb.build();
    }

    /**
     * No body; the divider is built from parameters alone.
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
