/* Stand-in for part of Confluence's API (the REST model), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.api.model;

public class Expansion {
}
