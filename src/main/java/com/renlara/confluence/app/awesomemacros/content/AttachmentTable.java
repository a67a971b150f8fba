/*
 * Renders a table of attachments for a Confluence macro. execute checks the licence, requires two
 * web resources, then getAttachments collects Attachment objects, either from the current page or
 * from a CQL search of the current space, and keeps those whose name matches the optional filter
 * regex. getAttachmentVO turns each attachment into an AttachmentVO, and the list is rendered by a
 * Velocity template together with the macro parameters and the macro ID.
 */
package com.renlara.confluence.app.awesomemacros.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.renlara.confluence.app.awesomemacros.component.DazzleMacro;
import com.renlara.confluence.app.awesomemacros.component.vo.AttachmentVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.MacroHelper;
import com.ibm.icu.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shows a list of the attachments based on the page we are placing the macro or all the attachments of the space
 *
 */
@Scanned
public class AttachmentTable extends DazzleMacro {

    private final Logger log = Logger.getLogger(AttachmentTable.class);
    /**
     * Page size of the single CQL request. Space content beyond the first 1000 results is never
     * examined, so attachments past that point are left out of the table.
     */
    private static final int MAX_SEARCH_RESULTS = 1000;
    @ComponentImport
    private final AttachmentManager attachmentManager;
    @ComponentImport
    private final SettingsManager settingsManager;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ComponentImport
    private final CQLSearchService cqlSearchService;

