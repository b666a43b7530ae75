/*
 * Names the single subscription, by channel and connection id, that a leave or heartbeat updates;
 * a null newUserId, as the two-argument constructor sets, means leaving.
 */
package com.torrovel.javartc;

class RtcPresenceChange {
    public final String channel;
    public final String connectionId;
    public final String newUserId;

    RtcPresenceChange(String channel, String connectionId) {
        this(channel, connectionId, null);
    }

    RtcPresenceChange(String channel, String connectionId, String newUserId) {
        this.channel = channel;
        this.connectionId = connectionId;
        this.newUserId = newUserId;
    }
}
