/* Stand-in for part of Confluence's API (macros), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
