/*
 * Renders a group of accordion sections and opens one of them when the page loads. execute checks
 * the licence, queues the bulma resource, and parses the rendered body with Jsoup, treating each
 * top-level element as one accordion. The "expandedAccordion" parameter chooses which accordion
 * gets the "is-active" class. The changed HTML and the macro id go into the parameter map, which
 * becomes the context of the container template.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class AccordionsContainer extends DazzleMacro {

    private static final Logger log = Logger.getLogger(AccordionsContainer.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public AccordionsContainer(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    /**
     * The View format requirement hands execute rendered HTML, and that is what Jsoup parses
     * below.
     */
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!this.dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");

        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        String template = "templates/accordions-container.vm";
        String expandedAccordionIndex = parameters.get("expandedAccordion");

        //Mark the accordion at the given (1-based) position as expanded
        Elements accordions = Jsoup.parse(body).body().children();
        // isDigits rejects null, empty strings, signs and decimals, so only plain non-negative
        // digit strings get through. Trace: "2" skips one element and marks the second, while "0"
        // skips none and marks the first, the same as "1". A value past the last accordion finds
        // nothing and marks none. A digit string too large for a long makes parseLong throw
        // NumberFormatException.
        if (NumberUtils.isDigits(expandedAccordionIndex)) {
            Optional.ofNullable(expandedAccordionIndex)
                    .map(Long::parseLong)
                    .ifPresent(index -> accordions.stream().skip(index <= 0? 0: index - 1)
                            .findFirst()
                            .ifPresent(x -> x.addClass("is-active"))
                    );
        }
        // As in the single accordion, a missing macro id sets "macroId" to null.
        parameters.put("macroId", macroDefinition.getMacroId().map(MacroId::getId).getOrNull());
        // outerHtml joins the top-level children back into one HTML string that keeps the added
        // class. The template receives this string instead of the raw body, so no "body" entry is
        // set.
        parameters.put("accordionsAsHtml", accordions.outerHtml());


        return VelocityUtils.getRenderedTemplate(template, parameters);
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
