/*
 * Renders one side of a flip card. After the add-on license check, it stores the macro body in the
 * parameter map and renders flip-card-content.vm with that same map. The parent flip card collects
 * these rendered sides from its own body by their CSS class. Without a license, the no-license
 * template is rendered with the parameters as given.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class FlipCardContent extends DazzleMacro {

    private final Logger log = Logger.getLogger(FlipCardContent.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public FlipCardContent(PageBuilderService pageBuilderService,
                           @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // This check comes first, so an unlicensed install never has the body added to the
        // parameters.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        // This changes the map Confluence passed in rather than a copy. A macro parameter named
        // body is overwritten by the body content before the template reads it.
        parameters.put("body", body);
        final String templatePath = "templates/flip-card-content.vm";
        // The template sees every macro parameter plus body as plain string entries of one map.
        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
