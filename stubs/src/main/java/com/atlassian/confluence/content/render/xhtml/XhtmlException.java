/* Stand-in for part of Confluence's API (storage rendering), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
