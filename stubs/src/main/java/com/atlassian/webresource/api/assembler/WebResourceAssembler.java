/* Stand-in for part of Confluence's API (web resources), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.webresource.api.assembler;

public class WebResourceAssembler {
    private final RequiredResources resources;

    WebResourceAssembler(RequiredResources resources) {
        this.resources = resources;
    }

    public RequiredResources resources() {
        return resources;
    }
}
