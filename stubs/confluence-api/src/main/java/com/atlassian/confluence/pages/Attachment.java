// Stand-in for the host's Attachment: one version of a file attached to a page (container).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class Attachment extends ContentEntityObject {
    private String fileName;
    private String mediaType;
    private long fileSize;
    private int version;
    private Date creationDate;
    private Date lastModificationDate;
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private ContentEntityObject container;

    public Attachment() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getTitle() {
        return fileName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getVersion() {
        return version;
    }

    /**
     * This setter and those for the two dates are package-private in this stub, while Confluence's
     * are public, so only classes in this package can set them.
     */
    void setVersion(int version) {
        this.version = version;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    /** Context-relative: /download/attachments/<pageId>/<encoded name>?version=<v>&modificationDate=<millis>&api=v2 */
    public String getDownloadPath() {
        long modified = lastModificationDate == null ? 0 : lastModificationDate.getTime();
        return "/download/attachments/" + container.getId() + "/" + encode(fileName)
                + "?version=" + version + "&modificationDate=" + modified + "&api=v2";
    }

    /** Like JavaScript's encodeURIComponent. */
    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
                .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }
}
