// Stand-in for the host's Draft: an unpublished page; its space key is the draft space key.
package com.atlassian.confluence.pages;

public class Draft extends AbstractPage {
    public Draft(long id, String spaceKey, String title, String body) {
        super(id, spaceKey, title, body);
    }

    public String getDraftSpaceKey() {
        return getSpaceKey();
    }

    public void setDraftSpaceKey(String spaceKey) {
        setSpaceKey(spaceKey);
    }
}
