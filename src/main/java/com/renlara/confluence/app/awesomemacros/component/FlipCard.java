/*
 * Renders a two-sided flip card from a rich-text body. Once the add-on license check passes, it
 * requires the flipcard web resource and parses the body with Jsoup. Each element with the class
 * am-flip-card-content becomes one side, and the first two are passed as the front and back HTML.
 * Size, colours and an onClick flag go into the same Velocity context for flip-card.vm, each with
 * a default. Unlicensed installs get the no-license template instead, rendered with the raw macro
 * parameters.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class FlipCard extends DazzleMacro {

    private final Logger log = Logger.getLogger(FlipCard.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public FlipCard(PageBuilderService pageBuilderService,
                    @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // Runs before any web resource is required, so a page showing the no-license notice loads
        // none of the card's scripts or styles.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        // The key has the form pluginKey:moduleKey and adds that module's resources to the page
        // currently being assembled.
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:flipcard");

        Map<String, Object> contextParams = new HashMap<>();
        List<String> sides = getCardSides(body);

        // Both panel keys are set only when at least two sides were found. With zero or one side,
        // the template sees neither key. Any side after the second is ignored.
        if (sides.size() > 1) {
            contextParams.put("panelFrontHtml", sides.get(0));
            contextParams.put("panelBackHtml", sides.get(1));
        }

        // Values pass through as raw strings without checks, so a missing height becomes "400px"
        // and a given "50%" is used unchanged.
        contextParams.put("height", parameters.getOrDefault("height", "400px"));
        contextParams.put("width", parameters.getOrDefault("width", "300px"));
        contextParams.put("front-color", parameters.getOrDefault("front-color", "#000"));
        contextParams.put("back-color", parameters.getOrDefault("back-color", "#008080"));
        // parseBoolean yields true only for "true" in any letter case, so a value such as "yes" or
        // a missing parameter gives false.
        contextParams.put("onClick", Boolean.parseBoolean(parameters.getOrDefault("onClick", "false")));

        final String templatePath = "templates/flip-card.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, contextParams);
    }

    /**
     * Returns sides in document order, or an empty list for a null body. outerHtml keeps the
     * wrapping element itself, so each side keeps its am-flip-card-content class and attributes.
     */
    private List<String> getCardSides(String body) {
        List<String> sides = new ArrayList<>();
        if (body != null) {
            Document document = Jsoup.parse(body);
            Elements content = document.getElementsByClass("am-flip-card-content");
            for (Element e : content) {
                sides.add(e.outerHtml());
            }
        }
        return sides;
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
