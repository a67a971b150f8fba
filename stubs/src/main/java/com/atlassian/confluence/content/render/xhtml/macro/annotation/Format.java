/* Stand-in for part of Confluence's API (macro formats), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

public enum Format {
    View, Storage
}
