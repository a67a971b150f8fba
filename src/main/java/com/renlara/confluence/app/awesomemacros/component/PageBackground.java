/*
 * Renders a page background from an image URL or a page attachment, with an optional overlay
 * colour. execute checks the licence, maps the backgroundColor choice to a CSS colour through
 * getMainColor, and resolves the image through getImageUrl and getAttachmentSource. It writes
 * body, mainColor and image into the parameter map and renders the background template with it.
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
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.MacroHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class that is used to display the page background component
 * 
 *
 */
@Scanned
public class PageBackground extends DazzleMacro {

	/** The log. */
	private final Logger log = Logger.getLogger(PageBackground.class);
	
	/**
	 * Parameter key holding the name of an attachment on the current page.
	 */
	private static final String NAME = "name";
	/**
	 * Parameter key holding a direct image URL; it is also the key under which the resolved URL is
	 * written back.
	 */
	private static final String IMAGE = "image";
	

	@ComponentImport
	private final PageBuilderService pageBuilderService;

	@ConfluenceImport
    private PageManager pageManager;
	
	@ConfluenceImport
    private AttachmentManager attachmentManager;
	
	@ConfluenceImport
    private SettingsManager settingsManager;

	/**
	 * Instantiates a new page background.
	 *
	 * @param pageBuilderService the page builder service
	 * @param pageManager the page manager
	 * @param attachmentManager the attachment manager
	 * @param settingsManager the settings manager
	 */
	@Autowired
	public PageBackground(PageBuilderService pageBuilderService, PageManager pageManager, AttachmentManager attachmentManager, 
							SettingsManager settingsManager, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
		super(dazzleLicenseService);
		this.pageBuilderService = pageBuilderService;
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.settingsManager = settingsManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@RequiresFormat({Format.View})
	public String execute(Map<String, String> parameters, String body, ConversionContext context)
			throws MacroExecutionException {
		
		if (!dazzleLicenseService.isAddonLicensed()) {
	    	return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
	    }
		
		// Like the other macros here, the incoming parameter map is changed in place before
		// rendering.
		parameters.put("body", body);
		
		// For an unknown or missing colour, mainColor is set to null.
		parameters.put("mainColor", getMainColor(parameters.get("backgroundColor")));

		pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:page-background");
		
		// The page comes from the rendering context and may be null, in which case only a direct
		// image URL can be used.
		String src = getImageUrl(parameters, MacroHelper.getPageFromContext(pageManager, context));
		
		// This overwrites the user's "image" value with the resolved URL, which may be null.
		parameters.put("image", src);
		
		String templatePath = "templates/page-background.vm";
		return VelocityUtils.getRenderedTemplate(templatePath, parameters);
	}
	/**
	 * Matching is exact and case-sensitive. "black transparent" gives "rgb(0, 0, 0, 0.7)", a black
	 * overlay at 0.7 alpha, while "Black solid" gives null.
	 */
	private String getMainColor(String color) {
		
		if("white solid".equals(color))
			return "#fff";
		else if("white transparent".equals(color))
			return "rgb(255, 255, 255, 0.7)";
		else if("black solid".equals(color))
			return "#000";
		else if("black transparent".equals(color))
			return "rgb(0, 0, 0, 0.7)";
		else
			return null;
	}
	/**
	 * A non-blank image parameter wins over an attachment name. If both are blank, or only a name
	 * is given but there is no page, the result is null.
	 */
	private String getImageUrl(Map<String, String> parameters, AbstractPage page) {
		
		if(StringUtils.isNotBlank(parameters.get(IMAGE)))
			return parameters.get(IMAGE);
		else if(StringUtils.isNotBlank(parameters.get(NAME)) && page != null)
			return getAttachmentSource(page, parameters.get(NAME));
		else
			return null;
	}
	/**
	 * Returns the global base URL followed by the attachment's unversioned download path, or null
	 * when the page has no attachment with that name.
	 */
	private String getAttachmentSource(AbstractPage page, String attachmentName) {
		
		Attachment at = this.attachmentManager.getAttachment(page, attachmentName);
		
		if(at !=  null)		
			return this.settingsManager.getGlobalSettings().getBaseUrl() + at.getDownloadPathWithoutVersionOrApiRevision();
		else
			return null;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BodyType getBodyType() {
		// The macro declares no body.
		return BodyType.NONE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputType getOutputType() {
		// The background is rendered as block output.
		return OutputType.BLOCK;
	}
}
