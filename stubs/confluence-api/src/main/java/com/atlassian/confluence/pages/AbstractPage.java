// Stand-in for the host's AbstractPage: a page or draft with a space key, a storage-format body and a version comment.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

public class AbstractPage extends ContentEntityObject {
    private String spaceKey;
    private String body;
    private String versionComment;
    StubPageManager pageManager;

    protected AbstractPage(long id, String spaceKey, String title, String body) {
        setId(id);
        setTitle(title);
        this.spaceKey = spaceKey;
        this.body = body;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getBodyAsString() {
        return body;
    }

    public void setBodyAsString(String body) {
        this.body = body;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    /** The stored attachments (latest versions) once the page is known to a StubPageManager with attachments. */
    @Override
    public List<Attachment> getAttachments() {
        if (pageManager != null && pageManager.attachmentManager != null) {
            return pageManager.attachmentManager.getLatestVersionsOfAttachments(this);
        }
        return super.getAttachments();
    }
}
