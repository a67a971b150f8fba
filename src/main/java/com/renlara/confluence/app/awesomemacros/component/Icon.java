/*
 * Renders an inline icon that has no body. After the license check, it requires the bulma and
 * font-awesome web resources. It then rewrites the size parameter in place from a size name into
 * CSS declarations for the icon box and the glyph. The same map, now with CSS in size and
 * fontSize, is rendered through icon.vm. Without a license, the no-license template is rendered
 * with the untouched parameters.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Icon extends DazzleMacro {

    private final Logger log = Logger.getLogger(Icon.class);

    @ComponentImport
    private final PageBuilderService pageBuilderService;

    /**
     * On input this parameter holds a size name; after getSizeParameters it holds a CSS height and
     * width string.
     */
    private static final String SIZE = "size";

    /**
     * Set only for a recognised or blank size. The template reads it as a CSS font-size
     * declaration.
     */
    private static final String FONT_SIZE = "fontSize";

    @Autowired
    public Icon(PageBuilderService pageBuilderService,
                @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {


        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:font-awesome");

        // This changes the caller's parameter map, and the template reads the result from it.
        getSizeParameters(parameters);

        final String templatePath = "templates/icon.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    /**
     * Each step doubles: small or blank gives 1rem and 1em, medium 2, big 4, bigger 8 and biggest
     * 16. Matching is case-sensitive, so "Medium" or any other value leaves size unchanged and
     * sets no fontSize. The small string ends in a semicolon; the others do not.
     */
    private void getSizeParameters(Map<String, String> parameters) {
        String size = parameters.get(SIZE);
        if ("small".equals(size) || StringUtils.isBlank(size)) {
            parameters.put(SIZE, "height:1rem; width: 1rem;");
            parameters.put(FONT_SIZE, "font-size:1em;");
        } else if ("medium".equals(size)) {
            parameters.put(SIZE, "height:2rem; width: 2rem");
            parameters.put(FONT_SIZE, "font-size:2em;");
        } else if ("big".equals(size)) {
            parameters.put(SIZE, "height:4rem; width: 4rem");
            parameters.put(FONT_SIZE, "font-size:4em;");
        } else if ("bigger".equals(size)) {
            parameters.put(SIZE, "height:8rem; width: 8rem");
            parameters.put(FONT_SIZE, "font-size:8em;");
        } else if ("biggest".equals(size)) {
            parameters.put(SIZE, "height:16rem; width: 16rem");
            parameters.put(FONT_SIZE, "font-size:16em;");
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
