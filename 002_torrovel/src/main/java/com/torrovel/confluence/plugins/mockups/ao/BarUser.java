/*
 * Active Objects entity recording one user of an archive by archive id and user id, with the
 * user's attributes as unlimited-length text.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "userByArchive", methodNames = {"getBasArchiveId"}),
    @Index(name = "userById", methodNames = {"getBasArchiveId", "getUserId"})
})
@Preload
public interface BarUser extends Entity
{
    String getBasArchiveId();
    void setBasArchiveId(String archiveId);

    // Stored as plain text; BarComment refers to users through its own userId string, not through
    // a database reference to this row.
    String getUserId();
    void setUserId(String userId);

    @StringLength(StringLength.UNLIMITED)
    String getAttributes();

    @StringLength(StringLength.UNLIMITED)
    void setAttributes(String attributes);
}
