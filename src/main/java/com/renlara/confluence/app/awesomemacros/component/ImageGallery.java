/*
 * Renders an image gallery from a rich-text body. After the license check, it requires the
 * lightbox, animate, bulma and font-awesome web resources. Each element with the class
 * am-media-container is cut from the body, tagged with an animation class and optionally given a
 * fixed image height. The items are then dealt round-robin into columns, three unless numColumns
 * is given. If the body yields no items, 20 default images are used instead. The template receives
 * every parameter, the column lists and a new MediaSourceExtractor as scrExtractor.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.DefaultImageUtils;
import com.renlara.confluence.app.utils.MediaSourceExtractor;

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
public class ImageGallery extends DazzleMacro {

    private final Logger log = Logger.getLogger(ImageGallery.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    /**
     * Used only to build default images when the body has no media containers.
     */
    @ConfluenceComponent
    private final SettingsManager settingsManager;

    @Autowired
    public ImageGallery(PageBuilderService pageBuilderService,
                        SettingsManager settingsManager,
                        @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.settingsManager = settingsManager;
    }

    @Override
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:lightbox");
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:animate");
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:font-awesome");

        Map<String, Object> contextParams = new HashMap<>();

        // Parameters are copied first, so the computed columns entry replaces any parameter named
        // columns.
        contextParams.putAll(parameters);
        // defaultString replaces only null, so a missing animation gives the class
        // am-gallery-item-none, while an empty string gives am-gallery-item-.
        contextParams.put("columns", getColumns(body, getNumColumns(parameters),
                StringUtils.defaultString(parameters.get("animation"), "none"),
                parameters.get("fixedHeight")));

        // A new extractor on every render, exposed to the template under the key scrExtractor.
        contextParams.put("scrExtractor", new MediaSourceExtractor());

        final String templatePath = "templates/image-gallery.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, contextParams);
    }

    private int getNumColumns(Map<String, String> parameters) {
        if (parameters.containsKey("numColumns")) {
            // Integer.valueOf throws NumberFormatException for a non-numeric value such as
            // "three". The value must be at least 1, because getColumns distributes items with i %
            // numColumns.
            return Integer.valueOf(parameters.get("numColumns"));
        } else {
            return 3;
        }
    }

    /**
     * Item i goes to column i % numColumns. With 7 items and 3 columns, column 0 holds items 0, 3
     * and 6, column 1 holds 1 and 4, and column 2 holds 2 and 5. The columns list always has
     * numColumns entries, some possibly empty.
     */
    private List<List<String>> getColumns(String body, int numColumns, String animation, String height) {
        List<List<String>> columns = new ArrayList<>();
        for (int i = 0; i < numColumns; i++) {
            columns.add(new ArrayList<>());
        }
        List<String> images = extractImages(body, animation, height);
        if (images.isEmpty()) {
            // The defaults get the same animation and height treatment, and 20 of them are
            // requested.
            images = DefaultImageUtils.getDefaultImages(animation, height, settingsManager, 20);
        }
        for (int i = 0; i < images.size(); i++) {
            columns.get(i % numColumns).add(images.get(i));
        }

        return columns;
    }

    private List<String> extractImages(String body, String animation, String height) {
        List<String> images = new ArrayList<>();
        if (body != null) {
            Document document = Jsoup.parse(body);
            Elements mediaContainers = document.getElementsByClass("am-media-container");
            for (Element e : mediaContainers) {
                // The class is added to the existing ones, so the container keeps its original
                // styling hooks.
                e.addClass("am-gallery-item-" + animation);
                if (StringUtils.isNotBlank(height)) {
                    // Only the first img in each container is styled. Its whole style attribute is
                    // replaced, so a height of "200px" gives "width:auto;height:200px".
                    Element img = e.getElementsByTag("img").first();
                    img.attr("style", "width:auto;height:" + height);
                }
                // The HTML is taken after the changes, so the added class and style appear in the
                // output.
                images.add(e.outerHtml());
            }
        }
        return images;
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
