// Stand-in for the host's content id type: a numeric content id.
package com.atlassian.confluence.core;

public final class ContentId {
    private final long id;

    public ContentId(long id) {
        this.id = id;
    }

    public long asLong() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && ((ContentId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
