/*
 * Renders one collapsible accordion section as a Confluence block macro with a rich-text body.
 * execute first checks the add-on licence held by the DazzleMacro superclass and, when it is
 * missing, renders a notice template instead. Otherwise it queues the bulma web resource, adds the
 * body and the macro's id to the parameter map, and renders the accordion template with that map
 * as context.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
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
public class Accordion extends DazzleMacro {

    private static final Logger log = Logger.getLogger(Accordion.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public Accordion(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * Because of the View format requirement, body arrives already converted to view HTML. The
     * incoming parameters map is changed in place: "body" and "macroId" are added to it before it
     * becomes the template context.
     */
    @Override
    @RequiresFormat({Format.View})
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!this.dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");

        // The resource is requested on the page assembler before the markup is returned, so the
        // page that embeds this output also loads the styles it uses.
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        String template = "templates/accordion.vm";
        parameters.put("body", body);
        // getMacroId yields an optional id. When the definition has none, getOrNull sets "macroId"
        // to null rather than leaving the key out.
        parameters.put("macroId", macroDefinition.getMacroId().map(MacroId::getId).getOrNull());

        return VelocityUtils.getRenderedTemplate(template, parameters);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
