// Stand-in for the host's ContentEntityObject: a piece of content with an id, a title and attachments.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;

import java.util.ArrayList;
import java.util.List;

public class ContentEntityObject implements Cloneable {
    private long id;
    private String title;
    private ContentEntityObject latest;
    private List<Attachment> attachments = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ContentId getContentId() {
        return new ContentId(id);
    }

    public String getIdAsString() {
        return Long.toString(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + id;
    }

    /** A clone (an earlier version) points at the object it was copied from; that one is the latest. */
    public boolean isLatestVersion() {
        return latest == null;
    }

    public ContentEntityObject getLatestVersion() {
        return latest == null ? this : latest;
    }

    public void addAttachment(Attachment attachment) {
        attachment.setContainer(this);
        attachments.removeIf(a -> a.getFileName() != null && a.getFileName().equals(attachment.getFileName()));
        attachments.add(attachment);
    }

    public List<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    @Override
    public Object clone() {
        try {
            ContentEntityObject copy = (ContentEntityObject) super.clone();
            // Every clone becomes an earlier version of this object here, unlike Confluence, where
            // cloning does not set the original version.
            copy.latest = getLatestVersion();
            copy.attachments = new ArrayList<>(attachments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
