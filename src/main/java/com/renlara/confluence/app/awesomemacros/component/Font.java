/*
 * Renders styled text taken from a plain-text body, or from the textc parameter when the body is
 * blank. With paragraph=true the text is split on newlines into a list; otherwise it is passed
 * whole. All macro parameters are copied into the Velocity context, and then derived values are
 * added on top. These are the macro id, a fresh random UUID, colour, size, line height, shadow and
 * a font URL. The font URL is the explicit fontUrl parameter, or else a download path under the
 * Confluence base URL to a font file bundled in the plugin.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Font extends DazzleMacro {

    /**
     * The font file name used when the macro has no font parameter. It is appended to the bundled
     * fonts path in getUrlForStandardFont.
     */
    private static final String DEFAULT_FONT = "Ubuntu-M.ttf";

    private static final Logger log = LoggerFactory.getLogger(Font.class);


    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ComponentImport
    private final SettingsManager settingsManager;

    @Autowired
    public Font(PageBuilderService pageBuilderService,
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

        // Read from the conversion context only to supply the macro id further down.
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        Map<String, Object> contextMap = new HashMap<>();

        boolean isParagraph = Boolean.parseBoolean(parameters.getOrDefault("paragraph", "false"));


        // Goes BEFORE the setting of the "body" context param.
        if (StringUtils.isBlank(body)) {
            // isBlank also treats null and whitespace-only bodies as empty. If textc is missing
            // too, body stays null.
            body = parameters.get("textc");
        }

        // handle paragraphs

        if (isParagraph) {
            // Only one of paragraphs and body is set, so the template has to branch on the
            // paragraph flag.
            contextMap.put("paragraphs", getBodyAsParagraphs(body));
        } else {
            contextMap.put("body", body);
        }

        // The order matters. This copy runs after body or paragraphs is set, so a parameter with
        // either name replaces it. The puts that follow override parameters of the same name, so
        // paragraph becomes a Boolean instead of the original string.
        contextMap.putAll(parameters);
        contextMap.put("paragraph", isParagraph);
        // getMacroId returns an option; map then getOrNull turns an undefined id into null instead
        // of throwing.
        contextMap.put("macroId", macroDefinition.getMacroId().map(MacroId::getId).getOrNull());
        // A new value on every render, so two renders of the same macro never share it.
        contextMap.put("uuid", UUID.randomUUID().toString());
        contextMap.put("fontColor", getFontColor(parameters));
        contextMap.put("fontSize", getParameterOrEmpty(parameters, "size"));
        contextMap.put("lineHeight", getLineHeight(parameters));
        contextMap.put("textShadow", getParameterOrEmpty(parameters, "shadow"));
        contextMap.put("fontUrl", getFontUrl(parameters));

        final String templatePath = "templates/font.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, contextMap);
    }

    /**
     * String.split drops trailing empty pieces, so "a\n\nb\n" gives ["a", "", "b"]. Blank lines
     * inside the text are kept, and a "\r" before each "\n" stays on its line. A null body gives
     * an empty list.
     */
    private List<String> getBodyAsParagraphs(String body) {

        if (body != null) {
            return Arrays.stream(body.split("\n"))
                    .collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.PLAIN_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * An explicit fontUrl is used when it is non-empty, even if it is only spaces. Otherwise the
     * font name has its newlines removed and is trimmed. For example, "Ubuntu-M.ttf\n" becomes
     * baseUrl +
     * "/download/resources/com.renlara.confluence.app.awesome-macros/fonts/Ubuntu-M.ttf".
     */
    String getFontUrl(Map<String, String> parameters) {
        String fontUrl = getParameterOrEmpty(parameters, "fontUrl");
        if (fontUrl.isEmpty()) {
            String baseUrl = this.settingsManager.getGlobalSettings().getBaseUrl();
            String font = parameters.getOrDefault("font", DEFAULT_FONT);
            fontUrl = getUrlForStandardFont(baseUrl, font.replace("\n", "").trim());
        }
        return fontUrl;
    }

    String getParameterOrEmpty(Map<String, String> parameters, String key) {
        return parameters.getOrDefault(key, "");
    }

    String getUrlForStandardFont(String baseUrl, String fontName) {
        // Plain string joining: the font name is not URL-encoded, and the base URL is expected to
        // carry no trailing slash.
        return baseUrl + "/download/resources/com.renlara.confluence.app.awesome-macros/fonts/" +
                fontName;
    }

    /**
     * The color parameter wins over colors. If both are missing or empty, the result is the empty
     * string.
     */
    String getFontColor(Map<String, String> parameters) {
        String fontColor = getParameterOrEmpty(parameters, "color");
        if (fontColor.isEmpty()) {
            fontColor = getParameterOrEmpty(parameters, "colors");
        }
        return fontColor;
    }

    String getLineHeight(Map<String, String> parameters) {
        String lineHeight = getParameterOrEmpty(parameters, "height");
        // "normal" is the CSS default line height, used when the height parameter is missing or
        // empty.
        if (lineHeight.isEmpty()) {
            lineHeight = "normal";
        }
        return lineHeight;
    }
}
