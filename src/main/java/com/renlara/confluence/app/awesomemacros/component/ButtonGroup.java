/*
 * Lays out several buttons together by filtering the macro's rich-text body down to its button
 * elements. execute checks the licence, queues the approval-macro-resources web resource, replaces
 * the body with the filtered HTML, and renders the button-group template with the parameter map.
 * Anything in the body that is not an element with the "am-button" class is dropped.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class ButtonGroup extends DazzleMacro {

    private static final Logger log = Logger.getLogger(ButtonGroup.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public ButtonGroup(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * The View format requirement means parseBody's class lookup runs on rendered HTML, not on
     * storage markup.
     */
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!this.dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:approval-macro-resources");
        // "body" is overwritten in the caller's map, so the template receives only the filtered
        // buttons and never the original body.
        parameters.put("body", parseBody(body));
        String templatePath = "templates/button-group.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    /**
     * Parses the body with Jsoup and keeps every element that carries the "am-button" class, in
     * document order. Elements.toString joins their outer HTML with line breaks. A body with no
     * such elements yields an empty string, and a null body yields null.
     */
    private String parseBody(String body) {
        if (body != null) {
            Document document = Jsoup.parse(body);
            Elements buttons = document.getElementsByClass("am-button");
            return buttons.toString();

        }
        return null;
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
