/* Stand-in for part of Confluence's API (favourites), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.userstatus;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Each user's favourite spaces, held in memory. */
public class FavouriteManager {
    private final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();

    public void addSpaceToFavourites(ConfluenceUser user, Space space) {
        favourites.computeIfAbsent(user.getName(), k -> ConcurrentHashMap.newKeySet()).add(space.getKey());
    }

    public void removeSpaceFromFavourites(ConfluenceUser user, Space space) {
        favourites.getOrDefault(user.getName(), ConcurrentHashMap.newKeySet()).remove(space.getKey());
    }

    public boolean isUserFavourite(ConfluenceUser user, Space space) {
        return favourites.getOrDefault(user.getName(), ConcurrentHashMap.newKeySet()).contains(space.getKey());
    }
}
