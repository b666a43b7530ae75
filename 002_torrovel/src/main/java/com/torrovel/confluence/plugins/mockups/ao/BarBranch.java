/*
 * Active Objects entity storing one branch of an archive as an archive id, a branch id and
 * free-form attribute text; @Preload loads all of these columns whenever a row is fetched.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    // Looks up a branch by archive and branch id together; the index is not declared unique, so
    // nothing in the schema stops two rows with the same pair.
    @Index(name = "branchByArchive", methodNames = {"getBasArchiveId"}),
    @Index(name = "branchById", methodNames = {"getBasArchiveId", "getBranchId"})
})
@Preload
public interface BarBranch extends Entity
{
    String getBasArchiveId();
    void setBasArchiveId(String archiveId);

    String getBranchId();
    void setBranchId(String branchId);

    @StringLength(StringLength.UNLIMITED)
    String getAttributes();
    
    @StringLength(StringLength.UNLIMITED)
    void setAttributes(String attributes);
}
