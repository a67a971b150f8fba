/*
 * Renders a countdown macro from the countdown Velocity template. execute checks the license and
 * requests the bulma web resource. It then adds the rendered body and the macro id to the macro
 * parameters and passes that same map to the template. The output is a block, and the macro takes
 * a rich text body.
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
public class Countdown extends DazzleMacro {
    private final Logger log = Logger.getLogger(Countdown.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public Countdown(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * Requiring the view format means the body arrives already rendered to HTML before it is put
     * in the map.
     */
    @RequiresFormat(Format.View)
    public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext) throws MacroExecutionException {
        // Without a license the no-license template is returned before any resource is requested
        // or any parameter is added.
        if (!dazzleLicenseService.isAddonLicensed()){
            return VelocityUtils.getRenderedTemplate(NO_LICENSE_TEMPLATE, parameters);
        }
        // The macro definition is read from the conversion context property "macroDefinition" and
        // is used only for its id.
        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

        // macro params
        parameters.put("body", body);
        // The id lets the template tell several countdowns on one page apart; when the definition
        // has no id the value is null.
        parameters.put("macroId", macroDefinition.getMacroId().map(MacroId::getId).getOrNull());

        // template path
        final String templatePath = "templates/countdown.vm";
        // The template sees the user parameters alongside "body" and "macroId", since they share
        // one map.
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
