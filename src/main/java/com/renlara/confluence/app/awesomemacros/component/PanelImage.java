/*
 * Renders a panel with an image and an optional navigation target. execute checks the licence,
 * adds the body and macro id, then resolves the image the same way as the background macro: a
 * direct URL first, else an attachment on the current page. It then builds a LinkItemVO from the
 * "link" and "pageLink" parameters through getUrl and getLink. The page URL on that value comes
 * from getContent, which looks for a page with the given title and otherwise a blog post. All
 * results are written into the parameter map before the panel-image template renders.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.vo.LinkItemVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.BaseURLUpdater;
import com.renlara.confluence.app.utils.MacroHelper;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class that is used to display the panel image component
 * 
 *
 */
@Scanned
public class PanelImage extends DazzleMacro {

	/**
	 * Parameter key under which the resolved navigation URL is stored for the template.
	 */
	private static final String NAVIGATION = "navigation";

	/** The log. */
	private final Logger log = Logger.getLogger(PanelImage.class);	
	
	/**
	 * Parameter key for an attachment name on the current page.
	 */
	private static final String NAME = "name";
	
	/**
	 * Parameter key for a direct image URL; the resolved URL is written back under it.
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

	@ConfluenceImport
	private SpaceManager spaceManager;

	/**
	 * Instantiates a new PanelImage.
	 *
	 * @param pageBuilderService the page builder service
	 * @param pageManager the page manager
	 * @param attachmentManager the attachment manager
	 * @param settingsManager the settings manager
	 */
	@Autowired
	public PanelImage(PageBuilderService pageBuilderService, PageManager pageManager, AttachmentManager attachmentManager, 
						SettingsManager settingsManager, @ConfluenceComponent DazzleLicenseService dazzleLicenseService,
						SpaceManager spaceManager) {
		super(dazzleLicenseService);
		this.pageBuilderService = pageBuilderService;
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.settingsManager = settingsManager;
		this.spaceManager = spaceManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@RequiresFormat({Format.View})
	public String execute(Map<String, String> parameters, String body, ConversionContext context)
			throws MacroExecutionException {
		
		// Unlicensed renders stop here with the notice and the untouched parameters.
		if (!dazzleLicenseService.isAddonLicensed()) {
	    	return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
	    }
		
		parameters.put("body", body);

		pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");
		
		// Read from the context property "macroDefinition" without a null check.
		final MacroDefinition macroDefinition = (MacroDefinition) context.getProperty("macroDefinition");
		
		// Get the unique id of the macro
		if (macroDefinition.getMacroId().isDefined()) {

			// Set only when the macro has an id.
			parameters.put("macroId", macroDefinition.getMacroId().get().getId());
		}		
		
		// The page is taken from the rendering context; null limits the image to a direct URL.
		String src = getImageUrl(parameters, MacroHelper.getPageFromContext(pageManager, context));
		
		parameters.put("image", src);

		// The value placed here is whatever LinkItemVO chooses between the external link and the
		// resolved page URL.
		parameters.put(NAVIGATION, getUrl(parameters, context));

		String templatePath = "templates/panel-image.vm";
		return VelocityUtils.getRenderedTemplate(templatePath, parameters);
	
	}
	/**
	 * A non-blank image wins. Otherwise an attachment name needs a page, and in any other case the
	 * result is null.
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
	 * Base URL plus the unversioned download path, or null when no attachment has that name.
	 */
	private String getAttachmentSource(AbstractPage page, String attachmentName) {
		
		Attachment at = this.attachmentManager.getAttachment(page, attachmentName);
		
		if(at !=  null)		
			return this.settingsManager.getGlobalSettings().getBaseUrl() + at.getDownloadPathWithoutVersionOrApiRevision();
		else
			return null;
	}

	/**
	 * The space key of the current page context is passed as the fallback space for pageLink.
	 */
	private String getUrl(Map<String, String> parameters, ConversionContext context) {
		final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();		

		LinkItemVO linkItem = getLink(parameters.get("link"), parameters.get("pageLink"), context.getPageContext().getSpaceKey(), baseUrl);

		return linkItem.getUrlPrecedencePage();
	}

	/**
	 * Fills a LinkItemVO. The external link is passed through BaseURLUpdater, and the space and
	 * title are split out of the page parameter. When the parameter yields no space, the current
	 * space is used, and the page URL is looked up from that space and title.
	 */
	private LinkItemVO getLink(String url, String page, String space, String baseUrl) {
		
		LinkItemVO vo = new LinkItemVO();
		vo.setFullPage(page);
		vo.setLink(BaseURLUpdater.getUrl(url, settingsManager));
		vo.setPageTitle(MacroHelper.getPageFromParams(page));
		vo.setSpace(StringUtils.defaultString(MacroHelper.getSpaceFromParams(page), space));
		vo.setConfluenceBaseUrl(baseUrl);	
		vo.setPageUrl(getPageUrl(vo.getSpace(), vo.getPageTitle()));
		
		return vo;
	}
	/**
	 * Returns null when either argument is null. Otherwise it returns the page with that title in
	 * the space, or else the first blog post in the space whose title equals it exactly.
	 */
	private AbstractPage getContent(String space, String page) {
				
		if(page != null && space != null) {
			
			AbstractPage foundPage = pageManager.getPage(space, page);

			// Fall back to a blog post with the same title in the space
			if (foundPage == null) {
				Space sp = spaceManager.getSpace(space);
				// This scans the space's blog posts in order and keeps the first exact title
				// match.
				Optional<BlogPost> blogpost = pageManager.getBlogPosts(sp, true).stream().filter(x -> page.equals(x.getTitle())).findFirst();
				if (blogpost.isPresent()) {
					foundPage = blogpost.get();
				}
			}
				
			return foundPage;
		}
		else 
			return null;
	}

	private String getPageUrl(String space, String page) {

		// Any exception from the lookup is logged and turns into null, so a bad link never breaks
		// the render.
		try {
			AbstractPage abstractPage = getContent(space, page);

			if (abstractPage == null) {
				
				return null;
			}

			// Returns the content's URL path as given by Confluence; the base URL is kept
			// separately on the LinkItemVO.
			return abstractPage.getUrlPath();
		} catch (Exception e) {
			log.error("Error obtaining page url", e);
		}

		return null;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BodyType getBodyType() {
		// The body is rich text and reaches the template as "body".
		return BodyType.RICH_TEXT;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputType getOutputType() {
		// The panel renders as a block.
		return OutputType.BLOCK;
	}
}
