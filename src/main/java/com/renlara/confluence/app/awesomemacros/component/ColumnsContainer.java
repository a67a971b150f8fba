/*
 * Renders a columns container macro. After a license check it loads the Bulma web resource and
 * renders columns-container.vm with a fresh context holding only the body, a computed style and a
 * vertical-align flag. getStyle puts an overflow rule in front of the style parameter when
 * showOverflow is present.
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

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class ColumnsContainer extends DazzleMacro {

    private static final Logger log = Logger.getLogger(ColumnsContainer.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;


    @Autowired
    public ColumnsContainer(PageBuilderService pageBuilderService,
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

        // A new context is used, so no other macro parameter reaches the template.
        final Map<String, Object> context = new HashMap<>();
        context.put("body", body);
        context.put("style", getStyle(parameters));

        final String templatePath = "templates/columns-container.vm";
        // The flag is true only for the exact lowercase string "true"; "TRUE", an empty value or
        // an absent key give false.
        context.put("verticalAlign", "true".equals(parameters.getOrDefault("verticalAlign", "false")));
        return VelocityUtils.getRenderedTemplate(templatePath, context);
    }

    /**
     * Any value of showOverflow, even an empty one, turns on the overflow rule, and the
     * StyleBuilder output goes in front of the style parameter. Without showOverflow the parameter
     * is returned as is, or an empty string when it is absent.
     */
    private String getStyle(Map<String, String> parameters){
        String style = parameters.getOrDefault("style", "");
        if (parameters.get("showOverflow") != null) {
            StyleBuilder sb = new StyleBuilder();
            sb.addStyle("overflow-x", "auto");
            return sb.build() + style;
        }
        return style;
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
