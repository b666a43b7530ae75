/*
 * Active Objects entity holding one named metadata value per row for an archive, with the value in
 * an unlimited-length column.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "infoByArchive", methodNames = {"getBasArchiveId"})
})
@Preload
public interface BarInfo extends Entity
{
    String getBasArchiveId();
    void setBasArchiveId(String archiveId);

    // The name column is not indexed, and nothing in the schema makes a name unique within one
    // archive.
    String getName();
    void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);
}
