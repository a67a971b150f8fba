/* Stand-in for part of Confluence's API (the REST model), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public class PageResponse<T> {
    private final List<T> results;

    public PageResponse(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }
}
