// Stand-in for the host's UserAccessor service: the users of the host's data, by name.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.User;

import java.util.Map;

public class StubUserAccessor implements UserAccessor {
    private final Map<String, StubUser> users;

    public StubUserAccessor(Map<String, StubUser> users) {
        this.users = users;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        return new ProfilePictureInfo("/images/icons/profilepics/default.png");
    }

    /** Every user of the host's data uses a licence seat. */
    public int countLicenseConsumingUsers() {
        return users.size();
    }
}
