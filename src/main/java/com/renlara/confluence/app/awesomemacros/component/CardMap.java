/*
 * Renders a map card macro. After a license check it loads the Bulma and Font Awesome web
 * resources and renders card-map.vm with a context built key by key from the parameters. Unlike
 * the other cards, neither the body nor the full parameter map is passed on, so the template sees
 * only the listed keys.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class CardMap extends DazzleMacro {

    private static final String HAS_FOOTER = "hasFooter";
    private static final String RIGHT_URL = "right_url";
    private static final String LEFT_URL = "left_url";
    private static final Logger log = Logger.getLogger(CardMap.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ConfluenceImport
    private PageManager pageManager;
    
    @ConfluenceImport
    private SettingsManager settingsManager;

    @ConfluenceImport
    private AttachmentManager attachmentManager;

    /**
     * The license service goes to the DazzleMacro superclass, where execute reads it; the other
     * dependencies come from the Spring scanner.
     */
    @Autowired
    public CardMap(PageBuilderService pageBuilderService, PageManager pageManager, SettingsManager settingsManager, AttachmentManager attachmentManager, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.settingsManager = settingsManager;
        this.attachmentManager = attachmentManager;
    }

    @RequiresFormat(value = Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // An unlicensed add-on gets the notice template with the raw parameters and loads no
        // resources.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources()
                .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:font-awesome");

        final Map<String, Object> context = new HashMap<>();
        // getOrDefault applies a default only when the key is absent; a present but empty height
        // or mapQuery is passed through as empty.
        context.put("height", parameters.getOrDefault("height", "400px"));
        context.put("mapQuery", parameters.getOrDefault("mapQuery", "Example Office, Sample City"));
        // Optional values: an absent key is stored as null.
        context.put("title", parameters.get("title"));
        context.put("openingHours", parameters.get("openingHours"));
        context.put("pinAddress", parameters.get("pinAddress"));
        // The template gets both the split list and the raw tags string.
        context.put("tagList", getTagList(parameters.get("tags")));
        context.put("tags", parameters.get("tags"));



        final String templatePath = "templates/card-map.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, context);
    }

    /**
     * Splits on single whitespace characters: "a b" gives two tags, null or blank gives an empty
     * list, and adjacent spaces leave an empty tag.
     */
    private List<String> getTagList(String tags) {
        if (StringUtils.isNotBlank(tags)) {
            return Arrays.asList(tags.split("\\s"));
        }
        return new ArrayList<>();
    }


    /**
     * The body is declared as rich text, but execute does not put it in the context.
     */
    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    
}
