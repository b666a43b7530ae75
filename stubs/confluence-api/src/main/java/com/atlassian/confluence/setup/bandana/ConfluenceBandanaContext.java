// Stand-in for the host's ConfluenceBandanaContext: the no-arg constructor gives the global context; all global contexts are equal.
package com.atlassian.confluence.setup.bandana;

public class ConfluenceBandanaContext {
    private static final String GLOBAL = "_GLOBAL";
    private final String key;

    public ConfluenceBandanaContext() {
        this.key = GLOBAL;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && ((ConfluenceBandanaContext) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
