/*
 * Carries one attachment's display values from whatever builds the attachment table to whatever
 * renders it, through getters and setters only, with no checks, defaults or derived values. Size
 * and both timestamps are held as strings, so any formatting must happen before they are set, and
 * each setter simply overwrites its field.
 */
package com.renlara.confluence.app.awesomemacros.component.vo;

import java.util.List;

/**
 * One row of the attachment table; every property stays null until set.
 */
public class AttachmentVO {
    private String name;
    private String attachmentUrl;
    /**
     * type, typeIcon and typeName are three separate strings, and none is derived from another
     * here, so a builder must set each one it needs.
     */
    private String type;
    private String typeIcon;
    private String typeName;
    private String size;
    private String created;
    private String updated;
    private String userName;
    private String userDisplayName;
    /**
     * Stored and returned as the very list passed to setLabels, not a copy, so a caller that
     * changes that list afterwards changes this row too; it may also be null.
     */
    private List<String> labels;
    private String page;
    /**
     * Set independently of page, so nothing here ensures that the two describe the same page.
     */
    private String pageUrl;
    private String containerType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public void setTypeIcon(String typeIcon) {
        this.typeIcon = typeIcon;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }
}
