/*
 * Renders a toast macro in view format. When the add-on is licensed it adds the rich-text body to
 * the parameters map, requires the bulma web resource and renders the toast template from that
 * map; otherwise it renders the unlicensed notice. Unlike the sibling macros, it reads no macro
 * definition or id.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class Toast extends DazzleMacro {

	private final Logger log = Logger.getLogger(Toast.class);

	@ComponentImport
	private final PageBuilderService pageBuilderService;

	/**
	 * The license service is handed to DazzleMacro, which supplies dazzleLicenseService to
	 * execute.
	 */
	@Autowired
	public Toast(PageBuilderService pageBuilderService,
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
			// Without a license only the notice template is rendered and the body is not added.
			return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
		}

		// The parameters map is changed in place and is itself the template context.
		parameters.put("body", body);
		this.pageBuilderService.assembler().resources()
				.requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

		String templatePath = "templates/toast.vm";
		return VelocityUtils.getRenderedTemplate(templatePath, parameters);
	}

	@Override
	public BodyType getBodyType() {
		// The rich-text body reaches the template as "body".
		return BodyType.RICH_TEXT;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