    /**
     * Minute precision on a 24-hour clock, with no time zone in the text. One formatter per thread,
     * as a formatter is not safe for concurrent use.
     */
    private static final ThreadLocal<SimpleDateFormat> SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));

    @Autowired
    public AttachmentTable(DazzleLicenseService dazzleLicenseService, AttachmentManager attachmentManager, SettingsManager settingsManager, PageManager pageManager, SpaceManager spaceManager, PageBuilderService pageBuilderService, CQLSearchService cqlSearchService) {
        super(dazzleLicenseService);
        this.attachmentManager = attachmentManager;
        this.settingsManager = settingsManager;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.pageBuilderService = pageBuilderService;
        this.cqlSearchService = cqlSearchService;
    }

    @Override
    @RequiresFormat(value = {Format.View})
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // When unlicensed, the no-licence template is rendered from the raw parameters, and no web
        // resources are required and no search is run.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }
        final WebResourceAssembler assembler = pageBuilderService.assembler();
        // Both web resources are required before the template renders, so the page loads them
        // along with the table's markup.
        assembler.resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma")
                .requireWebResource("com.renlara.confluence.app.awesome-macros:attachment-list");

        final Map<String, Object> contextParams = new HashMap<>();
        // The filter parameter is a regex. If it is blank or absent, every attachment is kept.
        String regex = parameters.get("filter");
        contextParams.put("attachments", this.getAttachments(parameters, conversionContext, regex));
        // Copied after the attachments entry, so a macro parameter with the key attachments would
        // replace the list in the template context.
        contextParams.putAll(parameters);
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        // getMacroId yields an optional value, so when the macro has no ID, macroId is null in the
        // template context.
        contextParams.put("macroId",
                macroDefinition.getMacroId().map(MacroId::getId).getOrNull());

        String templatePath = "templates/attachment-table.vm";
        return VelocityUtils.getRenderedTemplate(templatePath, contextParams);
    }

    /**
     * Returns null for a blank filter and also for a regex that fails to compile, after logging
     * the error. Either way textMatches then lets every name through, so an invalid filter shows
     * the unfiltered list instead of failing the macro.
     */
    private Pattern getPattern(String regex) {
        try {
            if (!StringUtils.isNotBlank(regex)) {
                return null;
            }
            return Pattern.compile(regex);
        } catch (Exception e) {
            log.error("Error compiling pattern", e);
        }
        return null;
    }

    private List<AttachmentVO> getAttachments(Map<String, String> parameters, ConversionContext conversionContext, String filter) {

        List<Attachment> attachments = new ArrayList<>();
        Pattern pattern = this.getPattern(filter);

        // The page holding the macro supplies the attachment source when location is page, and the
        // space key for the search otherwise.
        AbstractPage page = MacroHelper.getPageFromContext(pageManager, conversionContext);
        // Only the exact value page selects the page's own attachments. Any other or missing
        // location searches the whole space.
        if ("page".equals(parameters.get("location"))) {
            // Only the latest version of each attachment is listed, filtered on its file name.
            attachments = attachmentManager.getLatestVersionsOfAttachments(page).stream().filter(a -> textMatches(pattern, a.getFileName())).collect(Collectors.toList());
        } else {
            // The query is not limited to attachments. They are picked out by type in the loop
            // below.
            // The key is quoted, as a personal space key starts with ~, an operator in CQL.
            PageResponse<Content> results = cqlSearchService.searchContent("space = \"" + page.getSpaceKey() + "\"",
                    SearchContext.builder().build(),
                    new SimplePageRequest(0, MAX_SEARCH_RESULTS), new Expansion[0]);
            // For search results the filter is tested against the content title instead of a file
            // name.
            for (Content c : results.getResults()) {
                if (c.getType().equals(ContentType.ATTACHMENT)) {
                    if (textMatches(pattern, c.getTitle())) {
                        // Each match is loaded again by its ID to get a full Attachment.
                        // getAttachmentVO accepts a null entry here and returns a VO with nothing
                        // set.
                        attachments.add(attachmentManager.getAttachment(c.getId().asLong()));
                    }
                }
            }
        }

        return attachments.stream().map(this::getAttachmentVO).collect(Collectors.toList());
    }

    /**
     * Uses find, so the regex may match anywhere in the text: filter pdf keeps both report.pdf and
     * pdf-notes.txt. A null pattern or blank text counts as a match, so a blank name is never
     * filtered out.
     */
    private boolean textMatches(Pattern pattern, String text) {
        if (StringUtils.isNotBlank(text) && pattern != null) {
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        }
        return true;
    }

    /**
     * The global base URL is prefixed to the relative URL paths of both the attachment and its
     * container, so the links in the table are absolute.
     */
    private AttachmentVO getAttachmentVO(Attachment at) {
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        AttachmentVO vo = new AttachmentVO();
        if (at != null) {
            vo.setName(at.getFileName());
            vo.setAttachmentUrl(baseUrl + at.getUrlPath());
            // Creation and modification dates both use this thread's formatter, giving text such
            // as yyyy-MM-dd HH:mm in the formatter's default time zone.
            vo.setCreated(SDF.get().format(at.getCreationDate()));
            // The creator supplies two fields: its user name and its full display name.
            vo.setUserName(at.getCreator().getName());
            vo.setUserDisplayName(at.getCreator().getFullName());
            vo.setUpdated(SDF.get().format(at.getLastModificationDate()));
            vo.setLabels(at.getLabels().stream().map(Label::getName).collect(Collectors.toList()));
            vo.setSize(at.getNiceFileSize());
            vo.setType(at.getNiceType());
            // Fills the icon and type name only when the media type is recognised.
            getMediaTypeData(at, vo);

            // The container is the page or blog post holding the attachment, and its type is
            // stored alongside its title and URL.
            vo.setPage(at.getContainer().getTitle());
            vo.setPageUrl(baseUrl + at.getContainer().getUrlPath());
            vo.setContainerType(at.getContainer().getType());
        }
        return vo;
    }

    private void getMediaTypeData(Attachment at, AttachmentVO vo) {
        // Resolves the type from the MIME type together with the file extension. For an unknown
        // type, both the icon and the type name stay unset.
        Attachment.Type type = Attachment.Type.getForMimeType(at.getMediaType(), at.getFileExtension());
        if (type != null) {
            // The icon key is the enum constant's name in lower case.
            vo.setTypeIcon(type.name().toLowerCase());
            vo.setTypeName(type.getDescription());
        }
    }

    @Override
    public Macro.BodyType getBodyType() {
        // No body: the table is configured only through parameters.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }


}
