/*
 * Adds the hide-elements web resource to the page and renders a bodiless, inline macro through a
 * Velocity template, after a licence check. The macro's parameters go to the template unchanged,
 * and the class itself computes nothing from them.
 */
package com.renlara.confluence.app.awesomemacros.content;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.renlara.confluence.app.awesomemacros.component.DazzleMacro;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class HideElements extends DazzleMacro {

    private final Logger log = Logger.getLogger(HideElements.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public HideElements(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // Unlicensed instances get the no-licence template built from the raw parameters.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }


        final WebResourceAssembler assembler = pageBuilderService.assembler();
        // The resource is required only on the licensed path, so an unlicensed instance never
        // loads it.
        assembler.resources().requireWebResource("com.renlara.confluence.app.awesome-macros:hide-elements");

        String templatePath = "templates/hide-elements.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }




    @Override
    public Macro.BodyType getBodyType() {
        // No body: the macro is configured through parameters alone.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        // Inline output, so the rendered markup sits within the surrounding line of content
        // instead of forming its own block.
        return Macro.OutputType.INLINE;
    }


}
