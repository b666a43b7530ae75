/*
 * Active Objects entity for one thumbnail of an archive, keyed by archive id and thumbnail id,
 * with its attributes as unlimited-length text.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "thumbnailByArchive", methodNames = {"getBasArchiveId"}),
    @Index(name = "thumbnailById", methodNames = {"getBasArchiveId", "getThumbnailId"})
})
@Preload
public interface BarThumbnail extends Entity
{
    String getBasArchiveId();
    void setBasArchiveId(String archiveId);

    String getThumbnailId();
    void setThumbnailId(String thumbId);

    // Unlike BarResource, a thumbnail row has no branch id and no separate data column.
    @StringLength(StringLength.UNLIMITED)
    String getAttributes();
    
    @StringLength(StringLength.UNLIMITED)
    void setAttributes(String attributes);
}
