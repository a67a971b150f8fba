/*
 * Renders a single FAQ item from the faq-item Velocity template. execute checks the license and
 * requests the bulma resource. It then adds the rendered body and the macro id to the macro
 * parameters, and the template receives that map. The macro outputs a block and takes a rich text
 * body.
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
public class FaqItem extends DazzleMacro {

    private static final  Logger log = Logger.getLogger(FaqItem.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public FaqItem(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * With the view format required, the body is passed in as rendered HTML.
     */
    @RequiresFormat(Format.View)
    public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext) throws MacroExecutionException {
        // Without a license the no-license template is rendered, and the parameters are left
        // unchanged.
        if (!dazzleLicenseService.isAddonLicensed()){
            return VelocityUtils.getRenderedTemplate(NO_LICENSE_TEMPLATE, parameters);
        }
        // Only the id of this definition is used, taken from the conversion context property
        // "macroDefinition".
        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

        // macro params
        parameters.put("body", body);
        // The id distinguishes items on the same page; it is null when the definition carries no
        // id.
        parameters.put("macroId", macroDefinition.getMacroId().map(MacroId::getId).getOrNull());

        // template path
        final String templatePath = "templates/faq-item.vm";
        // The user parameters, the body and macroId all reach the template through the one map.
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
