/*
 * Renders a panel around the macro's rich-text body. After the licence check, execute puts the
 * body and, when available, the macro's unique id into the parameter map it receives, then renders
 * the panel template with it. The styling resource is required on every licensed render.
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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class that is used to display the panel component
 * 
 *
 */
@Scanned
public class Panel extends DazzleMacro {

	/** The log. */
	private final Logger log = Logger.getLogger(Panel.class);	

	/**
	 * Used only to require the styling resource during execute.
	 */
	@ComponentImport
	private final PageBuilderService pageBuilderService;

	/**
	 * Instantiates a new Panel.
	 *
	 * @param pageBuilderService the page builder service
	 */
	@Autowired
	public Panel(PageBuilderService pageBuilderService, @ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
		super(dazzleLicenseService);
		this.pageBuilderService = pageBuilderService;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@RequiresFormat({Format.View})
	public String execute(Map<String, String> parameters, String body, ConversionContext context)
			throws MacroExecutionException {
		
		// The licence notice is returned before the map is modified or resources are required.
		if (!dazzleLicenseService.isAddonLicensed()) {
	    	return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
	    }
		
		// The caller's map is modified in place and is used directly as the template context.
		parameters.put("body", body);

		pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

		// The definition comes from the context property "macroDefinition" and is used without a
		// null check.
		final MacroDefinition macroDefinition = (MacroDefinition) context.getProperty("macroDefinition");
		
		// Get the unique id of the macro
		if (macroDefinition.getMacroId().isDefined()) {

			// "macroId" is set only when an id exists, so the template must allow it to be
			// missing.
			parameters.put("macroId", macroDefinition.getMacroId().get().getId());
		}		

		String templatePath = "templates/panel.vm";
		return VelocityUtils.getRenderedTemplate(templatePath, parameters);
	
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BodyType getBodyType() {
		// The body is rich text, which execute passes to the template under "body".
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
