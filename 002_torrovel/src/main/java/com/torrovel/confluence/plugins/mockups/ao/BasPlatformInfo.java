/*
 * Active Objects entity tying an internal archive id to an archive on the hosting platform. It
 * holds the platform site id, platform archive id and name, a block of platform info text, and a
 * long timestamp.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    // Both indexes lead with the internal archive id; the platform site id is in no index, so a
    // lookup by site id gets no index support.
    @Index(name = "platformInfoByArchive", methodNames = {"getBasArchiveId"}),
    @Index(name = "platformInfoById", methodNames = {"getBasArchiveId", "getPlatformArchiveId"})
})
@Preload
public interface BasPlatformInfo extends Entity
{
    String getBasArchiveId();
    void setBasArchiveId(String archiveId);

    String getPlatformSiteId();
    void setPlatformSiteId(String siteId);

    // Distinct from the internal basArchiveId; BasService.findPlatformInfo has one overload taking
    // the platform ids and another taking the internal id.
    String getPlatformArchiveId();
    void setPlatformArchiveId(String archiveId);

    String getPlatformArchiveName();
    void setPlatformArchiveName(String name);

    @StringLength(StringLength.UNLIMITED)
    String getPlatformInfo();
    void setPlatformInfo(String info);

    long getPlatformInfoTimestamp();
    void setPlatformInfoTimestamp(long timestamp);
}
