/*
 * Holds a space's key, name, icon and link plus two flags, through plain getters and setters;
 * nothing is validated or derived, and isFavedByUser and isAnonymous follow the bean naming for
 * boolean getters.
 */
package com.renlara.confluence.app.awesomemacros.component.vo;

/**
 * A space as the space list shows it, and the JSON body of a favourite request; built empty and filled by setters.
 */
public class SpaceVO {
    private String key;
    private String name;
    private String iconUrl;
    private String spaceUrl;
    /**
     * These are primitive booleans, so unlike the string fields, which start null, they read false
     * until set; a favourite request body that carries only a key leaves both false.
     */
    private boolean favedByUser;
    private boolean anonymous;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getSpaceUrl() {
        return spaceUrl;
    }

    public void setSpaceUrl(String spaceUrl) {
        this.spaceUrl = spaceUrl;
    }

    public boolean isFavedByUser() {
        return favedByUser;
    }

    public void setFavedByUser(boolean favedByUser) {
        this.favedByUser = favedByUser;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}
