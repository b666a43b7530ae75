/*
 * Declares an Active Objects entity recording one user's presence in a channel, with display name,
 * avatar URL and a timestamp; the library builds its table from these getter and setter pairs.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

/**
 * Indexes serve lookups by channel alone, and by channel plus username.
 */
@Indexes({
        @Index(name = "presenceByChannel", methodNames = {"getChannel"}),
        @Index(name = "presenceByChannelAndUser", methodNames = {"getChannel", "getUsername"})
})
@Preload
public interface BasPresence extends Entity {
    String getUsername();

    void setUsername(String userName);

    String getDisplayName();

    void setDisplayName(String displayName);

    String getChannel();

    void setChannel(String channel);

    long getPresenceTimestamp();

    void setPresenceTimestamp(long presenceTimestamp);

    // Unlimited length lets the avatar URL exceed the default string column size.
    @StringLength(StringLength.UNLIMITED)
    String getAvatarUrl();

    void setAvatarUrl(String userPhotoUrl);
}
