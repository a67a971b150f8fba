/* Stand-in for part of Confluence's API (content managers), written for this project's build and host stand-in; not Atlassian's code. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/** Attachments held in memory, one version each. */
public class AttachmentManager {
    private final Map<Long, Attachment> attachments = new ConcurrentSkipListMap<>();

    public void add(Attachment attachment) {
        attachments.put(attachment.getId(), attachment);
    }

    public Attachment getAttachment(long id) {
        return attachments.get(id);
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return getLatestVersionsOfAttachments(content).stream().filter(a -> a.getFileName().equals(fileName))
                .findFirst().orElse(null);
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return attachments.values().stream().filter(a -> a.getContainer().getId() == content.getId())
                .collect(Collectors.toList());
    }
}
