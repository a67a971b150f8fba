/*
 * Wraps rich-text content in an inline animated box. execute checks the licence and returns a
 * notice when it is missing. Otherwise it puts the body into the parameter map, queues both the
 * bulma and the animate web resources, adds the macro id when one exists, and renders the
 * animation-box template with the map as context.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class AnimationBox extends DazzleMacro {

    private static final String SPEED = "speed";
    private static final String DELAY = "delay";
    private static final Logger log = Logger.getLogger(AnimationBox.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public AnimationBox(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * The incoming parameter map is used directly as the template context. Every macro parameter
     * therefore reaches the template alongside the added "body" and "macroId" entries.
     */
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!this.dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        String template = "templates/animation-box.vm";
        parameters.put("body", body);

        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        // Both resources are chained on the same assembler and are required before the markup is
        // returned, so the page includes them when it renders this box.
        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:animate");

        // Unlike the accordion macros, this one adds the id only when it is defined. Otherwise
        // "macroId" keeps whatever value the parameters map already held, if it held one.
        if (macroDefinition.getMacroId().isDefined()) {
            parameters.put("macroId", macroDefinition.getMacroId().get().getId());
        }

        return VelocityUtils.getRenderedTemplate(template, parameters);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    /**
     * INLINE output lets the box render within surrounding text instead of as a separate block.
     */
    @Override
    public Macro.OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
