/*
 * Active Objects entity for one resource of an archive, carrying the id of the branch it belongs
 * to plus attribute text and data in unlimited-length columns.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "resourceByArchive", methodNames = {"getBasArchiveId"}),
    @Index(name = "resourceById", methodNames = {"getBasArchiveId", "getResourceId"})
})
@Preload
public interface BarResource extends Entity
{
    String getBasArchiveId();
    void setBasArchiveId(String archiveId);

    // The resourceById index covers archive and resource id but not branch id, so rows with the
    // same resource id under different branches share one index key.
    String getResourceId();
    void setResourceId(String resourceId);

    // Held as a plain string, and it is the value BasService.setResourceBranchID takes as its
    // current branchId and replaces with newBranchId.
    String getBranchId();
    void setBranchId(String branchId);
	
    @StringLength(StringLength.UNLIMITED)
    String getAttributes();
    
    @StringLength(StringLength.UNLIMITED)
    void setAttributes(String attributes);
    
    @StringLength(StringLength.UNLIMITED)
    String getData();

    @StringLength(StringLength.UNLIMITED)
    void setData(String data);
}
