// Stand-in for the host's AttachmentManager: versioned files attached to content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

public interface AttachmentManager {
    Attachment getAttachment(ContentEntityObject content, String fileName);

    Attachment getAttachment(ContentEntityObject content, String fileName, int version);

    Attachment getAttachment(long id);

    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);

    Optional<Attachment> findAttachmentForDownloadPath(String urlOrPath);

    InputStream getAttachmentData(Attachment attachment);

    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    void removeAttachmentFromServer(Attachment attachment);
}
