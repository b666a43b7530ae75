/*
 * Active Objects entity for one comment in an archive, linked by string ids to a resource, a
 * branch and a user, with attribute text and comment body in unlimited-length columns. Lookups go
 * by archive, or by archive plus comment id, through the two declared indexes.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "commentByArchive", methodNames = {"getBasArchiveId"}),
    @Index(name = "commentById", methodNames = {"getBasArchiveId", "getCommentId"})
})
@Preload
public interface BarComment extends Entity
{
    String getBasArchiveId();
    void setBasArchiveId(String archiveId);

    String getCommentId();
    void setCommentId(String commentId);

    // Resource, branch and user ids are plain strings, not entity references, so the database
    // enforces no link to BarResource, BarBranch or BarUser rows.
    String getResourceId();
    void setResourceId(String resourceId);

    String getBranchId();
    void setBranchId(String branchId);

    String getUserId();
    void setUserId(String userId);

    @StringLength(StringLength.UNLIMITED)
    String getAttributes();

    @StringLength(StringLength.UNLIMITED)
    void setAttributes(String attributes);
    
    @StringLength(StringLength.UNLIMITED)
    String getData();

    @StringLength(StringLength.UNLIMITED)
    void setData(String data);
}
