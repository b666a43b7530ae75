/*
 * Active Objects entity for one user session on an archive. It is found by token through the
 * sessionByToken index and carries username, user id, role, a long timestamp and unlimited-length
 * user info.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "sessionByToken", methodNames = {"getToken"})
})
@Preload
public interface BasSession extends Entity
{
    String getToken();
    void setToken(String token);

    String getUsername();
    void setUsername(String username);

    String getUserId();
    void setUserId(String userId);

    String getArchiveId();
    void setArchiveId(String archiveId);

    // The role is stored as text, not as BasService.Role or its numeric value, so converting
    // between them is up to callers.
    String getRole();
    void setRole(String role);

    long getSessionTimestamp();
    void setSessionTimestamp(long timestamp);

    @StringLength(StringLength.UNLIMITED)
    String getUserInfo();
    
    void setUserInfo(String userData);
}
