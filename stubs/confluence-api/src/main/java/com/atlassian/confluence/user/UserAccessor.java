// Stand-in for the host's UserAccessor.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.User;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ProfilePictureInfo getUserProfilePicture(User user);
}
