/*
 * Active Objects entity queuing one user event as unlimited-length text, tagged with a platform
 * kind string and a long timestamp.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

/**
 * Indexed by platform kind, the key that BasService.getUserEvents and deleteUserEvents take.
 */
@Indexes({
    @Index(name = "userEventByKind", methodNames = {"getPlatformKind"})
})
@Preload
public interface UserEvent extends Entity
{
    @StringLength(StringLength.UNLIMITED)
    String getEvent();

    @StringLength(StringLength.UNLIMITED)
    void setEvent(String event);

    String getPlatformKind();

    void setPlatformKind(String platformKind);

    long getUserTimestamp();
    void setUserTimestamp(long timestamp);
}
