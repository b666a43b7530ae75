// Stand-in for the host's ImageDetailsManager (no members are used).
package com.atlassian.confluence.pages.attachments;

public interface ImageDetailsManager {
}
