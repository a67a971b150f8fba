/*
 * Renders a tab container by reworking its rich-text body. After the license check it parses the
 * body twice with Jsoup, once to collect elements with class "tab" and once to collect elements
 * with class "tab-content". The first tab gets the "is-active" class and the first content element
 * loses its style attribute. The outer HTML of both collections and the macro id are added to the
 * parameters map, which feeds the tabs-container template.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class TabsContainer extends DazzleMacro {

	private final Logger log = Logger.getLogger(TabsContainer.class);

	@ComponentImport
	private final PageBuilderService pageBuilderService;

	/**
	 * The license service is handed to DazzleMacro, which supplies dazzleLicenseService to
	 * execute.
	 */
	@Autowired
	public TabsContainer(PageBuilderService pageBuilderService,
			@ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
		super(dazzleLicenseService);
		this.pageBuilderService = pageBuilderService;
	}

	@Override
	@RequiresFormat(Format.View)
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {

		/* Comprobar licencia */
		if (!this.dazzleLicenseService.isAddonLicensed()) {
			// Without a license only the notice template is rendered and the body is never parsed.
			return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
		}

		MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
		this.pageBuilderService.assembler().resources()
				.requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

		// Every element carrying class "tab" is collected in document order; body content outside
		// such elements is not passed to the template.
		Elements tabElements = Jsoup.parse(body).getElementsByClass("tab");
		// first() returns null when no tab is found, so with no tabs nothing is marked active and
		// tabsAsHtml ends up empty.
		Optional.ofNullable(tabElements.first()).ifPresent(e -> e.addClass("is-active"));
		// A second, independent parse; only the selected collections are serialized, so the edits
		// on one tree never need to show in the other.
		Elements tabContentElements = Jsoup.parse(body).getElementsByClass("tab-content");
		// Only the first content panel has its inline style attribute removed; the other panels
		// keep theirs.
		Optional.ofNullable(tabContentElements.first()).ifPresent(e -> e.removeAttr("style"));
		parameters.put("macroId", macroDefinition.getMacroId().map(macroId -> macroId.getId()).getOrNull());
		// outerHtml on Elements joins the outer HTML of each matched element; for example, three
		// tabs give their three serialized elements in order.
		parameters.put("tabsAsHtml", tabElements.outerHtml());
		// The hyphenated key is what the tabs-container template is given for the content panels.
		parameters.put("tabs-contentAsHtml", tabContentElements.outerHtml());

		String templatePath = "templates/tabs-container.vm";
		return VelocityUtils.getRenderedTemplate(templatePath, parameters);
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.RICH_TEXT;
	}

	/**
	 * Block output, with the rebuilt tab markup replacing the body.
	 */
	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

}
