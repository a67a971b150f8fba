/* Stand-in for part of Confluence's API (web resources), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.webresource.api.assembler;

import java.util.List;

public class RequiredResources {
    private final List<String> keys;

    RequiredResources(List<String> keys) {
        this.keys = keys;
    }

    public RequiredResources requireWebResource(String key) {
        if (!keys.contains(key)) {
            keys.add(key);
        }
        return this;
    }
}
