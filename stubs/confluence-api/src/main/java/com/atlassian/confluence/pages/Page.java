// Stand-in for the host's Page.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
    public Page(long id, String spaceKey, String title, String body) {
        super(id, spaceKey, title, body);
    }
}
