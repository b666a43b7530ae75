// Stand-in for the host's ProfilePictureInfo: a user's avatar URL.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    private final String uriReference;

    public ProfilePictureInfo(String uriReference) {
        this.uriReference = uriReference;
    }

    public String getUriReference() {
        return uriReference;
    }
}
