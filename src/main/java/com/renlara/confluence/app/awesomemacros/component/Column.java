/*
 * Renders a column macro. After a license check it loads the Bulma web resource, adds the body and
 * an adjusted style to the parameter map, and renders column.vm with that same map as the context.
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

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Column extends DazzleMacro {

    private static final Logger log = Logger.getLogger(Column.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;


    @Autowired
    public Column(PageBuilderService pageBuilderService,
                  @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }


    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // An unlicensed add-on gets only the notice template, with no resources required.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        // The incoming parameter map itself is the template context, so body and the style changes
        // are written into it.
        parameters.put("body", body);

        final String templatePath = "templates/column.vm";

        // An absent style becomes an empty string, so the template always gets a style key.
        String style = parameters.getOrDefault("style", "");
        // parseBoolean accepts "true" in any case and treats null or anything else as false. For
        // example, style "color: red;" with centered true gives "text-align: center; color: red;"
        // and isCentered "true".
        if (Boolean.parseBoolean(parameters.get("centered"))) {
            style = "text-align: center; " + style;
            parameters.put("isCentered", "true");
        }
        parameters.put("style", style);

        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
