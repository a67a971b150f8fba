/*
 * Renders a video panel macro in view format. After the license check, execute copies the macro
 * parameters and body into a new Velocity context, requires the bulma web resource, adds the macro
 * id when one is defined, and resolves the video source through getVideoUrl and
 * getAttachmentSource. The source is the site base URL joined to the download path of an
 * attachment named by the "name" parameter on the current page. It is null when the name is blank,
 * no page is found or the page has no such attachment.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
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

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class PanelVideo extends DazzleMacro {

	private final Logger log = Logger.getLogger(PanelVideo.class);
	/**
	 * Context key under which the resolved video URL, possibly null, reaches the template.
	 */
	private static final String SRC = "src";
	/**
	 * Macro parameter holding the file name of the attachment to play.
	 */
	private static final String NAME = "name";

	@ComponentImport
	private final PageBuilderService pageBuilderService;
	@ConfluenceImport
	private PageManager pageManager;
	@ConfluenceImport
	private AttachmentManager attachmentManager;
	@ConfluenceImport
	private SettingsManager settingsManager;

	/**
	 * Spring injects the services; the license service goes to the DazzleMacro superclass, which
	 * exposes it as dazzleLicenseService for the check in execute.
	 */
	@Autowired
	public PanelVideo(PageBuilderService pageBuilderService,
			PageManager pageManager,
			AttachmentManager attachmentManager,
			SettingsManager settingsManager,
			@ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
		super(dazzleLicenseService);
		this.pageBuilderService = pageBuilderService;
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.settingsManager = settingsManager;
	}

	@Override
	@RequiresFormat(Format.View)
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {

		/* Comprobar licencia */
		if (!this.dazzleLicenseService.isAddonLicensed()) {
			// An unlicensed add-on short-circuits here: the notice template is rendered from the
			// raw parameters and none of the steps below run.
			return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
		}

		// A separate map lets the context hold non-string values such as the body and the centered
		// Boolean without changing the parameters map passed in.
		Map<String, Object> contextParam = new HashMap<>();
		contextParam.putAll(parameters);
		contextParam.put("body", body);

		this.pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

		MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
		// The key is only added when an id is defined, so the template sees no macroId entry at
		// all otherwise.
		if (macroDefinition.getMacroId().isDefined()) {
			contextParam.put("macroId", macroDefinition.getMacroId().get().getId());
		}

		// Example: a "name" of intro.mp4 on a page carrying that attachment gives the base URL
		// plus its download path, while a blank name gives a null src.
		String src = getVideoUrl(parameters, MacroHelper.getPageFromContext(this.pageManager, conversionContext));
		contextParam.put(SRC, src);

		// Only the exact value "centered" yields true; a missing or different contentType yields
		// false.
		contextParam.put("centered", "centered".equals(parameters.get("contentType")));

		String templatePath = "templates/panel-video.vm";
		return VelocityUtils.getRenderedTemplate(templatePath, contextParam);
	}

	/**
	 * Both a blank name and a null page skip the attachment lookup and return null.
	 */
	private String getVideoUrl(Map<String, String> parameters, AbstractPage page) {
		if (StringUtils.isNotBlank(parameters.get(NAME)) && page != null) {
			return getAttachmentSource(page, parameters.get(NAME));
		}

		return null;
	}

	/**
	 * The base URL prefix makes the link absolute, and the download path used carries no version
	 * or API revision.
	 */
	private String getAttachmentSource(AbstractPage page, String attachmentName) {
		Attachment attachment = this.attachmentManager.getAttachment(page, attachmentName);
		if (attachment != null) {
			return this.settingsManager.getGlobalSettings().getBaseUrl()
					+ attachment.getDownloadPathWithoutVersionOrApiRevision();
		} else {
			return null;
		}
	}

	/**
	 * The rich-text body reaches execute and is stored in the context as "body".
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
