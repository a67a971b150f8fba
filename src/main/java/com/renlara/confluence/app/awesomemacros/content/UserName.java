/*
 * Inline macro that, after the same license check as SpaceList, prints the logged-in user's
 * username HTML-encoded, or for anonymous viewers the macro's "anonymous" parameter text.
 */
package com.renlara.confluence.app.awesomemacros.content;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.renlara.confluence.app.awesomemacros.component.DazzleMacro;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

import java.util.Map;

@Scanned
public class UserName extends DazzleMacro {
   public UserName(@ConfluenceComponent DazzleLicenseService dazzleLicenseService) {
        super(dazzleLicenseService);
    }

    @Override
    public String execute(final Map<String, String> parameters, final String body,
                          final ConversionContext context) throws MacroExecutionException {
        // Unlicensed installs get the no-license template instead of a name.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        // A null username means no authenticated user. The anonymous text is HTML-encoded as well
        // because it comes from the macro's parameters. When that parameter is absent, the method
        // returns null.
        if (AuthenticatedUserThreadLocal.getUsername() != null) {
            return HtmlUtil.htmlEncode(AuthenticatedUserThreadLocal.getUsername());
        } else {
            String anonymous = parameters.get("anonymous");
            return anonymous != null ? HtmlUtil.htmlEncode(anonymous) : null;
        }
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }
}
