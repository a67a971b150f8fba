/*
 * Renders a block macro that lists the spaces the viewer can see as cards spread over a chosen
 * number of columns, with a favourite flag for logged-in users. execute checks the license first
 * and then loads the web resource. It then builds the list through getSpaces, which runs either a
 * user-scoped or an anonymous query and turns each matching space into a SpaceVO through
 * createSpaceVO. The list is split round-robin into columns and passed to a Velocity template,
 * together with a column CSS class, the base URL, a background style and the raw macro parameters.
 */
package com.renlara.confluence.app.awesomemacros.content;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.userstatus.FavouriteManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.renlara.confluence.app.awesomemacros.component.DazzleMacro;
import com.renlara.confluence.app.awesomemacros.component.vo.SpaceVO;
import com.renlara.confluence.app.awesomemacros.license.DazzleLicenseService;
import com.renlara.confluence.app.utils.StyleBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class SpaceList extends DazzleMacro {

    private static final int MAX_LENGTH = 42;
    private final Logger log = Logger.getLogger(SpaceList.class);

    private static final String STYLE = "style";

    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ConfluenceImport
    private PageManager pageManager;
    @ConfluenceImport
    private AttachmentManager attachmentManager;
    @ConfluenceImport
    private SettingsManager settingsManager;
    @ConfluenceImport
    private SpaceManager spaceManager;
    @ConfluenceImport
    private SpacePermissionManager spacePermissionManager;
    @ConfluenceImport
    private FavouriteManager favouriteManager;

    @Autowired
    public SpaceList(DazzleLicenseService dazzleLicenseService, PageBuilderService pageBuilderService,
                      PageManager pageManager, AttachmentManager attachmentManager,
                      SettingsManager settingsManager, SpaceManager spaceManager, FavouriteManager favouriteManager,
                      SpacePermissionManager spacePermissionManager) {
        super(dazzleLicenseService);
        this.pageBuilderService = pageBuilderService;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.settingsManager = settingsManager;
        this.spaceManager = spaceManager;
        this.favouriteManager = favouriteManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    @RequiresFormat({Format.View})
    public String execute(final Map<String, String> parameters, String body, final ConversionContext conversionContext) throws MacroExecutionException {

        // Without a valid license the macro renders only the no-license template, fed with the raw
        // parameters, and looks up no spaces.
        if (!dazzleLicenseService.isAddonLicensed()) {
            return VelocityUtils.getRenderedTemplate("templates/dazzle-no-licensed.vm", parameters);
        }

        // Requests the plugin's bulma web resource so that it is loaded on the page showing this
        // macro.
        pageBuilderService.assembler().resources().requireWebResource("com.renlara.confluence.app.awesome-macros:bulma");

        final Map<String, Object> contextParams = new HashMap<>();

        final List<SpaceVO> spaces = getSpaces();

        // numCols defaults to 2, and a non-integer value makes Integer.valueOf throw
        // NumberFormatException. A value of 0 or a negative number yields an empty column list.
        // The same text is compared as a string in getColumnClass, so any value other than "1" or
        // "2", such as "4", gets is-one-third.
        contextParams.put("columns", getSpacesInColumns(spaces, Integer.valueOf(parameters.getOrDefault("numCols", "2"))));
        contextParams.put("columnClass", getColumnClass(parameters.getOrDefault("numCols", "2")));
        contextParams.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());
        // An unknown or missing backgroundColor makes getMainColor return null, and that null is
        // what StyleBuilder receives for background-color.
        contextParams.put(STYLE, new StyleBuilder().addStyle("background-color", getMainColor(parameters.get("backgroundColor"))).build());

        // Copied last, so a macro parameter named columns, columnClass, baseUrl or style
        // overwrites the computed value in the template context.
        contextParams.putAll(parameters);

        String templatePath = "templates/space-list.vm";

        return VelocityUtils.getRenderedTemplate(templatePath, contextParams);

    }

    /**
     * Only the exact strings "1" (is-full) and "2" (is-half) are special; everything else falls
     * through to is-one-third.
     */
    private String getColumnClass(String column) {
        if ("1".equals(column)) {
            return "is-full";
        } else if ("2".equals(column)) {
            return "is-half";
        }
        return "is-one-third";
    }

    /**
     * Builds one list per column index through getSpacesCol, so spaces keep their query order
     * inside each column.
     */
    private List<List<SpaceVO>> getSpacesInColumns(List<SpaceVO> spaces, int numColumns) {

        List<List<SpaceVO>> columns = new ArrayList<>();
        for (int i = 0; i < numColumns; i++) {
            columns.add(getSpacesCol(spaces, i, numColumns));
        }
        return columns;
    }

    /**
     * Round-robin split in which space i goes to column i % numCols. With 5 spaces and 2 columns,
     * column 0 gets spaces 0, 2 and 4, and column 1 gets spaces 1 and 3. Each call scans the whole
     * list.
     */
    private List<SpaceVO> getSpacesCol(List<SpaceVO> spaces, int col, int numCols) {
        List<SpaceVO> spacesCol = new ArrayList<>();
        for (int i = 0; i < spaces.size(); i++) {
            if (i % numCols == col) {
                spacesCol.add(spaces.get(i));
            }
        }
        return spacesCol;
    }

    /**
     * Matches exact lowercase names only, so "Gray" or any other value returns null.
     */
    private String getMainColor(String color) {
        if ("white".equals(color)) {
            return ("#fff");
        } else if ("gray".equals(color)) {
            return "#f5f5f5";
        } else if ("dark gray".equals(color)) {
            return "#dbdbdb";
        }
        return null;
    }

    /**
     * Queries only spaces with CURRENT status. A logged-in user gets a query scoped with forUser.
     * Without one, the query is unscoped and getAnonymousSpaces checks view permission on each
     * space instead.
     */
    private List<SpaceVO> getSpaces() {
        List<SpaceVO> spaces = new ArrayList<>();

        final SpacesQuery.Builder queryBuilder = SpacesQuery.newQuery()
                .withSpaceStatus(SpaceStatus.CURRENT);

        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (user != null) {
            final SpacesQuery query = queryBuilder.forUser(user).build();
            getSpacesForUser(spaces, user, query);
        } else {
            final SpacesQuery query = queryBuilder.build();
            getAnonymousSpaces(spaces, query);
        }
        return spaces;
    }

    private void getAnonymousSpaces(List<SpaceVO> spaces, SpacesQuery query) {
        for (Space space : spaceManager.getAllSpaces(query)) {
            // Uses the same indexable, non-personal, global filter as getSpacesForUser. Each
            // surviving space must also have VIEWSPACE with a null user, and it is marked
            // anonymous with faved false.
            if (space.isIndexable() && !space.isPersonal() && space.isGlobal()) {
                //Check view permissions
                if (spacePermissionManager.hasPermission("VIEWSPACE", space, null)) {
                    SpaceVO vo = createSpaceVO(space, false);
                    vo.setAnonymous(true);
                    spaces.add(vo);
                }
            }
        }
    }

    /**
     * The title is shortened by getMaxTitle and the icon is the space logo's download path.
     * spaceUrl is the global base URL followed by the space's URL path.
     */
    private SpaceVO createSpaceVO(Space space, boolean faved) {
        SpaceVO vo = new SpaceVO();
        vo.setName(getMaxTitle(space.getDisplayTitle()));
        vo.setKey(space.getKey());
        vo.setIconUrl(spaceManager.getLogoForSpace(space.getKey()).getDownloadPath());
        vo.setFavedByUser(faved);
        vo.setSpaceUrl(settingsManager.getGlobalSettings().getBaseUrl() + space.getUrlPath());
        return vo;
    }

    private void getSpacesForUser(List<SpaceVO> spaces, ConfluenceUser user, SpacesQuery query) {
        // Makes no separate VIEWSPACE check here and relies on the user-scoped query. The
        // favourite flag costs one FavouriteManager call per listed space.
        for (Space space : spaceManager.getAllSpaces(query)) {
            if (space.isIndexable() && !space.isPersonal() && space.isGlobal()) {
                SpaceVO vo = createSpaceVO(space, favouriteManager.isUserFavourite(user, space));
                spaces.add(vo);
            }
        }
    }

    /**
     * Keeps at most MAX_LENGTH (42) characters and adds "...". A 50-character title becomes 42
     * characters plus "...", 45 in all; a 42-character title is left unchanged.
     */
    private String getMaxTitle(String title) {
        if (title.length() > MAX_LENGTH) {
            return title.substring(0, MAX_LENGTH) + "...";
        }
        return title;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
