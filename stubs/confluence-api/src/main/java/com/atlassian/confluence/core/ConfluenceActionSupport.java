// Stand-in for the host's ConfluenceActionSupport: base of admin actions, collects messages for the page.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public class ConfluenceActionSupport {
    public static final String INPUT = "input";
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    private final List<String> actionErrors = new ArrayList<>();
    private final List<String> actionMessages = new ArrayList<>();

    public String execute() throws Exception {
        return SUCCESS;
    }

    /**
     * Returns the class name unchanged, where Confluence looks up a localised action name.
     */
    public String getActionName(String fullClassName) {
        return fullClassName;
    }

    public void addActionError(String message) {
        actionErrors.add(message);
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public List<String> getActionErrors() {
        return actionErrors;
    }

    public List<String> getActionMessages() {
        return actionMessages;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
