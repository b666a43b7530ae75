/*
 * Declares the operations behind archive storage and platform integration: temp files, sessions,
 * platform info, archive contents, user events, settings and real-time subscriptions. Most of them
 * are keyed first by a string archive id. Archive contents map onto the Bar* Active Objects
 * entities and sessions onto BasSession, so the index layout of those entities decides which
 * lookups get index support. Role gives numeric access levels, and the API_ constants give the
 * string names of actions.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.torrovel.javartc.RtcSubscription;

import java.io.File;
import java.net.URL;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

@Transactional
public interface BasService
{
    /**
     * Access levels in rising order: getValue returns 0 for ROLE_NO_ACCESS up to 4 for ROLE_ADMIN,
     * which equals each constant's ordinal. Comparing getValue results therefore ranks roles; for
     * example, ROLE_COMMENTER (2) ranks below ROLE_EDITOR (3).
     */
    enum Role {
        ROLE_NO_ACCESS(0),
        ROLE_VIEWER(1),
        ROLE_COMMENTER(2),
        ROLE_EDITOR(3),
        ROLE_ADMIN(4);

        private final int id;

        private Role(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    // API keys.
    String API_OPEN = "open";
    String API_CLOSE = "close";
    String API_CREATE = "create";
    String API_RESTORE = "restore";
    String API_DELETE = "delete";
    String API_UNLOAD_ARCHIVE = "unloadArchive";
    String API_UNLOAD_ARCHIVE_IF_NOT_SYNC = "unloadArchiveIfNotSync";
    String API_GETTOC = "getTOC";
    String API_SETPLATFORMARCHIVENAME = "setPlatformArchiveName";
    String API_GETARCHIVEREVISION = "getArchiveRevision";
    String API_GETBRANCHATTRIBUTES = "getBranchAttributes";
    String API_GETRESOURCEATTRIBUTES = "getResourceAttributes";
    String API_GETRESOURCEDATA = "getResourceData";
    String API_GETRESOURCESDATA = "getResourcesData";
    String API_GETHEURISTICARCHIVESIZE = "getHeuristicArchiveSize";
    String API_GETTHUMBNAIL = "getThumbnail";
    String API_SETARCHIVEATTRIBUTES = "setArchiveAttributes";
    String API_CREATEBRANCH = "createBranch";
    String API_DELETEBRANCHES = "deleteBranches";
    String API_SETBRANCHATTRIBUTES = "setBranchAttributes";
    String API_CREATERESOURCE = "createResource";
    String API_DELETERESOURCES = "deleteResources";
    String API_SETRESOURCEATTRIBUTES = "setResourceAttributes";
    String API_SETRESOURCEADATA = "setResourceData";
    /**
     * The value ends in capital ID; string matching with equals is case-sensitive, so
     * setResourceBranchId would not match.
     */
    String API_SETRESOURCEABRANCHID = "setResourceBranchID";
    String API_CREATETHUMBNAIL = "createThumbnail";
    String API_SETTHUMBNAIL = "setThumbnail";
    String API_DELETETHUMBNAILS = "deleteThumbnails";
    String API_CREATECOMMENT = "createComment";
    String API_IMPORTCOMMENT = "importComment";
    String API_GETCOMMENTSDATA = "getCommentsData";
    String API_SETCOMMENTDATA = "setCommentData";
    String API_DELETECOMMENTS = "deleteComments";
    String API_UPDATECOMMENTATTRIBUTES = "updateCommentAttributes";
    String API_UPDATECOMMENTSATTRIBUTES = "updateCommentsAttributes";
    String API_GETARCHIVEUSERSLIST = "getArchiveUsersList";
    String API_CREATEMYUSER = "createMyUser";
    String API_UPDATEMYUSER = "updateMyUser";
    String API_REFRESHSESSION = "refreshSession";
    String API_FETCH = "fetch";
    String API_FLUSH = "flush";
    String API_DOWNLOAD = "download";
    String API_GETUSERSLIST = "getUsersList";
    String API_BROADCASTMESSAGE = "broadcastMessage";
    String API_GETUSERINFO = "getUserInfo";
    String API_UPDATEUSERINFO = "updateUserInfo";
    String API_UPLOADTEMPFILE = "uploadTempFile";
    String API_DOWNLOADTEMPFILE = "downloadTempFile";
    String API_UNLOAD_ARCHIVE_OFFLINE = "unloadArchiveOffline";
    /**
     * The value is deleteOffline, not a form of the constant's name, so code that matches request
     * strings must use this value.
     */
    String API_DELETE_ARCHIVE_OFFLINE = "deleteOffline";
    String API_LOGUSEREVENT = "logUserEvent";
    String API_PERMALINK = "permalink";
    String API_SETPERMALINKDATA = "setPermalinkData";
    String API_GETPERMALINKDATA = "getPermalinkData";
    String API_DELETEPERMALINKDATA = "deletePermalinkData";
    String API_GETPERMALINKSDATA = "getPermalinksData";
    String API_CREATE_OR_UPDATE_IMAGE_LINK = "createOrUpdateImageLink";
    String API_PUBLIC_SHARE = "publicShare";
    String API_FLUSH_OFFLINE = "flushOffline";
    String API_HEARTBEAT = "heartbeat";
    String API_GETUSERSINFOANDSETTINGS = "getUsersInfoAndSettings";
    String API_GETPROJECTMEMBERS = "getProjectMembers";
    String API_ADD_TO_BLOCKLIST = "addToBlockList";
    String API_REMOVE_FROM_BLOCKLIST = "removeFromBlockList";
    String API_GET_BLOCKLIST = "getBlockList";
    String API_GET_USER_KEY_FROM_TOKEN = "getUserKeyFromToken";
    String API_GET_RTC_AUTH_TOKEN = "getRTCAuthToken";
    String API_GET_USER_AUTH_TOKEN = "getUserAuthToken";

    // Temp stuff.
    BasTempObject addTempObject(String token, String filename, String mimeType, String base64data);
    /**
     * addTempObject takes no key parameter, so the key this method needs has to be read with
     * getKey from the BasTempObject that addTempObject returned.
     */
    BasTempObject deleteTempObject(String key);
    
    // Session handling.
    BasSession addSession(String username, String userInfo, String archiveId, String role);
    /**
     * findSession, deleteSession and refreshSession all take the session token, the only
     * BasSession column with an index (sessionByToken). addSession takes no token, so the caller
     * reads it from the returned session; it also takes the role as a String, matching
     * BasSession's text column, not the Role enum.
     */
    BasSession findSession(String token);
    BasSession deleteSession(String token);
    BasSession refreshSession(String token);
    /**
     * Takes no archive filter; getAllBasSessions below narrows the result to one archive.
     */
    List<BasSession> allSession();

    // Platform info.
    BasPlatformInfo addPlatformInfo(String basArchiveId, String platformArchiveId, String platformSiteId, String platformArchiveName, String platformInfo) throws Exception;
    /**
     * Takes the platform archive id and then the site id, while the one-argument overload takes
     * the internal archive id. platformInfoById covers internal plus platform archive id, so the
     * site id part of this lookup gets no index support.
     */
    BasPlatformInfo findPlatformInfo(String platformArchiveId, String platformSiteId);
    BasPlatformInfo findPlatformInfo(String archiveId);
    BasPlatformInfo deletePlatformInfo(String archiveId);
    BasPlatformInfo updatePlatformSiteID(BasPlatformInfo platformInfo, String siteId) throws Exception;
    BasPlatformInfo updatePlatformInfo(BasPlatformInfo platformInfo, String platformInfoData) throws Exception;
    void touchPlatformInfo(BasPlatformInfo platformInfo) throws Exception;

    /**
     * The overloads differ only by platformArchiveID in the middle; because contentID and
     * platformArchiveID are both Strings, passing them in the wrong order still compiles.
     */
    Role getRole(String contentID, String platformArchiveID, boolean draftStatus);
    Role getRole(String contentID, boolean draftStatus);
    Role getMinimumRoleForAction(String action);

    List<BasPlatformInfo> allPlatformInfo();

    // Tables gardening.
    void tablesGardening(int days, int[] daysEnabled, int maxTables);

    // Misc.
    void reset();

    // BarBranch.
    List<BarBranch> allBarBranches();
    
    // BarInfo.
    List<BarInfo> allBarInfo();
    /**
     * Unlike allBarInfo, narrowed to one archive id, the one column BarInfo indexes.
     */
    List<BarInfo> getAllInfo(String basArchiveId);

    // BarResource.
    List<BarResource> allBarResources();

    // BarThumbnail.
    List<BarThumbnail> allBarThumbnails();

    // BarUser.
    List<BarUser> allBarUsers();

    // BarComment.
    List<BarComment> allBarComments();

    // Create from dump.
    void createFromDump(String archiveId, JSONObject dump) throws Exception;

    // Thumbnails.
    List<BarThumbnail> getThumbnails(String archiveId);
    /**
     * Takes archive and thumbnail id, the same pair the thumbnailById index covers.
     */
    BarThumbnail getThumbnail(String archiveId, String thumbId);

    // Branches.
    List<BarBranch> getBranches(String archiveId);
    
    // Metadata.
    BarInfo getInfo(String archiveId, String name);
    /**
     * getArchiveData returns just the value as a String, while getInfo returns the whole BarInfo
     * row; setArchiveData and createArchiveData both take archive id, name and data in that order.
     */
    String getArchiveData(String archiveId, String name);
    int setArchiveData(String archiveId, String name, String data);

    // Archive revision.
    Long getArchiveRevision(String archiveId);
    /**
     * Returns nothing, so the new value must be read with getArchiveRevision, whose boxed Long
     * result has to be checked before unboxing.
     */
    void incrementArchiveRevision(String archiveId);

    // Resources.
    List<BarResource> getAllResourcesForBranch(String archiveId, String branchId);
    List<BarResource> getAllResources(String archiveId);
    List<BarResource> getResources(String archiveId, String[] resourceIds, String branchId) throws Exception;
    List<BarResource> getResources(String archiveId, String[] resourceIds) throws Exception;
    /**
     * Needs the branch id because BarResource's resourceById index leaves branch out, so archive
     * and resource id alone may match several rows; the overload below returns all of them as a
     * list.
     */
    BarResource getResource(String archiveId, String resourceId, String branchId);
    List<BarResource> getResources(String archiveId, String resourceId);

    // Sessions
    List<BasSession> getAllBasSessions(String archiveId);
    /**
     * BasSession indexes only its token, so this lookup by archive id and user id gets no index
     * support.
     */
    BasSession getBasSessionForUser(String archiveId, String userId);

    // Resource, thumbnail, branch and comment operations.
    int setResourceData(String archiveId, String resourceId, String branchId, String data);
    int setResourceAttributes(String archiveId, String resourceId, String branchId, String attributes);
    int deleteResources(String archiveId, String[] resourceIds, String branchId) throws Exception;
    int deleteResources(String archiveId, String[] resourceIds) throws Exception;
    int setThumbnail(String archiveId, String thumbnailId, String thumbnailData);
    int createThumbnail(String archiveId, String thumbnailId, String attributes) throws Exception;
    int deleteThumbnails(String archiveId, String[] thumbnailIds) throws Exception;
    int setBranchAttributes(String archiveId, String branchId, String attributes);
    int createResource(String archiveId, String resourceId, String branchId, String attributes, String data) throws Exception;
    int createBranch(String archiveId, String branchId, String attributes) throws Exception;
    int createArchiveData(String archiveId, String name, String data);
    /**
     * The current branchId comes before newBranchId; both are Strings, so their order must be
     * kept.
     */
    int setResourceBranchID(String archiveId, String resourceId, String branchId, String newBranchId);
    int deleteBranches(String archiveId, String[] branchIds) throws Exception;
    /**
     * Attributes come in as a JSONObject here, whereas updateCommentsAttributes takes them as an
     * array of Strings.
     */
    JSONObject createComment(String archiveId, String commentId, String resourceId, String branchId, String commentParentId, JSONObject attributes, String data, String userId) throws Exception;
    List<BarComment> getComments(String archiveId, String[] commentIds) throws Exception;    
    JSONObject setCommentData(String archiveId, String commentId, String commentData, String userId);
    List<BarComment> getAllComments(String archiveId);
    JSONObject updateCommentsAttributes(String archiveId, String[] commentIds, String[] attributesArray, String userId) throws Exception;
    /**
     * createMyUser and updateMyUser both take updateAttributes before userId; swapping them still
     * compiles because both are Strings.
     */
    JSONObject createMyUser(String archiveId, String updateAttributes, String userId, JSONObject userInfo);
    /**
     * Unlike createMyUser, takes userInfo as a String, has no user id or update attributes, and
     * returns an int.
     */
    int createUser(String archiveId, String userInfo);    
    JSONObject updateMyUser(String archiveId, String updateAttributes, String userId, JSONObject userInfo);
    int deleteComments(String archiveId, String[] commentIds) throws Exception;
    List<BarUser> getAllArchiveUsers(String archiveId);
    String[] getActiveUsers(String archiveId) throws Exception;
    long getPresenceTimeout();

    // Confluence related.
    ContentEntityObject getContentObject(String pageID, String draftID);
    String addAttachment(String pageID, String draftID, File file, String fileName, String userName) throws Exception;
    /**
     * Takes five Strings in a row: content id, platform archive id, site id, archive name and
     * platform info. Swapped arguments compile.
     */
    String loadBmprFromPlatform(String contentID, String platformArchiveID, String platformSiteID, String platformArchiveName, String platformInfo) throws Exception;
    JSONObject migrate(URL serverURL, String pageID, String draftID); 
    /**
     * Takes the content object itself rather than ids, so callers resolve it first, for example
     * with getContentObject.
     */
    void deleteAttachment(ContentEntityObject contentObject, String attachmentName) throws Exception;

    // User events.
    void addUserEvent(String event, long timestamp, String platformKind);
    /**
     * Keyed by platform kind, the column UserEvent indexes; events come back as JSONObject values
     * rather than UserEvent rows.
     */
    List<JSONObject> getUserEvents(String platformKind, boolean delete);
    void deleteUserEvents(String platformKind);
    String getUserInfoName(BasSession basSession);
    String getConfluenceUserInfoName(String archiveId);
    Set<ConfluenceUser> getWatchers(String pageID, String draftID);
    String getAvatarUrl(ConfluenceUser cfUser);
    void notify(JSONObject obj);
    JSONObject getUsersInfoAndSettings(JSONObject obj);
    JSONObject getUserJsonObject(ConfluenceUser cfUser);

    // App settings
    JSONObject getAppSetting(String settingKind);

    // Redis settings
    JSONObject getRedisSetting(String settingKind);
    void setRedisEnabled(boolean enabled);
    /**
     * The port is passed as a String, not as a number.
     */
    void setRedisPort(String port);
    void setRedisHost(String host);
    void setRedisSettingsToDefault();
    
    // Read only access mode.
    boolean isReadOnlyAccessModeEnabled();
	
    boolean canCreateTempFile();

    // RTC
    RtcSubscription[] getAllSubscriptionsForChannel(String name) throws Exception;
    RtcSubscription[] getExpiredSubscriptions();
    /**
     * Takes a connection id and a channel name; the expiration is an absolute Instant, not a
     * duration.
     */
    void createOrUpdateSubscriptionExpiration(String connectionId, String channel, Instant expiration);
    void updateSubscriptionUserInfo(RtcSubscription[] subscriptions);
    void deleteSubscriptions(RtcSubscription[] subscriptions);
}
