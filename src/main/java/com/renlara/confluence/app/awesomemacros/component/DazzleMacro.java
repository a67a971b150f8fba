/*
 * Base class for the macros here: it holds the license service that each subclass checks first in
 * execute, and the template path rendered when the check fails.
 */
package com.renlara.confluence.app.awesomemacros.component;

import com.atlassian.confluence.macro.Macro;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;

public abstract class DazzleMacro implements Macro{

    protected static final String NO_LICENSE_TEMPLATE = "templates/dazzle-no-licensed.vm";
    protected final DazzleLicenseService dazzleLicenseService;

    public DazzleMacro(DazzleLicenseService dazzleLicenseService) {
        this.dazzleLicenseService = dazzleLicenseService;
    }

}
