/*
 * Renders a named panel around its rich-text body. After the licence check, execute passes the
 * body, the panel's name and two boolean flags to a Velocity template, which decides how the title
 * and the hidden state appear.
 */
package com.renlara.confluence.app.awesomemacros.content;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.DazzleMacro;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtractablePanel extends DazzleMacro {

    private final Logger log = Logger.getLogger(ExtractablePanel.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public ExtractablePanel(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public Macro.BodyType getBodyType() {
        // Rich-text body, which execute hands to the template unchanged.
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }


    /**
     * The annotation asks for the body in view format, so the template receives rendered markup.
     */
    @Override
    @RequiresFormat(value = {Format.View})
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // Unlicensed instances get the no-licence template built from the raw parameters.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }


        Map<String, Object> params = new HashMap<>();
        params.put("body", body);
        // A missing name is stored as null. ExtractedPanel finds a stored am-extractable-panel by
        // comparing its name parameter exactly, with case, so this value must be repeated verbatim
        // there.
        params.put("name", parameters.get("name"));
        // Both flags are true only for the value "true"; a flag switched off is stored as "false".
        params.put("showTitle", Boolean.parseBoolean(parameters.get("showTitle")));
        params.put("hidden", Boolean.parseBoolean(parameters.get("hidden")));

        String templatePath = "templates/extractable-panel.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, params);

    }
}
