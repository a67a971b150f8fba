/*
 * Renders a FAQ container from the faq-container Velocity template. execute checks the license,
 * requests the bulma resource, parses the already rendered body with Jsoup and turns each element
 * with the class faq-item into a value object. The template gets a new map holding only these
 * items, the macro id and the auto display flag, not the macro's own parameters.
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
import com.renlara.confluence.app.awesomemacros.component.vo.FaqItemVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class FaqContainer extends DazzleMacro{
    private final Logger log = Logger.getLogger(FaqContainer.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    @Autowired
    public FaqContainer(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @RequiresFormat(Format.View)
    public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext) throws MacroExecutionException {
        // Without a license the no-license template is rendered and the body is not parsed.
        if (!dazzleLicenseService.isAddonLicensed()){
            return VelocityUtils.getRenderedTemplate(NO_LICENSE_TEMPLATE, parameters);
        }
        // Read from the conversion context and used only for its id, which is null when the
        // definition has none.
        final MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

        // macro params
        final Map<String, Object> params = new HashMap<>();
        // Because the view format is required, the body is HTML here, so the faq-item elements can
        // be found by class.
        params.put("faqItems", getFaqItems(Jsoup.parse(body)));
        params.put("macroId", macroDefinition.getMacroId().map(MacroId::getId).getOrNull());
        //Automaticamente muestra el primer faq del contenedor
        params.put("autoDisplay", "true");


        // template path
        final String templatePath = "templates/faq-container.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, params);
    }

    /**
     * Builds one FaqItemVO per faq-item element, in document order, copying data-color,
     * data-label, data-macro-id and the element's inner HTML. Jsoup returns an empty string for a
     * missing attribute, so absent values become empty strings. A body with no faq-item element
     * gives an empty list.
     */
    private List<FaqItemVO> getFaqItems(Document document) {
        List<FaqItemVO> faqItems = new ArrayList<>();
        if (document!=null){
            Elements faqElements = document.getElementsByClass("faq-item");
            for (Element e:faqElements) {
                FaqItemVO item=new FaqItemVO();
                item.setColor(StringUtils.defaultString(e.attr("data-color"),""));
                item.setLabel(
                        StringUtils.defaultString(e.attr("data-label"),""));
                // The inner HTML is kept whole, markup included, as the item's value.
                item.setValueHtml(StringUtils.defaultString(e.html(),""));
                item.setMacroId(StringUtils.defaultString(e.attr("data-macro-id"),""));
                faqItems.add(item);
            }
        }
        return faqItems;
    }

    /**
     * The rich text body holds the FAQ items that getFaqItems reads.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

}
