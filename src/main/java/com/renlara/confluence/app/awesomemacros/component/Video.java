/*
 * Renders a Confluence video macro through the video Velocity template, either embedding a YouTube
 * or Vimeo player or pointing at a direct or attached video. execute checks the license, requires
 * the bulma web resource and classifies the "source" URL by its host. For YouTube or Vimeo it
 * builds the player URL with the matching builder and sets a "youtube" or "vimeo" flag for the
 * template. Any other source falls back to the raw source or to a page attachment named by "name",
 * with "#" when nothing is found. Default sizes and the macro id are then added to the parameter
 * map before rendering.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.MacroHelper;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Video extends DazzleMacro {

    /**
     * Platform codes returned by getPlatform and compared in execute.
     */
    private static final int OTHER = 0;
    private static final int VIMEO = 1;
    private static final int YOUTUBE = 2;
    private static final String NAME = "name";
    private static final String SOURCE = "source";
    private final Logger log = Logger.getLogger(Video.class);
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ConfluenceImport
    private PageManager pageManager;
    @ConfluenceImport
    private AttachmentManager attachmentManager;
    @ConfluenceImport
    private SettingsManager settingsManager;

    /**
     * Class constructor
     *
     * @param pageBuilderService injected with Spring
     * @param pageManager injected with Spring
     * @param attachmentManager injected with Spring
     * @param settingsManager injected with Spring
     */
    @Autowired
    public Video(PageBuilderService pageBuilderService, PageManager pageManager, AttachmentManager attachmentManager,
            SettingsManager settingsManager
            ,@ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.settingsManager = settingsManager;
    }

    /**
     * Execute the macro
     *
     * @param parameters     macro parameters
     * @param body           macro body
     * @param conversionContext conversionContext
     * @return rendered template
     * @throws MacroExecutionException macro exception
     */
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
        throws MacroExecutionException {
        // When the add-on is unlicensed, the no-license template is rendered and execution stops
        // before resources or the source are touched.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }
        this.pageBuilderService.assembler().resources()
            .requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
        String templatePath = "templates/video.vm";
        String src;

        // Blank or unparsable sources give OTHER, so they take the attachment branch below.
        int platform = getPlatform(parameters.get(SOURCE));

        if (platform == YOUTUBE) {
            parameters.put("youtube", "true");
            src = getVideoSrcYoutube(parameters);
        } else if (platform == VIMEO) {
            parameters.put("vimeo", "true");
            src = getVideoSrcVimeo(parameters);
        } else {
            // The page is resolved only on this branch, because only the attachment lookup needs
            // it.
            AbstractPage pageForContext = MacroHelper.getPageFromContext(pageManager, conversionContext);
            src = getVideoSrc(parameters, pageForContext);
        }
        parameters.put("src", src);
        // getOrDefault supplies a size only when the key is absent; a value that is present but
        // empty is kept.
        parameters.put("height", parameters.getOrDefault("height", "360px"));
        parameters.put("width", parameters.getOrDefault("width", "640px"));
        // Reads the macro definition from the conversion context; the id is added only when the
        // definition carries one, so "macroId" may be absent for the template.
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        if(macroDefinition.getMacroId().isDefined()){
            parameters.put("macroId", macroDefinition.getMacroId().get().getId());
        }

        return VelocityUtils.getRenderedTemplate(templatePath, parameters);
    }

    private String getVideoSrcVimeo(Map<String, String> parameters) {
        try {
            URI uri = new URI(parameters.get(SOURCE));
            String videoId = uri.getPath();
            // A blank path returns null; a source that fails to parse is logged and also gives
            // null.
            if (!StringUtils.isNoneBlank(videoId)) {
                return null;
            }
            StringBuilder sb = new StringBuilder("https://player.vimeo.com/video").append(videoId);
            // Autoplay is on only when "autoplay" parses as true, ignoring case; an absent value
            // means off.
            if(Boolean.parseBoolean(parameters.get("autoplay"))){
                sb.append("?autoplay=1");
            }
            return sb.toString();
        } catch (Exception e) {
            log.error("Error decoding vimeo url", e);
        }
        return null;
    }

    private String getVideoSrcYoutube(Map<String, String> parameters) {
        // only the query part holds the "v" parameter
        List<NameValuePair> params = URLEncodedUtils.parse(URI.create(parameters.get(SOURCE)).getRawQuery(),
                Charset.defaultCharset());
        String videoId = null;
        // The loop does not break, so if "v" appears more than once the last value wins.
        for (NameValuePair pair : params) {
            if ("v".equals(pair.getName())) {
                videoId = pair.getValue();
            }
        }
        StringBuilder sb = new StringBuilder("https://www.youtube.com/embed/")
                .append(videoId)
                .append("?&modestbranding=1");
        if(Boolean.parseBoolean(parameters.get("autoplay"))){
            sb.append("&autoplay=1");
        }
        // Controls are hidden unless "controls" is explicitly true, so the default is no controls.
        if(!Boolean.parseBoolean(parameters.get("controls"))){
            sb.append("&controls=0");
        }
        if(Boolean.parseBoolean(parameters.get("loop"))){
            sb.append("&loop=1");
        }
        return sb.toString();
    }

    /**
     * Returns YOUTUBE when the host contains "youtube.com", VIMEO when it contains "vimeo.com",
     * else OTHER; YouTube is checked first. A source with no host, or one that fails to parse, is
     * logged and gives OTHER.
     */
    private int getPlatform(String source) {
        // A blank source skips parsing and goes straight to OTHER.
        if (StringUtils.isNotBlank(source)) {
            try {
                URI url = new URI(source);
                if (url.getHost().contains("youtube.com")) {
                    return YOUTUBE;
                }
                if (!url.getHost().contains("vimeo.com")) {
                    return OTHER;
                }
                return VIMEO;
            } catch (Exception e) {
                log.error("Error reading host from video", e);
            }

        }
        return OTHER;

    }

    /**
     * A non-blank source is returned unchanged. Otherwise the URL of an attachment found by "name"
     * on the page is used. "#" is returned when there is no name, no page or no matching
     * attachment.
     */
    private String getVideoSrc(Map<String, String> parameters, AbstractPage page) {
        if (StringUtils.isNotBlank(parameters.get(SOURCE))) {
            return parameters.get(SOURCE);
        } else if (StringUtils.isNotBlank(parameters.get(NAME)) && page != null) {
            String url = getAttachmentSource(page, parameters.get(NAME));
            return StringUtils.defaultIfBlank(url, "#");
        }
        return "#";
    }

    /**
     * Joins the global base URL to the attachment's download path, and returns null when the page
     * has no attachment with that name.
     */
    private String getAttachmentSource(AbstractPage page, String attachmentName) {
        Attachment at = attachmentManager.getAttachment(page, attachmentName);
        if (at != null) {
            return settingsManager.getGlobalSettings()
                    .getBaseUrl() + at.getDownloadPathWithoutVersionOrApiRevision();
        }
        return null;
    }

    /**
     * Return BodyType.NONE
     *
     * @return body type
     */
    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    /**
     * Return OutputType.BLOCK
     *
     * @return output type
     */
    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
