/* Stand-in for part of Confluence's API (spaces), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.security.SpacePermissionManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/** Spaces held in memory, in the order of their keys. */
public class SpaceManager {
    public static final String DEFAULT_LOGO_PATH = "/images/logo/default-space-logo.svg";

    private final Map<String, Space> spaces = new ConcurrentSkipListMap<>();
    private final SpacePermissionManager spacePermissionManager;

    public SpaceManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public void add(Space space) {
        spaces.put(space.getKey(), space);
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    /** A query built forUser lists only the spaces that user may view. */
    public List<Space> getAllSpaces(SpacesQuery query) {
        return spaces.values().stream()
                .filter(s -> query.getSpaceStatus() == null || query.getSpaceStatus() == s.getSpaceStatus())
                .filter(s -> query.getUser() == null
                        || spacePermissionManager.hasPermission("VIEWSPACE", s, query.getUser()))
                .collect(Collectors.toList());
    }

    public SpaceLogo getLogoForSpace(String spaceKey) {
        return new SpaceLogo(DEFAULT_LOGO_PATH);
    }
}
