/* Stand-in for part of Confluence's API (spaces), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.user.ConfluenceUser;

public class SpacesQuery {
    private final SpaceStatus spaceStatus;
    private final ConfluenceUser user;

    private SpacesQuery(SpaceStatus spaceStatus, ConfluenceUser user) {
        this.spaceStatus = spaceStatus;
        this.user = user;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    public SpaceStatus getSpaceStatus() {
        return spaceStatus;
    }

    /** The user the query is scoped to, or null. */
    public ConfluenceUser getUser() {
        return user;
    }

    public static class Builder {
        private SpaceStatus spaceStatus;
        private ConfluenceUser user;

        public Builder withSpaceStatus(SpaceStatus spaceStatus) {
            this.spaceStatus = spaceStatus;
            return this;
        }

        public Builder forUser(ConfluenceUser user) {
            this.user = user;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(spaceStatus, user);
        }
    }
}
