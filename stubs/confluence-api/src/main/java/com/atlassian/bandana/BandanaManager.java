// Stand-in for the host's BandanaManager.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

/**
 * Confluence's own interface takes any BandanaContext here.
 */
public interface BandanaManager {
    Object getValue(ConfluenceBandanaContext context, String key);

    void setValue(ConfluenceBandanaContext context, String key, Object value);

    void removeValue(ConfluenceBandanaContext context, String key);
}
