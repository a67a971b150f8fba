/* Stand-in for part of Confluence's API (the REST model), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.api.model.pagination;

public class SimplePageRequest {
    private final int start;
    private final int limit;

    public SimplePageRequest(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
