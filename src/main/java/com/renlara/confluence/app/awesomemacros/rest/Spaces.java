/*
 * REST resource under /space that adds or removes a space from the current user's favourites. Both
 * endpoints look up the space by key and require a logged-in user with VIEWSPACE on that space
 * before calling FavouriteManager. They differ only in where the key comes from and whether the
 * space is added or removed.
 */
package com.renlara.confluence.app.awesomemacros.rest;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.userstatus.FavouriteManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.renlara.confluence.app.awesomemacros.component.vo.SpaceVO;
import com.google.gson.Gson;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/space")
@Scanned
public class Spaces {
    private static final Logger log = LoggerFactory.getLogger(Spaces.class);

    @ConfluenceImport
    private SpacePermissionManager spacePermissionManager;
    @ConfluenceImport
    private FavouriteManager favouriteManager;
    @ConfluenceImport
    private SpaceManager spaceManager;

    @Autowired
    public Spaces(SpacePermissionManager spacePermissionManager, FavouriteManager favouriteManager,
                  SpaceManager spaceManager) {
        this.spacePermissionManager = spacePermissionManager;
        this.favouriteManager = favouriteManager;
        this.spaceManager = spaceManager;
    }

   @POST
   @Path("/favourite")
   @Produces({MediaType.APPLICATION_JSON})
   @Consumes({MediaType.APPLICATION_JSON})
   public Response makeFavourite(SpaceVO spaceVo) {
        // The key is read from the JSON body mapped to SpaceVO, and no other field of it is used.
        try {
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            final Space space = spaceManager.getSpace(spaceVo.getKey());

            // A missing space, an anonymous caller and a missing VIEWSPACE permission all give the
            // same 304 Not Modified, so a client cannot tell them apart.
            if (space != null && user != null && spacePermissionManager.hasPermission("VIEWSPACE", space, user)) {
                favouriteManager.addSpaceToFavourites(user, space);
                return Response.ok().build();
            }
            log.warn("Cannot make space favourite: Permissions or space doesn't exist");
            return Response.notModified().build();
        } catch (Exception e) {
            log.error("Cannot make space favourite", e);
            return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
        }
   }

   @DELETE
   @Path("/favourite")
   @Produces({MediaType.APPLICATION_JSON})
   @Consumes({MediaType.APPLICATION_JSON})
   public Response deleteFavourite(@QueryParam("key") String spaceKey) {
       // Runs the same checks as makeFavourite, but the key comes from the "key" query parameter
       // and any request body is ignored.
       try {
           final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
           final Space space = spaceManager.getSpace(spaceKey);

           if (space != null && user != null && spacePermissionManager.hasPermission("VIEWSPACE", space, user)) {
               favouriteManager.removeSpaceFromFavourites(user, space);
               return Response.ok().build();
           }
           log.warn("Cannot remove space favourite: Permissions or space doesn't exist");
           return Response.notModified().build();
       } catch (Exception e) {
           log.error("Cannot remove space favourite", e);
           return Response.serverError().entity(new Gson().toJson(e.getMessage())).build();
       }
   }
}
