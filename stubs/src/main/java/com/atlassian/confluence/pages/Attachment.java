/* Stand-in for part of Confluence's API (content), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Attachment extends ContentEntityObject {

    /** A few common kinds of file, told apart by media type or file extension. */
    public enum Type {
        PDF("PDF Document", "application/pdf", "pdf"),
        IMAGE("Image", "image/", "png jpg jpeg gif svg webp"),
        VIDEO("Video", "video/", "mp4 webm mov"),
        TEXT("Text File", "text/", "txt csv md"),
        ARCHIVE("Archive", "application/zip", "zip gz tar 7z");

        private final String description;
        private final String mediaType;
        private final List<String> extensions = new ArrayList<>();

        Type(String description, String mediaType, String extensions) {
            this.description = description;
            this.mediaType = mediaType;
            for (String extension : extensions.split(" ")) {
                this.extensions.add(extension);
            }
        }

        public String getDescription() {
            return description;
        }

        /** The first kind whose media type starts the given one or that lists the extension; else null. */
        public static Type getForMimeType(String mimeType, String extension) {
            for (Type type : values()) {
                if ((mimeType != null && mimeType.startsWith(type.mediaType))
                        || (extension != null && type.extensions.contains(extension.toLowerCase(Locale.ROOT)))) {
                    return type;
                }
            }
            return null;
        }
    }

    private final ContentEntityObject container;
    private final String mediaType;
    private final long fileSize;
    private final List<Label> labels = new ArrayList<>();

    /**
     * All fields are fixed here and each attachment has one version; Confluence fills attachments
     * through setters and keeps every version.
     */
    public Attachment(long id, ContentEntityObject container, String fileName, String mediaType, long fileSize,
                      ConfluenceUser creator, Date created, Date modified) {
        super(id, fileName, null, creator, created, modified);
        this.container = container;
        this.mediaType = mediaType;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return getTitle();
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getFileExtension() {
        int dot = getFileName().lastIndexOf('.');
        return dot < 0 ? "" : getFileName().substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns this object's own list, empty unless a caller adds to it; Confluence reads an
     * attachment's labels as saved through its label manager.
     */
    public List<Label> getLabels() {
        return labels;
    }

    public String getNiceType() {
        Type type = Type.getForMimeType(mediaType, getFileExtension());
        return type == null ? "File" : type.getDescription();
    }

    /** e.g. 512 B, 1.5 kB, 2.0 MB */
    public String getNiceFileSize() {
        if (fileSize < 1024) {
            return fileSize + " B";
        }
        if (fileSize < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f kB", fileSize / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", fileSize / (1024.0 * 1024.0));
    }

    /** /download/attachments/(page id)/(file name) */
    public String getDownloadPathWithoutVersionOrApiRevision() {
        try {
            return "/download/attachments/" + container.getId() + "/"
                    + URLEncoder.encode(getFileName(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getUrlPath() {
        return getDownloadPathWithoutVersionOrApiRevision();
    }

    @Override
    public String getType() {
        return "attachment";
    }
}
