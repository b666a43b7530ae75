package com.torrovel.dispatcher;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Map key grouping entries by site, project and one more value (an email address for the
 * notification flusher, a page ID for the watcher lookup), returned by getKey().
 */
public class Key {
    private final String platformSiteID;
    private final String platformArchiveID;
    private final String key;

    public Key(String platformSiteID, String platformArchiveID, String key) {
        this.platformSiteID = platformSiteID;
        this.platformArchiveID = platformArchiveID;
        this.key = key;
    }

    public String getPlatformSiteID() {
        return platformSiteID;
    }

    public String getPlatformArchiveID() {
        return platformArchiveID;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).
                append(platformSiteID).
                append(platformArchiveID).
                append(key).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Key))
            return false;
        if (obj == this)
            return true;

        Key rhs = (Key) obj;
        return new EqualsBuilder().
                append(platformSiteID, rhs.platformSiteID).
                append(platformArchiveID, rhs.platformArchiveID).
                append(key, rhs.key).
                isEquals();
    }
}
