/* Stand-in for part of Confluence's API (macro definitions), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import io.atlassian.fugue.Option;

public class MacroDefinition {
    private final Option<MacroId> macroId;

    /** A null or empty id leaves the macro id undefined, as for a macro stored without ac:macro-id. */
    public MacroDefinition(String macroId) {
        this.macroId = macroId == null || macroId.isEmpty() ? Option.none() : Option.some(new MacroId(macroId));
    }

    public Option<MacroId> getMacroId() {
        return macroId;
    }
}
