// Stand-in for the host's DefaultSaveContext: options for saving content.
package com.atlassian.confluence.core;

/**
 * Carries only the notification option; Confluence's save context has others, such as suppressing
 * events.
 */
public class DefaultSaveContext {
    private final boolean suppressNotifications;

    private DefaultSaveContext(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }

    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean suppressNotifications;

        public Builder suppressNotifications(boolean value) {
            suppressNotifications = value;
            return this;
        }

        public DefaultSaveContext build() {
            return new DefaultSaveContext(suppressNotifications);
        }
    }
}
