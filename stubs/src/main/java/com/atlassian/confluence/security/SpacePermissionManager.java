/* Stand-in for part of Confluence's API (permissions), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Who may view each space: named viewers (every logged-in user when none are named), and anonymous viewers or not. */
public class SpacePermissionManager {
    private final Map<String, Set<String>> viewers = new ConcurrentHashMap<>();
    private final Set<String> anonymousSpaces = ConcurrentHashMap.newKeySet();

    /** A null viewer set lets every logged-in user view the space. */
    public void setViewPermissions(String spaceKey, Set<String> viewerNames, boolean anonymous) {
        if (viewerNames != null) {
            viewers.put(spaceKey, viewerNames);
        }
        if (anonymous) {
            anonymousSpaces.add(spaceKey);
        }
    }

    /** Answers VIEWSPACE only; any other permission is refused. */
    public boolean hasPermission(String permission, Space space, ConfluenceUser user) {
        if (!"VIEWSPACE".equals(permission) || space == null) {
            return false;
        }
        if (user == null) {
            return anonymousSpaces.contains(space.getKey());
        }
        Set<String> names = viewers.get(space.getKey());
        return names == null || names.contains(user.getName());
    }
}
