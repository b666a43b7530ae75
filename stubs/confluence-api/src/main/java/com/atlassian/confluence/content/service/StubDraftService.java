// Stand-in for the host's DraftService: drafts the host registered, by id; getDraft is found by reflection.
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.StubPageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubDraftService implements DraftService {
    private final PageManager pages;
    private final Map<Long, Draft> drafts = new ConcurrentHashMap<>();

    public StubDraftService(PageManager pages) {
        this.pages = pages;
    }

    /** Registers a draft; a body saved for it by an earlier run is restored. */
    public void addDraft(Draft draft) {
        if (pages instanceof StubPageManager) {
            ((StubPageManager) pages).restore(draft);
        }
        drafts.put(draft.getId(), draft);
    }

    public Draft getDraft(long id) {
        return drafts.get(id);
    }
}
