/*
 * Implements the service behind a Confluence mockups plugin. It maps action names to minimum
 * roles, works out a user's role from Confluence permissions and the license, and keeps each
 * loaded project archive as ActiveObjects rows (info, branches, resources, thumbnails, users,
 * comments) under a random archive id. Projects enter through loadBmprFromPlatform, which copies a
 * page attachment to a temporary SQLite file, dumps it and replays the dump through
 * createFromDump; sessions, platform-info rows and real-time subscriptions track who uses which
 * archive. tablesGardening later deletes an archive's rows once its platform info has aged past a
 * day limit, no session is fresh and the stored revision matches the one last recorded. Alongside
 * this it converts .bmml mockup attachments into a zip, manages attachments, temp objects, user
 * events, app settings and mail notifications.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.config.bootstrap.AtlassianBootstrapManager;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.confluence.user.persistence.dao.compatibility.FindUserHelper;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.torrovel.bmpr.TorrovelArchive;
import com.torrovel.bmpr.TorrovelArchiveAO;
import com.torrovel.bmpr.TorrovelArchiveSqlite;
import com.torrovel.confluence.plugins.mockups.MockupsLicenseManager;
import com.torrovel.confluence.plugins.mockups.MockupsPageHelperV4;
import com.torrovel.confluence.plugins.mockups.mail.MailService;
import com.torrovel.dispatcher.Key;
import com.torrovel.javartc.RtcSubscription;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its only state is the injected collaborators. Every call reads and writes the ActiveObjects
 * store directly, so no archive data is held in memory between calls.
 */
public class BasServiceImpl implements BasService
{
    /**
     * Day length in milliseconds (24 × 60 × 60 × 1000). The one-day session expiry in
     * _gardeningIsNeeded compares against it, and the daysLeft count in tablesGardening divides by
     * it.
     */
    private static final long MILLISECS_IN_A_DAY = 86400000; // 24hs

    /**
     * Setting kind under which the gardening configuration JSON is stored in AppSettings.
     * getAppSetting inserts the default below under this kind whenever a lookup finds no row.
     */
    public static final String APP_SETTING_BAS_GARDENING = "BAS_GARDENING_SETTING";
    /**
     * Default gardening configuration as JSON text. Its days, daysEnabled and maxTables fields
     * match the parameters of tablesGardening. daysEnabled holds Calendar.DAY_OF_WEEK values, so 1
     * is Sunday and 7 is Saturday. Values are stored as written, some as strings and some as
     * numbers, so readers must convert them.
     */
    public static final String APP_SETTING_BAS_GARDENING_DEFAULT = "{\"interval\":\"600000\",\"daysEnabled\":[1,7],\"days\":31,\"maxTables\":10}";

    /**
     * Setting kind for the Redis connection JSON. getRedisSetting creates this row from the
     * default below on first use, and the setRedis methods rewrite that single row.
     */
    public static final String APP_SETTING_REDIS = "TORROVEL_REDIS_SETTING";
    /**
     * Default Redis settings. Every value, including redisEnabled and redisPort, is a JSON string,
     * and setRedisEnabled keeps that format by storing Boolean.toString.
     */
    public static final String APP_SETTING_REDIS_DEFAULT = "{\"redisEnabled\":\"false\",\"redisProtocol\":\"redis\",\"redisSingleServer\":\"127.0.0.1\",\"redisPort\":\"6379\"}";
    
    /**
     * ActiveObjects handle used for every entity read, write and delete here. _doGardening
     * receives it as a parameter to run its deletes inside one transaction.
     */
    private final ActiveObjects _ao;
    private static final Logger _logger = LoggerFactory.getLogger(BasServiceImpl.class);
    private PageManager _pageManager;
    private AttachmentManager _attachmentManager;
    private AtlassianBootstrapManager _atlassianBootstrapManager;
    private BootstrapManager _bootstrapManager;
    private NotificationManager _notificationManager;
    /**
     * Read-only access mode check. While it reports true, tablesGardening does nothing.
     */
    private AccessModeCompatService _accessModeCompatService;
    private MailService _mailService;
    /**
     * Supplies the absolute base URL used to build container page links in
     * getUsersInfoAndSettings.
     */
    private ApplicationProperties _appProps;
    private PermissionManager _permissionManager;
    /**
     * Asked whether the current user may add or edit. A false answer caps getRole at ROLE_VIEWER
     * even when the user has edit permission.
     */
    private MockupsLicenseManager _licenseManager;

    /**
     * Maps a request action name to the least role needed to run it, in four tiers. Reading and
     * session actions need a viewer, comment and own-user actions need a commenter, archive
     * content changes need an editor, and create, delete, archive attributes and offline unload or
     * flush need an admin. Any name not listed, including a different case such as "Fetch", falls
     * to ROLE_NO_ACCESS. A null action throws NullPointerException, because a switch on a String
     * calls hashCode.
     */
    @Override
    public Role getMinimumRoleForAction(String action)
    {
        Role minRole;

        switch (action)
        {
        case "refreshSession":
        case "fetch":
        case "open":
        case "close":
        case "getArchiveRevision":
        case "getBranchAttributes":
        case "getTOC":
        case "getResourceAttributes":
        case "getResourceData":
        case "getResourcesData":
        case "getHeuristicArchiveSize":
        case "getThumbnail":
        case "download":
        case "getCommentsData":
        case "getArchiveUsersList":
        case "getUsersList":
        case "broadcastMessage":
        case "getUserInfo":
        case "updateUserInfo":
        case "uploadTempFile":
        case "downloadTempFile":
        case "getProjectMembers":
        case "permalink":
        case "publicShare":
        case "getPermalinkData":
        case "getPermalinksData":
            minRole = Role.ROLE_VIEWER;
            break;
        case "createComment":
        case "setCommentData":
        case "deleteComments":
        case "updateCommentAttributes":
        case "updateCommentsAttributes":
        case "createMyUser":
        case "updateMyUser":
        case "logUserEvent":
            minRole = Role.ROLE_COMMENTER;
            break;
        case "restore":
        case "createBranch":
        case "deleteBranches":
        case "setBranchAttributes":
        case "createResource":
        case "deleteResources":
        case "setResourceAttributes":
        case "setResourceData":
        case "setResourceBranchID":
        case "createThumbnail":
        case "setThumbnail":
        case "deleteThumbnails":
        case "flush":
        case "importComment":
        case "unloadArchive":
        case "deletePermalinkData":
        case "unloadArchiveIfNotSync":
        case "createOrUpdateImageLink":
        case "setPermalinkData":
        case "getUserAuthToken":
            minRole = Role.ROLE_EDITOR;
            break;
        case "create":
        case "delete":
        case "setArchiveAttributes":
        case "setPlatformArchiveName":
        case "unloadArchiveOffline":
        case "flushOffline":
            minRole = Role.ROLE_ADMIN;
            break;
        default:
            minRole = Role.ROLE_NO_ACCESS;
        }

        return minRole;
    }

    /**
     * Only the first three collaborators are checked with Preconditions.checkNotNull, which throws
     * NullPointerException when the service is wired. The rest are stored as given, so a missing
     * one fails only later, in the methods that dereference it; for example, a null
     * _licenseManager fails in getRole.
     */
    public BasServiceImpl(ActiveObjects ao, PageManager pageManager, AttachmentManager attachmentManager, AtlassianBootstrapManager atlassianBootstrapManager, BootstrapManager bootstrapManager, NotificationManager notificationManager, AccessModeCompatService accessModeCompatService, MailService mailService, ApplicationProperties appProps, PermissionManager permissionManager, MockupsLicenseManager licenseManager) {
        this._ao = Preconditions.checkNotNull(ao);
        this._pageManager = Preconditions.checkNotNull(pageManager);
        this._attachmentManager = Preconditions.checkNotNull(attachmentManager);
        this._atlassianBootstrapManager = atlassianBootstrapManager;
        this._bootstrapManager = bootstrapManager;
        this._notificationManager = notificationManager;
        this._accessModeCompatService = accessModeCompatService;
        this._mailService = mailService;
        this._appProps = appProps;
        this._permissionManager = permissionManager;
        this._licenseManager = licenseManager;
    }




    /**
     * Looks up UserAccessor from the Spring container on every call instead of receiving it
     * through the constructor. It then returns the URI reference of the user's profile picture,
     * which getUserJsonObject places in avatarUrl.
     */
    @Override
    public String getAvatarUrl(ConfluenceUser user){
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        ProfilePictureInfo picture = userAccessor.getUserProfilePicture(user);

        return picture.getUriReference();
    }

    /**
     * Collects the receivers of every notification registered on the page or draft that
     * getContentObject resolves. The HashSet drops a user who appears in several notifications, so
     * each watcher is listed once.
     */
    @Override
    public Set<ConfluenceUser> getWatchers(String pageID, String draftID){

        Set<ConfluenceUser> users = new HashSet<ConfluenceUser>();
        for (final Notification notification : _notificationManager.getNotificationsByContent(getContentObject(pageID, draftID)))
        {
           users.add(notification.getReceiver());
        }
        return users;
    }

    /**
     * A page id wins when present: it is parsed and looked up directly, and a non-numeric value
     * throws NumberFormatException to the caller. Otherwise draftID is tried as a draft and,
     * failing that, as an ordinary content id. Both of those lookups swallow their errors, so an
     * unknown or unparsable draftID yields null rather than an exception.
     */
    @Override
    public ContentEntityObject getContentObject(String pageID, String draftID)
    {
        Object o = null;

        if (pageID != null)
            o = _pageManager.getById(Long.parseLong(pageID));
        else
        {
            // A failed draft lookup is logged but not rethrown, so the plain content lookup below
            // still runs.
            try
            {
                Draft draft = MockupsPageHelperV4.getDraft(Long.parseLong(draftID));

                if (draft != null)
                    o = draft;
            }
            catch (Exception e)
            {
                _logger.error("TORROVEL_WIREFRAMES: " + e.getMessage());
            }

            // no draft found: look for a regular content object with that id
            if (o == null)
            {
                // Errors here are discarded and leave o null, so callers must handle a null
                // result.
                try
                {
                    o = _pageManager.getById(Long.parseLong(draftID));
                }
                catch (Exception e)
                {
                }
            }
        }

        return (ContentEntityObject) o;
    }


    /**
     * Derives a content type from the lowercased file extension: "Shot.PNG" gives image/png and
     * "NewProject.zip" gives application/octet-stream. Any extension not listed also gives
     * application/octet-stream, and only a null name yields the empty string. addAttachment uses
     * it to set the media type of the attachments it saves.
     */
    private static String getMimeType(String fileName)
    {
        String mimeType = "";

        if (fileName != null) {
            fileName = fileName.toLowerCase();

            if (fileName.endsWith(".png"))
                mimeType = "image/png";
            else if (fileName.endsWith(".jpg"))
                mimeType = "image/jpeg";
            else if (fileName.endsWith(".jpeg")) // just in case
                mimeType = "image/jpeg";
            else if (fileName.endsWith(".gif"))
                mimeType = "image/gif";
            else if (fileName.endsWith(".bmp"))
                mimeType = "image/bmp";
            else if (fileName.endsWith(".bmpr"))
                mimeType = "application/octet-stream";
            else if (fileName.endsWith(".zip"))
                mimeType = "application/octet-stream";
            else
                mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    /**
     * Treats only JPEG, PNG and GIF as images; BMP is not included even though getMimeType
     * recognises it. An attachment whose media type is image/bmp is therefore not collected for
     * migration, and a BMP file passed to createZipFromFiles is not placed under assets/.
     */
    private boolean isImage(String mimeType)
    {
        return mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/gif");
    }

    /**
     * Copies the attachment into a fresh temp file and describes it under the attachment's own
     * file name. The caller owns the returned file and must delete it, as migrate does after
     * zipping.
     */
    public JSONObject createFileDataFromAttachment(Attachment attachment) throws Exception
    {
        return createFileDataFromAttachment(attachment, attachment.getFileName());
    }

    /**
     * Probes the temp location by creating a .bmpr file and deleting it at once. Any failure,
     * including one from the fallback directory in createTempFile, returns false instead of
     * throwing.
     */
    @Override
    public boolean canCreateTempFile() {
        try {
            File tempFile = createTempFile("torrovel_", ".bmpr");
            boolean canCreateTempFile = tempFile.isFile();
            tempFile.delete();
            return canCreateTempFile;
        }catch (Exception e){
            _logger.debug("Cannot write on temporary directory");
            return false;
        }
    }
    /**
     * Creates a temp file in the directory named by the webwork.multipart.saveDir bootstrap
     * property, after replacing ${localHome} and ${confluenceHome} with real paths; with local
     * home /data, "${localHome}/tmp" becomes /data/tmp. A UUID in the prefix keeps names unique
     * across callers. If the property is missing (replace on null throws) or the directory can't
     * be written, the file goes in the temp folder under the application home instead, and a
     * failure there propagates to the caller.
     */
    private File createTempFile(String prefix, String suffix) throws Exception {
        String parsedConfiguredTempDirectory = "";
        // Try to use ironically WebWork compatible configuration key

        try {
            String configuredTempDirectory = (String) _bootstrapManager.getProperty("webwork.multipart.saveDir");
            parsedConfiguredTempDirectory = configuredTempDirectory.replace("${localHome}", _bootstrapManager.getLocalHome().getPath());
            parsedConfiguredTempDirectory = parsedConfiguredTempDirectory.replace("${confluenceHome}", _bootstrapManager.getConfiguredApplicationHome());

            File tempDirectory = new File(parsedConfiguredTempDirectory);
            _logger.debug("Using temporary directory: " + tempDirectory.getPath());
            return File.createTempFile(prefix + UUID.randomUUID(), suffix, tempDirectory);
        }catch (Exception e){
            // if configured temporary directory is not writable use the confluence home as prefix for a temporary directory
            File tempDirectory = new File(_atlassianBootstrapManager.getConfiguredApplicationHome(), "temp");
            _logger.debug("WARNING: Unable to write on temporary directory: " + parsedConfiguredTempDirectory);
            _logger.debug("WARNING: Try to use the default temporary directory: " + tempDirectory.getPath());
            return File.createTempFile(prefix + UUID.randomUUID(), suffix, tempDirectory);
        }
    }
    /**
     * Works like the one-argument overload, but lets the caller choose the name recorded under
     * "filename". The "file" entry is a new File on the same temp path. "mimetype" comes from the
     * attachment's stored media type, which createZipFromFiles tests with isImage.
     */
    private JSONObject createFileDataFromAttachment(Attachment attachment, String filename) throws Exception
    {
        JSONObject obj = new JSONObject();
        File tempAttachmentFile = createTempFile("torrovel_", ".tmp");
        String tempAttachmentFilename = tempAttachmentFile.toString();
        copyAttachmentToTemporaryFile(attachment, _attachmentManager, tempAttachmentFilename, _logger);

        obj.put("filename", filename);
        obj.put("mimetype", attachment.getMediaType());
        obj.put("file", new File(tempAttachmentFilename));

        return obj;
    }

    /**
     * Mimics JavaScript encodeURIComponent. URLEncoder uses form encoding, which turns spaces into
     * + and escapes ! ' ( ) and ~. The replacements turn + into %20 and restore those five
     * characters, so "Screen Shot (1).png" becomes "Screen%20Shot%20(1).png". A literal + in the
     * input is already %2B at that point, so it is not turned into a space.
     */
    private static String encodeURIComponent(String url) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(url, "UTF-8")
            .replaceAll("\\+", "%20")
            .replaceAll("\\%21", "!")
            .replaceAll("\\%27", "'")
            .replaceAll("\\%28", "(")
            .replaceAll("\\%29", ")")
            .replaceAll("\\%7E", "~");
    }

    private static String encodeURI(String url) throws UnsupportedEncodingException
    {
        return encodeURIComponent(url).replaceAll("%2F", "/")
            .replaceAll("%3F", "?")
            .replaceAll("%3D", "=")
            .replaceAll("%26", "&");
    }

    /**
     * Literal, non-regex search: Pattern.quote makes characters such as ? . and % in strToFind
     * match themselves. The replacement text is still read by Matcher.replaceAll, so a $ or
     * backslash in strToReplace is treated as a group reference or escape.
     */
    private String replaceAll(String contentData, String strToFind, String strToReplace)
    {
        String regex = Pattern.quote(strToFind);
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(contentData);
        return m.replaceAll(strToReplace);
    }

    /**
     * Regex variant used by migrate's fallback searches, where strToFind contains wildcards such
     * as [^<]* and only the file name part is quoted.
     */
    private String replaceAllRegEx(String contentData, String strToFind, String strToReplace)
    {
        Pattern p = Pattern.compile(strToFind);
        Matcher m = p.matcher(contentData);
        return m.replaceAll(strToReplace);
    }

    /**
     * Strips only the last extension: "a.b.png" gives "a.b", and a name with no dot is returned
     * unchanged. migrate pairs an image with a mockup of the same name by appending .bmml to this
     * result.
     */
    private static String getBaseName(String fileName)
    {
        int index = fileName.lastIndexOf('.');

        if(index == -1) {
            return fileName;
        } else {
            return fileName.substring(0, index);
        }
    }

    /**
     * Streams each described file into a new temp zip in 2048-byte chunks and returns the zip; the
     * caller owns it and must delete it. Images, judged by isImage on the recorded mimetype, are
     * stored as assets/<name>. Other files keep their name minus a leading "mockup_", so
     * "mockup_Home.bmml" becomes "Home.bmml" at the zip root.
     */
    private File createZipFromFiles(JSONArray filesArray) throws Exception
    {
        int BUFFER = 2048 ;

        File destZipTempFile = createTempFile("torrovel_migrate_", ".zip");
        FileOutputStream dest = new FileOutputStream(destZipTempFile);

        // Closing the ZipOutputStream writes the zip's central directory and also closes the
        // FileOutputStream opened above.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest)))
        {
            byte data[] = new byte[BUFFER];

            Iterator<JSONObject> it = filesArray.iterator();

            while (it.hasNext())
            {
                JSONObject fileData = it.next();
                File file = (File) fileData.get("file");
                String attachmentFilename = (String) fileData.get("filename");

                _logger.debug("Adding: " + attachmentFilename);
                FileInputStream fi = new FileInputStream(file);

                // The try-with-resources closes the buffered stream, and with it the
                // FileInputStream of each file, even when copying fails part way.
                try (BufferedInputStream origin = new BufferedInputStream(fi, BUFFER))
                {
                    if (isImage((String ) fileData.get("mimetype")))
                        attachmentFilename = "assets/" + attachmentFilename;
                    else
                        attachmentFilename = attachmentFilename.replaceFirst("^mockup_", "");

                    ZipEntry entry = new ZipEntry(attachmentFilename);
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1)
                        out.write(data, 0, count);
                }
            }
        }

        return destZipTempFile;
    }

    /**
     * Turns the content's .bmml mockups and images into one NewProject.zip attachment on the same
     * page. It classifies the attachments, rewrites image <src> references inside each mockup to
     * ./assets/ paths and marks the images that were referenced. It then zips the newest version
     * of each mockup (rewritten text where there is some) plus every referenced image, replaces
     * any existing NewProject.zip, and returns the zip's id and absolute download URL. Any
     * exception is caught and returned as {"error": message} instead.
     */
    @Override
    public JSONObject migrate(URL serverURL, String pageID, String draftID)
    {
        _logger.debug("Torrovel Wireframes: migration steps START");

        JSONObject retObj;

        try
        {
            // getFilesToMigrateAttached fills the lists and both maps in place. contentData is
            // keyed by attachment id and gathers per-file flags (linked, converted, exportedPNG).
            // mockupsHistory maps each .bmml file name to its versions.
            ContentEntityObject ceo = getContentObject(pageID, draftID);
            ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();
            ArrayList<Attachment> imageList = new ArrayList<Attachment>();
            ArrayList<Attachment> mockupList = new ArrayList<Attachment>();
            JSONObject mockupsHistory = new JSONObject();
            JSONArray filesToConvert = new JSONArray();
            JSONObject contentData = new JSONObject();

            getFilesToMigrateAttached(ceo, attachmentList, mockupList, imageList, contentData, mockupsHistory);

            // Each mockup is read whole into memory as UTF-8 text. originalData is kept so the end
            // of the loop can tell whether any image reference was rewritten.
            for (Attachment mockup : mockupList)
            {
                byte[] buffer = getBytesAttachmentContent(mockup, _attachmentManager, _logger);
                String strData = new String(buffer, "UTF-8");
                String originalData = strData;

                for (Attachment image : imageList)
                {
                    _logger.debug("Torrovel Wireframes: searching for assets: " + mockup.getFileName() + " " + image.getFileName());

                    // <src>./assets/ Screen%20Shot.png</src>
                    String strToReplace =  "<src>./assets/" + encodeURI(encodeURIComponent(image.getFileName())) + "</src>";

                    // The query string of the image's download path is part of the URL a mockup
                    // may have stored, so the exact-match attempts below include it.
                    URI uri = new URI(image.getDownloadPath());
                    String queryString = "?" + uri.getQuery();
                    String contentID = Long.toString(ceo.getContentId().asLong());

                    //<src>http://localhost:8090/download/attachments/1934342/BCN%20Milestones.png?version=1&modificationDate=1234&api=v2</src>
                    String strToFind = "<src>" + encodeURI(serverURL + "/download/attachments/" + contentID + "/" + encodeURIComponent(image.getFileName())) + encodeURIComponent(queryString) + "</src>";
                    // First attempt: the absolute URL built from serverURL, the content id and the
                    // encoded name, with the whole URL run through encodeURI and the query through
                    // encodeURIComponent; a query ?version=1 appears as %3Fversion%3D1. Each later
                    // attempt runs only while the text is still unchanged, so the first form that
                    // matches wins.
                    String strConverted = replaceAll(strData, strToFind, strToReplace);

                    // Second attempt: only the base URL goes through encodeURI, and the content id
                    // and component-encoded name are appended outside it.
                    if (strConverted.equals(strData))
                    {
                        // <src>/wiki/download/attachments/1933057/JS.errors.PNG?version=1&modificationDate=1438496190265&api=v2</src>
                        strToFind = "<src>" + encodeURI(serverURL + "/download/attachments/") + contentID + "/" + encodeURIComponent(image.getFileName()) + encodeURIComponent(queryString) + "</src>";
                        strConverted = replaceAll(strData, strToFind, strToReplace);
                    }

                    // Third attempt uses the raw, unencoded file name, for references stored with
                    // spaces or other characters as typed.
                    if (strConverted.equals(strData))
                    {
                        // <src>/wiki/download/attachments/1933057/JS.errors.PNG?version=1&modificationDate=1438496190265&api=v2</src>
                        strToFind = "<src>" + encodeURI(serverURL + "/download/attachments/") + contentID + "/" + image.getFileName() + encodeURIComponent(queryString) + "</src>";
                        strConverted = replaceAll(strData, strToFind, strToReplace);
                    }

                    // From here the searches are regular expressions. They allow any text before
                    // /download/attachments/, any numeric content id and any query after the name,
                    // so a reference with another host, context path or version still matches when
                    // the file name part agrees.
                    if (strConverted.equals(strData))
                    {
                        // <src>/(download|pages|wiki)?\/(download|pages|wiki)/attachments/\d+/Remove%20multi%20select.png\?version=\d&modificationDate=\d.*</src>
                        strToFind = "<src>[^<]*/download/attachments/\\d+/" + Pattern.quote(encodeURIComponent(image.getFileName())) + "[^<]*</src>";
                        strConverted = replaceAllRegEx(strData, strToFind, strToReplace);
                    }

                    // Regex with the raw file name quoted, for references that kept the name
                    // unencoded.
                    if (strConverted.equals(strData))
                    {
                        // <src>/wiki/download/attachments/1933057/JS.errors.PNG?version=1&modificationDate=1438496190265&api=v2</src>
                        strToFind = "<src>[^<]*/download/attachments/\\d+/" + Pattern.quote(image.getFileName()) + "[^<]*</src>";
                        strConverted = replaceAllRegEx(strData, strToFind, strToReplace);
                    }

                    // Last regex quotes the doubly encoded name, which is the same form used in
                    // the ./assets/ replacement.
                    if (strConverted.equals(strData))
                    {
                        // <src>/(download|pages|wiki)?\/(download|pages|wiki)/attachments/\d+/Remove%20multi%20select.png\?version=\d&modificationDate=\d.*</src>
                        strToFind = "<src>[^<]*/download/attachments/\\d+/" + Pattern.quote(encodeURI(encodeURIComponent(image.getFileName()))) + "[^<]*</src>";
                        strConverted = replaceAllRegEx(strData, strToFind, strToReplace);
                    }

                    // A change means the mockup references this image. The "linked" flag later
                    // decides whether the image goes into the zip. strData keeps the rewritten
                    // text, so the next image is searched in the already converted content.
                    if (!strConverted.equals(strData))
                    {
                        _logger.debug("Torrovel Wireframes: image mentioned: " + mockup.getFileName() + " " + image.getFileName());
                        JSONObject imageObj = (JSONObject) contentData.get(image.getId());
                        imageObj.put("linked", true);
                        strData = strConverted;
                    }
                    else
                    {
                        _logger.debug("Torrovel Wireframes: image NOT mentioned: " + mockup.getFileName() + " " + image.getFileName());
                    }
                }

                // Only mockups whose text actually changed get a "converted" entry. For the rest,
                // the zip step uses the original attachment bytes.
                if (!originalData.equals(strData))
                {
                    JSONObject mockupObj = (JSONObject) contentData.get(mockup.getId());
                    mockupObj.put("converted", strData);
                }
            }

            // Marks an image whose base name matches a mockup, such as Home.png beside Home.bmml,
            // as exportedPNG in contentData.
            for (Attachment image : imageList)
            {
                String mockupFilename = getBaseName(image.getFileName()) + ".bmml";

                if (mockupsHistory.get(mockupFilename) != null)
                {
                    ((JSONObject) contentData.get(image.getId())).put("exportedPNG", true);
                }
            }

            // Only index 0 of each history array goes into the zip. getFilesToMigrateAttached
            // inserts later-created versions at the front of that array.
            for (Object key: mockupsHistory.keySet())
            {
                JSONArray history = (JSONArray) mockupsHistory.get(key);

                for (int i=0; i<history.size();i++)
                {
                    Attachment mockup = (Attachment) history.get(i);

                    if (i == 0)
                    {
                        JSONObject fileData;
                        String convertedString =  (String) ((JSONObject) contentData.get(mockup.getId())).get("converted");

                        if (convertedString != null)
                            fileData = createFileDataFromAttachmentAndString(mockup, convertedString);
                        else
                            fileData = createFileDataFromAttachment(mockup);

                        _logger.debug("Torrovel Wireframes: add image to the zip " + mockup.getFileName());
                        filesToConvert.add(fileData);
                    }
                }
            }

            // Images go in only when at least one mockup referenced them; an image that no mockup
            // points to stays out of the zip.
            for (Attachment image : imageList)
            {
                JSONObject obj = (JSONObject) contentData.get(image.getId());

                Boolean linked = (Boolean) obj.get("linked");

                if (linked != null && linked == true)
                {
                    JSONObject fileData = createFileDataFromAttachment(image);
                    _logger.debug("Torrovel Wireframes: add image to the zip " + image.getFileName());
                    filesToConvert.add(fileData);
                }
            }

            File tempConvertedZipFile = createZipFromFiles(filesToConvert);

            String convertedZipFilename = "NewProject.zip";
            // Removing an existing NewProject.zip first means addAttachment creates a fresh
            // attachment rather than cloning and versioning the old one.
            deleteAttachment(ceo, convertedZipFilename); // just in case
            _logger.debug("Torrovel Wireframes: add NewProject.zip as attachment");

            // adding the new converted zip file to the current page
            addAttachment(pageID, draftID, tempConvertedZipFile, convertedZipFilename, "");

            // The temp copies and the temp zip are deleted only after addAttachment has read them
            // into the attachment store.
            for (Object obj : filesToConvert)
                ((File) ((JSONObject) obj).get("file")).delete();

            tempConvertedZipFile.delete();

            // The attachment is fetched again by name to get its id and download path. The path is
            // relative, so serverURL is prefixed to it.
            Attachment attachment = _attachmentManager.getAttachment(ceo, convertedZipFilename);
            Long convertedZIPAttachmentID = attachment.getId();
            String zipUrl = serverURL + attachment.getDownloadPath();

            _logger.debug("Torrovel Wireframes: add NewProject.zip as attachment: " + zipUrl);

            retObj = new JSONObject();
            retObj.put("convertedZIPAttachmentID", convertedZIPAttachmentID);
            retObj.put("url", zipUrl);

        }
        catch (Exception e)
        {
            // The stack trace goes to standard output as well as to the log, but the returned
            // object carries only the message.
            e.printStackTrace(System.out);
            String msg = "TORROVEL WIREFRAMES Unexpected Exception: " + e.getMessage();
            _logger.error(msg);
            retObj = new JSONObject();
            retObj.put("error", msg);
        }

        _logger.debug("Torrovel Wireframes: migration steps COMPLETED");

        return retObj;
    }

    /**
     * Removes the named attachment from the content if it exists. A missing name is a no-op rather
     * than an error.
     */
    @Override
    public void deleteAttachment(ContentEntityObject ceo, String projectFilename) throws Exception
    {
        Attachment attachment = _attachmentManager.getAttachment(ceo, projectFilename);

        if (attachment != null)
            _attachmentManager.removeAttachmentFromServer(attachment);
    }

    /**
     * Writes the given text as UTF-8 into a temp file; in migrate this is a mockup with rewritten
     * image references. It describes the file like createFileDataFromAttachment, keeping the
     * attachment's own name and media type. The caller must delete the file.
     */
    public JSONObject createFileDataFromAttachmentAndString(Attachment attachment, String content) throws Exception
    {
        JSONObject obj = new JSONObject();
        File tempAttachmentFile = createTempFile("torrovel_", ".tmp");
        String tempAttachmentFilename = tempAttachmentFile.toString();
        BufferedWriter out = new BufferedWriter(new FileWriter(tempAttachmentFile, StandardCharsets.UTF_8));
        out.write(content);
        out.close();

        obj.put("filename", attachment.getFileName());
        obj.put("mimetype", attachment.getMediaType());
        obj.put("file", new File(tempAttachmentFilename));

        return obj;
    }

    /**
     * Sorts the latest attachment versions of the content. .bmml files go to mockupList and into
     * mockupsHistory under their file name, and JPEG, PNG and GIF media types go to imageList.
     * Both kinds get a contentData entry keyed by attachment id that holds the attachment itself,
     * and both are added to attachmentList; anything else is ignored. The output collections are
     * only appended to, never cleared.
     */
    public void getFilesToMigrateAttached(ContentEntityObject ceo, ArrayList<Attachment> attachmentList, ArrayList<Attachment> mockupList, ArrayList<Attachment> imageList, JSONObject contentData, JSONObject mockupsHistory)
    {
        List versions = _attachmentManager.getLatestVersionsOfAttachments(ceo);

        Iterator iter = versions.iterator();

        while (iter.hasNext())
        {
            Attachment attachment = (Attachment) iter.next();
            String filename = attachment.getFileName();

            // The file name test is case-sensitive, so an attachment named "Home.BMML" is not
            // treated as a mockup.
            if (filename.endsWith(".bmml"))
            {
                JSONArray history = (JSONArray) mockupsHistory.get(attachment.getFileName());
                Boolean gotcha = false;

                // When the name was seen before, the attachment is inserted at the front if it was
                // created after an entry already stored, and otherwise appended, which moves later
                // versions toward index 0.
                if (history != null && history.size() > 0)
                {
                    Iterator historyIter = history.iterator();

                    while (historyIter.hasNext())
                    {
                        Attachment historyAttachment = (Attachment) historyIter.next();

                        if (attachment.getCreationDate().after(historyAttachment.getCreationDate()))
                        {
                            history.add(0, attachment);
                            gotcha = true;
                        }
                    }

                    if (!gotcha)
                        history.add(attachment);
                }
                else
                {
                    history = new JSONArray();
                    history.add(attachment);
                    mockupsHistory.put(attachment.getFileName(), history);
                }

                attachmentList.add(attachment);
                mockupList.add(attachment);
                JSONObject content = new JSONObject();
                content.put("attachment", attachment);
                contentData.put(attachment.getId(), content);
            }
            else
            {
                if (isImage(attachment.getMediaType()))
                {
                    attachmentList.add(attachment);
                    imageList.add(attachment);
                    JSONObject content = new JSONObject();
                    content.put("attachment", attachment);
                    contentData.put(attachment.getId(), content);
                }
            }
        }
    }

    /**
     * Attaches a temporary file to the current page
     *
     * @param pageID id of the current page
     * @param draftID id of the current draft
     * @param file temporary file to attach to the page
     * @param userName current user name
     * @param fileName filename of the attached file
     */
    @Override
    public String addAttachment(String pageID, String draftID, File file, String fileName, String userName) throws Exception
    {
        // Returns the attachment's content id as a string. It returns null when the page or draft
        // can't be resolved or when writing the data fails with an IOException; other failures
        // propagate.
        String   attachmentID = null;
        // The media type comes from the fileName argument, not from the file's contents, so naming
        // an upload "x.png" marks it image/png.
        String   contentType = getMimeType(fileName);
        long     sizeInBytes = file.length();
        ContentEntityObject ceo = getContentObject(pageID, draftID);
        ConfluenceUser originalCurrentUser = null;
        boolean set_originalCurrentUser = false;

        if (ceo != null)
        {
            Attachment attachment = _attachmentManager.getAttachment(ceo, fileName);
            Attachment previousAttachment = null;

            // An existing attachment with the same name is cloned before it is changed, so
            // saveAttachment receives the earlier state as the previous version alongside the
            // updated object.
            if (attachment != null)
            {
                try
                {
                   previousAttachment = (Attachment) attachment.clone();
                }
                catch (Exception e)
                {
                   throw new UnsupportedOperationException(e.getMessage());
                }
            }
            else
            {
                attachment = new Attachment();
                attachment.setFileName(fileName);
            }

            // A logged-in user becomes both creator and last modifier. Without one, the userName
            // argument is looked up instead.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            try
            {
                if (user != null)
                {
                    attachment.setLastModifier(user);;
                    attachment.setCreator(user);
                }
                else
                {
                    // user is anonymous
                    //
                    if (userName != null && !userName.isEmpty())
                    {
                        String userToFind = userName;

                        // Names may arrive tagged with "confluenceServerUserId-";
                        // "confluenceServerUserId-user1" is looked up as "user1".
                        if (userToFind.contains("confluenceServerUserId-"))
                            userToFind = userToFind.substring("confluenceServerUserId-".length());

                        ConfluenceUser confluenceUser = FindUserHelper.getUserByUsername(userToFind);

                        _logger.debug("userName: " + userName + " userToFind: " + userToFind + " confluenceUser: " + confluenceUser );

                        if (confluenceUser != null)
                        {
                            // setting confluenceUser as the authenticated user thread so that the UI will get the userName instead of "Unknown User"
                            originalCurrentUser = AuthenticatedUserThreadLocal.get();

                            try
                            {
                                AuthenticatedUserThreadLocal.set(confluenceUser);
                                // The flag records that the thread-local was replaced, so the
                                // finally block after saving restores the original user only in
                                // that case. Without that restore, the borrowed identity would
                                // stay on the request thread.
                                set_originalCurrentUser = true;

                                user = AuthenticatedUserThreadLocal.get();

                                if (user != null)
                                {
                                    attachment.setLastModifier(user);
                                    attachment.setCreator(user);
                                }
                                else
                                {
                                    attachment.setLastModifier(confluenceUser);
                                    attachment.setCreator(confluenceUser);
                                 }
                            }
                            catch (Exception e)
                            {
                                _logger.error("exception trying to set AuthenticatedUserThreadLocal with " + confluenceUser.getName());
                            }
                        }
                   }
                }
            }
            catch (Exception e)
            {
                _logger.error("Unable to setLastModifierName or setCreatorName with " + (user !=null? user.getName() : userName));
            }

            // Size and media type are set on every call, for a fresh attachment and for an updated
            // one alike.
            attachment.setFileSize(sizeInBytes);
            attachment.setMediaType(contentType);
            ceo.addAttachment(attachment);

            // The file is opened only for the save and closed by try-with-resources. The caller
            // remains responsible for deleting the file itself.
            try (InputStream attachmentData = new FileInputStream(file))
            {
                _attachmentManager.saveAttachment(attachment, previousAttachment, attachmentData);
                attachmentID = Long.toString(attachment.getContentId().asLong());
            }
            catch (IOException e)
            {
                _logger.error("Unable to attach the file to platform");
            }
            finally
            {
                if (set_originalCurrentUser)
                    AuthenticatedUserThreadLocal.set(originalCurrentUser);
            }
        }

        return attachmentID;
    }

    /**
     * platformArchiveID prefix "att" must be removed
     *
     * @param platformArchiveID platformArchiveID route "att<numeric platformArchiveID>"
     * @return numerid platformArchiveID
     */
    private String getNumericPlatformArchiveID(String platformArchiveID)
    {
        // Only a leading "att" is removed: "att123" gives "123", an id that is already numeric is
        // returned unchanged, and "xatt1" is left alone.
        return platformArchiveID.replaceFirst("^att", "");
    }

    /**
     * Returns the role of the current user
     *
     * @param contentID id of the current page or draft
     * @param draftStatus true if contentID refers to a draft
     */
    @Override
    public Role getRole(String contentID, boolean draftStatus)
    {
        User userAuthenticated = AuthenticatedUserThreadLocal.get();
        boolean hasBrowsePermissions, hasEditPermissions, isLicenseActive;
        ContentEntityObject ceo;

        // draftStatus picks which argument of getContentObject receives contentID, so a draft id
        // is tried as a draft before being tried as plain content.
        if (draftStatus)
            ceo = getContentObject(null, contentID);
        else
            ceo = getContentObject(contentID, null);

        hasBrowsePermissions = _permissionManager.hasPermission(userAuthenticated, Permission.VIEW, ceo);
        hasEditPermissions = hasBrowsePermissions && _permissionManager.hasPermission(userAuthenticated, Permission.EDIT, ceo);
        isLicenseActive = _licenseManager.canAddOrEdit(userAuthenticated);

        // ROLE_ADMIN needs view, edit and an active license together. Otherwise, view alone gives
        // ROLE_VIEWER and no view gives ROLE_NO_ACCESS. For example, a user with view and edit but
        // no license gets ROLE_VIEWER; this method never returns ROLE_EDITOR or ROLE_COMMENTER.
        return isLicenseActive && hasEditPermissions ?
            Role.ROLE_ADMIN : !hasBrowsePermissions ?
                Role.ROLE_NO_ACCESS : Role.ROLE_VIEWER;
    }

    /**
     * Returns the role of the current user
     *
     * @param contentID id of the current page or draft
     * @param platformArchiveID id reference to the attachment
     * @param draftStatus true if contentID refers to a draft
     */
    @Override
    public Role getRole(String contentID, String platformArchiveID, boolean draftStatus)
    {
        User userAuthenticated = AuthenticatedUserThreadLocal.get();
        boolean hasBrowsePermissions, hasEditPermissions, isLicenseActive;

        // With a platformArchiveID, permissions are checked on that attachment directly, found by
        // its numeric id once the att prefix is removed. A non-numeric id throws
        // NumberFormatException.
        if (platformArchiveID != null && !platformArchiveID.isEmpty())
        {
            long id = Long.parseLong(getNumericPlatformArchiveID(platformArchiveID));
            Attachment project = _attachmentManager.getAttachment(id);

            hasBrowsePermissions = _permissionManager.hasPermission(userAuthenticated, Permission.VIEW, project);
            hasEditPermissions = hasBrowsePermissions && _permissionManager.hasPermission(userAuthenticated, Permission.EDIT, project);
            isLicenseActive = _licenseManager.canAddOrEdit(userAuthenticated);
        }
        else
        {
            ContentEntityObject ceo;

            if (draftStatus)
                ceo = getContentObject(null, contentID);
            else
                ceo = getContentObject(contentID, null);

            // Without one, the project attachment is found on the content by a name built from
            // contentID plus .bmpr, and permissions are checked on that attachment rather than on
            // the page.
            String attachmentFileName = "TorrovelProject_" + contentID + ".bmpr";
            Attachment project = _attachmentManager.getAttachment(ceo, attachmentFileName);

            hasBrowsePermissions = _permissionManager.hasPermission(userAuthenticated, Permission.VIEW, project);
            hasEditPermissions = hasBrowsePermissions && _permissionManager.hasPermission(userAuthenticated, Permission.EDIT, project);
            isLicenseActive = _licenseManager.canAddOrEdit(userAuthenticated);
        }

        // Same three-way outcome as the two-argument overload: admin, no access or viewer.
        return isLicenseActive && hasEditPermissions ?
            Role.ROLE_ADMIN : !hasBrowsePermissions ?
                Role.ROLE_NO_ACCESS : Role.ROLE_VIEWER;
    }

    /**
     * Loads a stored project into ActiveObjects and returns the new random archive id. Given a
     * platformArchiveID, the attachment is read by id and a BasPlatformInfo row is added that
     * links the archive id to the platform id, site id, name and info; later lookups and gardening
     * rely on that row. Without a platformArchiveID, the page's project attachment named from
     * contentID is loaded and no platform info row is written.
     */
    @Override
    public String loadBmprFromPlatform(String contentID, String platformArchiveID, String platformSiteId, String platformArchiveName, String platformInfo) throws Exception
    {
        String   basArchiveID;

        if (platformArchiveID != null && !platformArchiveID.isEmpty())
        {
            long id = Long.parseLong(getNumericPlatformArchiveID(platformArchiveID));
            Attachment project = _attachmentManager.getAttachment(id);

            basArchiveID = loadFromPlatform(project, contentID);
            addPlatformInfo(basArchiveID, platformArchiveID, platformSiteId, platformArchiveName, platformInfo);
        }
        else
        {
            ContentEntityObject ceo = getContentObject(contentID, null);
            String attachmentFileName = "TorrovelProject_" + contentID + ".bmpr";
            Attachment project = _attachmentManager.getAttachment(ceo, attachmentFileName);

            basArchiveID = loadFromPlatform(project, contentID);
        }

        return basArchiveID;
    }

    /**
     * Copies the attachment into a temp .bmpr file and opens it as an SQLite database through
     * JDBC. It dumps every table with dump("All") and replays the dump into ActiveObjects under a
     * fresh UUID. The connection is closed by try-with-resources before the finally block deletes
     * the temp file, and a failed delete is only logged.
     */
    private String loadFromPlatform(Attachment project, String contentID) throws Exception
    {
        File tempFile = createTempFile("torrovel_" + contentID + "_", ".bmpr");
        String dbFilename = tempFile.toString();

        try
        {
            copyAttachmentToTemporaryFile(project, _attachmentManager, dbFilename, _logger);

            String basArchiveID = UUID.randomUUID().toString();

            // Loading the driver class registers the SQLite JDBC driver with DriverManager before
            // the jdbc:sqlite: URL is opened.
            Class.forName("org.sqlite.JDBC");

            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename))
            {
                TorrovelArchiveSqlite torrovelArchive = new TorrovelArchiveSqlite(connection);
                JSONObject dump = torrovelArchive.dump("All");

                createFromDump(basArchiveID, dump);
            }

            return basArchiveID;
        }
        finally
        {
            if (!tempFile.delete())
                _logger.error("Failed to delete temp file");
        }
    }

    /**
     * Writes the attachment's full content to destFilename in one call, overwriting any existing
     * file. Failures are logged at debug level and rethrown unchanged.
     */
    private void copyAttachmentToTemporaryFile(Attachment attachment, AttachmentManager _attachmentManager, String destFilename, Logger _logger) throws Exception
    {
        try
        {
            byte[] buffer = getBytesAttachmentContent(attachment, _attachmentManager, _logger);

            try (FileOutputStream outputStream = new FileOutputStream(destFilename))
            {
                outputStream.write(buffer, 0, buffer.length);
            }
        }
        catch (Exception e)
        {
            _logger.debug("Unable to copy attachment to a temporary file: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Reads the attachment fully into memory, closing the stream through try-with-resources. It
     * returns null only when the manager gives no stream.
     */
    private byte[] getBytesAttachmentContent(Attachment attachment, AttachmentManager _attachmentManager, Logger _logger) throws Exception
    {
        byte[] attachmentBytes = null;

        try (InputStream input = _attachmentManager.getAttachmentData(attachment))
        {
            if (input != null) {
                attachmentBytes = slurpByteData(input, _logger);
            }
        }

        return attachmentBytes;
    }

    /**
     * Copies the stream into buffer in 16 KB chunks until read returns -1. An IOException is
     * logged and rethrown, and whatever was already copied stays in the buffer.
     */
    private void slurpByteData(InputStream in, ByteArrayOutputStream buffer, Logger _logger) throws IOException
    {
        try
        {
            byte[] data = new byte[16384];
            int nRead;

            while ((nRead = in.read(data, 0, data.length)) != -1)
                buffer.write(data, 0, nRead);

            buffer.flush();
        }
        catch (IOException e)
        {
            _logger.debug("slurpByteData exception: " + e);
            throw e;
        }
    }

    /**
     * Convenience form that returns the whole content as a new byte array.
     */
    private byte[] slurpByteData(InputStream in, Logger _logger) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        slurpByteData(in, buffer, _logger);
        return buffer.toByteArray();
    }

    /**
     * Stores a base64 payload under a new random key, separate from the token passed in. The
     * caller needs the returned object's key to find or delete it again.
     */
    @Override
    public BasTempObject addTempObject(String token, String filename, String mimeType, String base64Data)
    {
        BasTempObject basTempObject = _ao.create(BasTempObject.class);

        basTempObject.setToken(token);

        String key = java.util.UUID.randomUUID().toString();

        basTempObject.setFilename(filename);
        basTempObject.setMimeType(mimeType);
        basTempObject.setBase64Data(base64Data);
        basTempObject.setKey(key);
        basTempObject.save();

        return basTempObject;
    }

    /**
     * Deletes the first object with that key and returns it, or returns null when none matches.
     */
    @Override
    public BasTempObject deleteTempObject(String key)
    {
        BasTempObject basTempObject = findTempObject(key);

        if (basTempObject != null)
            _ao.delete(basTempObject);

        return basTempObject;
    }

    /**
     * Key lookup returning the first match or null. Keys from addTempObject are random UUIDs.
     */
    private BasTempObject findTempObject(String key)
    {
        BasTempObject ret = null;
        BasTempObject [] basTempObject = _ao.find(BasTempObject.class, "KEY = ?", key);

        if (basTempObject.length > 0)
            ret = basTempObject[0];

        return ret;
    }

    /**
     * Creates a session with a random token and a random user id that is unrelated to username,
     * stamped with the current time. _gardeningIsNeeded treats a session stamped more than a day
     * ago as expired, so refreshSession must be called to keep a session counting as active.
     */
    @Override
    public BasSession addSession(String username, String userInfo, String archiveId, String role)
    {
        BasSession basSession = _ao.create(BasSession.class);
        long timestamp = System.currentTimeMillis();
        UUID token = java.util.UUID.randomUUID();
        UUID userId = java.util.UUID.randomUUID();

        basSession.setToken(token.toString());
        basSession.setArchiveId(archiveId);
        basSession.setUsername(username);
        basSession.setUserInfo(userInfo);
        basSession.setUserId(userId.toString());
        basSession.setSessionTimestamp(timestamp);
        basSession.setRole(role);
        basSession.save();

        return basSession;
    }

    /**
     * Deletes by token and returns the removed session, or null when the token is unknown.
     */
    @Override
    public BasSession deleteSession(String token)
    {
        BasSession basSession = findSession(token);

        if (basSession != null)
            _ao.delete(basSession);

        return basSession;
    }

    /**
     * Moves the session timestamp to now, which restarts its one-day expiry window. An unknown
     * token returns null and changes nothing.
     */
    @Override
    public BasSession refreshSession(String token)
    {
        long timestamp = System.currentTimeMillis();
        BasSession basSession = findSession(token);

        if (basSession != null)
        {
            basSession.setSessionTimestamp(timestamp);
            basSession.save();
        }

        return basSession;
    }

    /**
     * Copies every session row into a mutable list; reset uses it to delete them all.
     */
    @Override
    public List<BasSession> allSession()
    {
        return Lists.newArrayList(_ao.find(BasSession.class));
    }

    /**
     * All sessions of one archive. Gardening uses this both to judge whether the archive is active
     * and, in _doGardening, to delete them.
     */
    @Override
    public List<BasSession> getAllBasSessions(String basArchiveId)
    {
        return Lists.newArrayList(_ao.find(BasSession.class, "ARCHIVE_ID = ?", basArchiveId));
    }

    /**
     * First session of the archive with the given user id, or null.
     */
    @Override
    public BasSession getBasSessionForUser(String basArchiveId, String userID)
    {
        BasSession ret = null;
        BasSession [] list = _ao.find(BasSession.class, "ARCHIVE_ID = ? AND USER_ID = ?", basArchiveId, userID);

        if (list.length > 0)
            ret = list[0];

        return ret;
    }

    /**
     * Session lookup by token. Tokens are random UUIDs, and the first row is returned if several
     * share one.
     */
    @Override
    public BasSession findSession(String token)
    {
        BasSession ret = null;
        BasSession [] basSession = _ao.find(BasSession.class, "TOKEN = ?", token);

        if (basSession.length > 0)
            ret = basSession[0];

        return ret;
    }


    /**
     * Records the link between an archive id and its platform attachment. The att prefix is
     * stripped first, so "att42" is stored as "42", and findPlatformInfo strips it the same way
     * before searching. The timestamp set here starts the age clock that tablesGardening compares
     * with its days limit.
     */
    @Override
    public BasPlatformInfo addPlatformInfo(String basArchiveId, String platformArchiveId, String platformSiteId, String platformArchiveName, String platformInfo) throws Exception
    {
        BasPlatformInfo basPlatformInfo = _ao.create(BasPlatformInfo.class);

        if (basPlatformInfo == null)
            throw new Exception("Unable to create platform info");

        String numericPlatformArchiveID = getNumericPlatformArchiveID(platformArchiveId);

        basPlatformInfo.setBasArchiveId(basArchiveId);
        basPlatformInfo.setPlatformArchiveId(numericPlatformArchiveID);
        basPlatformInfo.setPlatformSiteId(platformSiteId);
        basPlatformInfo.setPlatformArchiveName(platformArchiveName);
        basPlatformInfo.setPlatformInfo(platformInfo);
        basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
        basPlatformInfo.save();

        return basPlatformInfo;
    }

    /**
     * Replaces the stored platform info JSON and resets the gardening age clock. _checkArchive
     * later reads ArchiveRevision from this JSON to decide whether the archive changed.
     */
    @Override
    public BasPlatformInfo updatePlatformInfo(BasPlatformInfo basPlatformInfo, String platformInfo) throws Exception
    {
        basPlatformInfo.setPlatformInfo(platformInfo);
        basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
        basPlatformInfo.save();

        return basPlatformInfo;
    }

    /**
     * Resets the age clock without changing any data. tablesGardening calls it on rows whose
     * timestamp is still 0, so they start ageing from that run.
     */
    @Override
    public void touchPlatformInfo(BasPlatformInfo basPlatformInfo) throws Exception
    {
        basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
        basPlatformInfo.save();
    }

    /**
     * Changes the site id and resets the age clock.
     */
    @Override
    public BasPlatformInfo updatePlatformSiteID(BasPlatformInfo basPlatformInfo, String platformSiteID) throws Exception
    {
        basPlatformInfo.setPlatformSiteId(platformSiteID);
        basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
        basPlatformInfo.save();

        return basPlatformInfo;
    }

    /**
     * Finds the platform info for an attachment id. When exactly one row has that id, it is
     * returned even if its site id differs, and its site id is overwritten with the requested one
     * and saved. With zero or several rows, only a row whose site id equals platformSiteId is
     * returned, otherwise null. For example, one row with site A and a request for site B returns
     * that row, now saved with site B.
     */
    @Override
    public BasPlatformInfo findPlatformInfo(String platformArchiveId, String platformSiteId)
    {
        BasPlatformInfo ret = null;
        String numericPlatformArchiveID = getNumericPlatformArchiveID(platformArchiveId);
        BasPlatformInfo [] basPlatformInfo = _ao.find(BasPlatformInfo.class, "PLATFORM_ARCHIVE_ID = ?", numericPlatformArchiveID);


        if (basPlatformInfo.length != 1)
        {
            for (BasPlatformInfo obj: basPlatformInfo)
            {
                if (obj.getPlatformSiteId().equals(platformSiteId))
                {
                    ret = obj;
                    break;
                }
            }
        }
        else
        {
            ret = basPlatformInfo[0];

            if (!ret.getPlatformSiteId().equals(platformSiteId))
            {
                _logger.debug("TORROVEL_WIREFRAMES platformSiteId " + platformSiteId + " Vs " + ret.getPlatformSiteId());

                ret.setPlatformSiteId(platformSiteId);
                ret.save();

                _logger.debug("TORROVEL_WIREFRAMES after save: platformSiteId " + platformSiteId + " Vs " + ret.getPlatformSiteId());
            }
        }

        return ret;
    }

    /**
     * Lookup by archive id that returns the first row or null. _checkArchive, deletePlatformInfo
     * and getUsersInfoAndSettings's counterpart all treat an archive as having one such row.
     */
    @Override
    public BasPlatformInfo findPlatformInfo(String basArchiveId)
    {
        BasPlatformInfo ret = null;
        BasPlatformInfo [] basPlatformInfo = _ao.find(BasPlatformInfo.class, "BAS_ARCHIVE_ID = ?", basArchiveId);

        if (basPlatformInfo.length > 0)
            ret = basPlatformInfo[0];

        return ret;
    }

    /**
     * Deletes the first platform info row of the archive and returns it, or null when there is
     * none. Unlike _doGardening, it leaves the archive's other rows in place.
     */
    @Override
    public BasPlatformInfo deletePlatformInfo(String basArchiveId)
    {
        BasPlatformInfo basPlatformInfo = findPlatformInfo(basArchiveId);

        if (basPlatformInfo != null)
            _ao.delete(basPlatformInfo);

        return basPlatformInfo;
    }

    /**
     * Deletes everything stored for the archive in one ActiveObjects transaction, so the deletes
     * commit or roll back together. The order is resources, archive users, comments, thumbnails,
     * branches, info rows and sessions, and then the platform info row itself.
     */
    protected void _doGardening(final ActiveObjects ao, final BasPlatformInfo platformInfo)
    {
        ao.executeInTransaction(new TransactionCallback<Object>()
        {
            @Override
            public Object doInTransaction()
            {
                String basArchiveId = platformInfo.getBasArchiveId();

                for (BarResource resource:getAllResources(basArchiveId))
                    ao.delete(resource);

                for (BarUser user:getAllArchiveUsers(basArchiveId))
                    ao.delete(user);

                for (BarComment comment:getAllComments(basArchiveId))
                    ao.delete(comment);

                for (BarThumbnail thumbnail:getThumbnails(basArchiveId))
                    ao.delete(thumbnail);

                for (BarBranch branch:getBranches(basArchiveId))
                    ao.delete(branch);

                for (BarInfo info:getAllInfo(basArchiveId))
                    ao.delete(info);

                for (BasSession session:getAllBasSessions(basArchiveId))
                    ao.delete(session);

                ao.delete(platformInfo);

                return null;
            }
        });
    }

    /**
     * Decides whether an archive may be removed. With no sessions at all the answer is true.
     * Otherwise, sessions stamped more than a day ago count as expired, and if any session is
     * still fresh the archive is in use and the answer is false. If all sessions are expired, the
     * first expired one is handed to _checkArchive to confirm the archive still has the revision
     * last recorded in platform info; an exception from that check is logged and also gives false.
     */
    protected boolean _gardeningIsNeeded(BasPlatformInfo platformInfo)
    {
        boolean ret = false;
        Date dateNow = new Date();

        List<BasSession> activeSessions = getAllBasSessions(platformInfo.getBasArchiveId());
        List<BasSession> expiredBasSession = new ArrayList<BasSession>();

        if (activeSessions.size() == 0)
        {
            return true;
        }

        // Iterates over a copy, so removing expired sessions from activeSessions doesn't disturb
        // the loop.
        for (BasSession session: new ArrayList<BasSession>(activeSessions))
        {
            // Worked case: a session refreshed 25 hours ago gives a difference of 90,000,000 ms,
            // which is above 86,400,000, so it is expired. One refreshed 23 hours ago stays active
            // and blocks gardening.
            if ((dateNow.getTime() - session.getSessionTimestamp()) > MILLISECS_IN_A_DAY)
            {
                expiredBasSession.add(session);
                activeSessions.remove(session);
            }
        }

        if (activeSessions.size() == 0)
        {
            try
            {
                ret = _checkArchive(expiredBasSession.get(0));
            }
            catch (Exception e)
            {
                _logger.debug("_gardeningIsNeeded: failing to sync the archive" + e.getMessage());
            }
        }
        else
        {
            _logger.debug("_gardeningIsNeeded: unable to sync the archive, archive in use");
        }

        return ret;
    }

    /**
     * Opens the archive through the session's token and dumps it into a throwaway SQLite file,
     * which the finally block deletes. The dump isn't kept, so the effect of this step is that a
     * read failure sets error and makes the result false. Otherwise it returns true when the
     * archive's current ArchiveRevision equals the one recorded in the platform info JSON, or when
     * both are absent: recorded "12" with current 12 gives true, while current 13 gives false.
     */
    private boolean _checkArchive(BasSession basSession) throws Exception
    {
        boolean bRet = false;
        TorrovelArchive torrovelArchive = null;
        JSONObject ret = new JSONObject();
        File toUpload = null;
        boolean error = false;

        String archiveId = basSession.getArchiveId();
        BasPlatformInfo basPlatformInfo = findPlatformInfo(archiveId);

        if (basPlatformInfo != null)
        {
            JSONParser parser = new JSONParser();

            try
            {
                Class.forName("org.sqlite.JDBC");

                toUpload = createTempFile("torrovel_project_", ".bmpr");
                String dbFilename = toUpload.toString();

                try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename))
                {
                    TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);

                    torrovelArchive = openBarAO(basSession.getToken());

                    JSONObject dump  = torrovelArchive.dump("All");

                    tmpBMPR.createFromDump(dump);
                }
            }
            catch (Exception e)
            {
                error = true;
                ret.put("error", e.toString());
            }
            finally
            {
                if (toUpload != null)
                    toUpload.delete();

                JSONObject archivePlatformInfo = null;
                String platformArchiveID = basPlatformInfo.getPlatformArchiveId();
                String archiveRevision = null;
                String prevArchiveRevision = null;
                String platformInfo = basPlatformInfo.getPlatformInfo();

                if (error)
                {
                    _logger.error("Unexpected error: " + ret.toJSONString());
                }
                else
                {
                    // With no platform info JSON, both revisions stay null, which counts as a
                    // match.
                    if (platformInfo != null && !platformInfo.isEmpty())
                    {
                        archivePlatformInfo = (JSONObject) parser.parse(basPlatformInfo.getPlatformInfo());
                        prevArchiveRevision = (String) archivePlatformInfo.get("ArchiveRevision");

                        archiveRevision = torrovelArchive.getArchiveAttributes().get("ArchiveRevision").toString();
                    }

                    _logger.debug("platformArchiveID: " + platformArchiveID + " prevArchiveRevision: " + prevArchiveRevision + " archiveRevision: " + archiveRevision);

                    // Both sides are parsed as longs, so "012" and "12" compare equal. A
                    // non-numeric value throws NumberFormatException out of the method, which
                    // _gardeningIsNeeded catches and treats as false.
                    if ((prevArchiveRevision != null && archiveRevision != null && Long.parseLong(archiveRevision) == Long.parseLong(prevArchiveRevision)) || (prevArchiveRevision == null && archiveRevision == null))
                    {
                        bRet = true;
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Builds an ActiveObjects-backed archive view for the session's archive, passing this service
     * and the user info parsed from the session's stored JSON.
     */
    private TorrovelArchive openBarAO(String token) throws Exception
    {
        BasSession basSession = findSession(token);
        JSONParser parser = new JSONParser();
        JSONObject userInfo = (JSONObject) parser.parse(basSession.getUserInfo());
        String basArchiveId = basSession.getArchiveId();
        return new TorrovelArchiveAO(this, basArchiveId, userInfo);
    }

    /**
     * Delegates to the compatibility service; tablesGardening skips all work while this is true.
     */
    @Override
    public boolean isReadOnlyAccessModeEnabled()
    {
        return _accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    /**
     * Runs one gardening pass. It does nothing on a weekday not listed in daysEnabled, and an
     * empty array allows every day. A platform info row with timestamp 0 is only touched, so its
     * age starts now. Other rows whose days left reach 0 or less are checked with
     * _gardeningIsNeeded and deleted, stopping after maxTables deletions unless maxTables is 0 or
     * negative.
     */
    @Override
    public void tablesGardening(int days, int[] daysEnabled, int maxTables)
    {
        // No gardening while Confluence is in read-only access mode
        Calendar c = Calendar.getInstance();
        Date dateNow = new Date();
        c.setTime(dateNow);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in the server's default
        // time zone, so the default daysEnabled [1,7] allows weekends only.
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        if (!isReadOnlyAccessModeEnabled() && (daysEnabled.length == 0 || ArrayUtils.contains(daysEnabled, dayOfWeek)))
        {
            int gardeningCounter = 0;

            for (BasPlatformInfo platformInfo :allPlatformInfo())
            {
                long platformInfoTimestamp = platformInfo.getPlatformInfoTimestamp();

                if (platformInfoTimestamp == 0)
                {
                    try
                    {
                        touchPlatformInfo(platformInfo);
                    }
                    catch (Exception e)
                    {
                        _logger.debug("ERROR: unable to touchPlatformInfo " + e.getMessage());
                    }
                }
                else
                {
                    // The long division truncates toward zero before Math.floor sees the value, so
                    // floor changes nothing. With days 31, a row stamped 40 days ago gives -9. A
                    // row stamped 30.5 days ago leaves half a day, which truncates to 0, so it
                    // already qualifies.
                    int daysLeft = (int) Math.floor((platformInfoTimestamp + days * MILLISECS_IN_A_DAY - dateNow.getTime()) / MILLISECS_IN_A_DAY);

                    // The conditions short-circuit left to right. The expensive _gardeningIsNeeded
                    // check, which may dump a whole archive, therefore runs only for old rows and
                    // only while the limit allows more deletions.
                    if (daysLeft <= 0 && (gardeningCounter < maxTables || maxTables <= 0) && _gardeningIsNeeded(platformInfo))
                    {
                        _doGardening(_ao, platformInfo);
                        ++gardeningCounter;
                    }
                }
            }
        }
    }

    /**
     * Snapshot of all platform info rows. tablesGardening deletes rows while iterating it, and
     * because the list is a separate ArrayList, those deletes don't change it.
     */
    @Override
    public List<BasPlatformInfo> allPlatformInfo()
    {
        return Lists.newArrayList(_ao.find(BasPlatformInfo.class));
    }

    @Override
    public List<BarBranch> allBarBranches()
    {
        return Lists.newArrayList(_ao.find(BarBranch.class));
    }

    @Override
    public List<BarInfo> allBarInfo()
    {
        return Lists.newArrayList(_ao.find(BarInfo.class));
    }

    @Override
    public List<BarResource> allBarResources()
    {
        return Lists.newArrayList(_ao.find(BarResource.class));
    }

    @Override
    public List<BarThumbnail> allBarThumbnails()
    {
        return Lists.newArrayList(_ao.find(BarThumbnail.class));
    }

    @Override
    public List<BarUser> allBarUsers()
    {
        return Lists.newArrayList(_ao.find(BarUser.class));
    }

    @Override
    public List<BarComment> allBarComments()
    {
        return Lists.newArrayList(_ao.find(BarComment.class));
    }

    /**
     * Deletes, one row at a time and outside any transaction, every row of sessions, platform
     * info, branches, info, resources, thumbnails, archive users and comments across all archives.
     * Temp objects, user events, app settings and real-time subscriptions are kept.
     */
    @Override
    public void reset()
    {
        for (BasSession session :allSession())
            _ao.delete(session);

        for (BasPlatformInfo platformInfo :allPlatformInfo())
            _ao.delete(platformInfo);

        for (BarBranch elem :allBarBranches())
            _ao.delete(elem);

        for (BarInfo elem :allBarInfo())
            _ao.delete(elem);

        for (BarResource elem :allBarResources())
            _ao.delete(elem);

        for (BarThumbnail elem :allBarThumbnails())
            _ao.delete(elem);

        for (BarUser elem :allBarUsers())
            _ao.delete(elem);

        for (BarComment elem :allBarComments())
            _ao.delete(elem);
    }


    @Override
    public List<BarThumbnail> getThumbnails(String basArchiveId)
    {
        return Lists.newArrayList(_ao.find(BarThumbnail.class, "BAS_ARCHIVE_ID = ?", basArchiveId));
    }

    @Override
    public List<BarBranch> getBranches(String basArchiveId)
    {
        return Lists.newArrayList(_ao.find(BarBranch.class, "BAS_ARCHIVE_ID = ?", basArchiveId));
    }

    /**
     * First branch matching the archive and branch id, or null; setBranchAttributes reports 0 when
     * it gets null.
     */
    private BarBranch getBranch(String basArchiveId, String branchId )
    {
        BarBranch ret = null;
        BarBranch [] list = _ao.find(BarBranch.class, "BAS_ARCHIVE_ID = ? AND BRANCH_ID = ?", basArchiveId, branchId);

        if (list.length > 0)
            ret = list[0];

        return ret;
    }

    /**
     * Reads one archive key-value row. createArchiveData doesn't prevent duplicates, so when two
     * rows share a name, the first one the query returns wins.
     */
    @Override
    public BarInfo getInfo(String basArchiveId,  String key)
    {
        BarInfo [] info = _ao.find(BarInfo.class, "BAS_ARCHIVE_ID = ? AND NAME = ?", basArchiveId, key);
        BarInfo ret = null;

        if (info.length  > 0)
            ret = info[0];

        return ret;
    }

    /**
     * Returns the stored string for the key. A missing key makes getInfo return null, and this
     * call then throws NullPointerException.
     */
    @Override
    public String getArchiveData(String basArchiveId, String key)
    {
        BarInfo info = getInfo(basArchiveId, key);

        return info.getValue();
    }

    /**
     * Updates an existing key only and returns 1, or returns 0 when the key was never created;
     * createArchiveData is the way to add one.
     */
    @Override
    public int setArchiveData(String basArchiveId, String key, String value)
    {
        BarInfo info = getInfo(basArchiveId, key);
        int ret = 0;

        if (info != null)
        {
            info.setValue(value);
            info.save();
            ret = 1;
        }

        return ret;
    }

    /**
     * Always inserts a new row and returns 1, even when the name already exists for the archive.
     */
    @Override
    public int createArchiveData(String basArchiveId, String key, String value)
    {
        BarInfo info = _ao.create(BarInfo.class);
        info.setBasArchiveId(basArchiveId);
        info.setName(key);
        info.setValue(value);
        info.save();

        return 1;
    }

    /**
     * Parses the ArchiveRevision row as a long; createBasArchiveInfo seeds it with "0".
     */
    @Override
    public Long getArchiveRevision(String basArchiveId)
    {
        return Long.parseLong(getArchiveData(basArchiveId, "ArchiveRevision"));
    }

    /**
     * Reads the value, adds one and writes it back, so a stored "41" becomes "42".
     */
    @Override
    public void incrementArchiveRevision(String basArchiveId)
    {
        BarInfo info = getInfo(basArchiveId, "ArchiveRevision");
        Long rev = Long.parseLong(info.getValue()) + 1;

        info.setValue(rev.toString());
        info.save();
    }

    @Override
    public List<BarResource> getAllResourcesForBranch(String basArchiveId, String branchID)
    {
        return Lists.newArrayList(_ao.find(BarResource.class, "BAS_ARCHIVE_ID = ? AND BRANCH_ID = ?", basArchiveId, branchID));
    }

    @Override
    public List<BarResource> getAllResources(String basArchiveId)
    {
        return Lists.newArrayList(_ao.find(BarResource.class, "BAS_ARCHIVE_ID = ?", basArchiveId));
    }

    @Override
    public List<BarComment> getAllComments(String basArchiveId)
    {
        return Lists.newArrayList(_ao.find(BarComment.class, "BAS_ARCHIVE_ID = ?", basArchiveId));
    }

    @Override
    public List<BarUser> getAllArchiveUsers(String basArchiveId)
    {
        return Lists.newArrayList(_ao.find(BarUser.class, "BAS_ARCHIVE_ID = ?", basArchiveId));
    }

    @Override
    public List<BarInfo> getAllInfo(String basArchiveId)
    {
        return Lists.newArrayList(_ao.find(BarInfo.class, "BAS_ARCHIVE_ID = ?", basArchiveId));
    }


    /**
     * Resource ids are checked with validateIDs, and only then quoted into the IN list, which is
     * built as text; the archive and branch ids are bound as parameters. Ids a and b give
     * RESOURCE_ID IN ('a','b'). Any id that fails validation throws before a query runs.
     */
    @Override
    public List<BarResource> getResources(String basArchiveId, String [] resourceIDs, String branchID) throws Exception
    {
        ArrayList<String> quotedIDs = new ArrayList<String>();

        if (!TorrovelArchive.validateIDs(resourceIDs))
            throw new Exception("Invalid IDs");

        for (String resourceID : resourceIDs)
        {
            quotedIDs.add("'" + resourceID + "'");
        }

        String idsString = String.join(",", quotedIDs);

        return Lists.newArrayList(_ao.find(BarResource.class,  Query.select().
            where("BAS_ARCHIVE_ID = ? AND BRANCH_ID = ? AND RESOURCE_ID IN (" + idsString  +")", basArchiveId, branchID)));
    }

    /**
     * Uses the same quoting scheme as getResources, without a branch filter. An empty id array
     * returns an empty list without querying, because the IN clause would have nothing in it.
     */
    @Override
    public List<BarComment> getComments(String basArchiveId, String [] commentsIDs) throws Exception
    {
        ArrayList<String> quotedIDs = new ArrayList<String>();

        if (!TorrovelArchive.validateIDs(commentsIDs))
            throw new Exception("Invalid IDs");

        if (commentsIDs.length > 0)
        {
            for (String commentsID : commentsIDs)
            {
                quotedIDs.add("'" + commentsID + "'");
            }

            String idsString = String.join(",", quotedIDs);

            return Lists.newArrayList(_ao.find(BarComment.class, Query.select()
                    .where("BAS_ARCHIVE_ID = ? AND COMMENT_ID IN (" + idsString  +")", basArchiveId)));
        }

        return Lists.newArrayList();
    }

    /**
     * Matches the ids in every branch of the archive; deleteResources without a branch uses it to
     * remove a resource from all branches.
     */
    @Override
    public List<BarResource> getResources(String basArchiveId, String [] resourceIDs) throws Exception
    {
        ArrayList<String> quotedIDs = new ArrayList<String>();

        if (!TorrovelArchive.validateIDs(resourceIDs))
            throw new Exception("Invalid IDs");

        for (String resourceID : resourceIDs)
        {
            quotedIDs.add("'" + resourceID + "'");
        }

        String idsString = String.join(",", quotedIDs);

        return Lists.newArrayList(_ao.find(BarResource.class,  Query.select().
            where("BAS_ARCHIVE_ID = ? AND RESOURCE_ID IN (" + idsString  +")", basArchiveId)));
    }
    
    /**
     * First resource with that id in that branch, or null. The set and move methods below return 0
     * when it is null.
     */
    @Override
    public BarResource getResource(String basArchiveId, String resourceID, String branchID) 
    {
        BarResource ret = null;
        BarResource [] list = _ao.find(BarResource.class, "BAS_ARCHIVE_ID = ? AND RESOURCE_ID = ? AND BRANCH_ID = ?", basArchiveId, resourceID, branchID);

        if (list.length > 0)
            ret = list[0];

        return ret;
    }

    private BarUser getArchiveUser(String basArchiveId, String userID)
    {
        BarUser ret = null;
        BarUser [] list = _ao.find(BarUser.class, "BAS_ARCHIVE_ID = ? AND USER_ID = ?", basArchiveId, userID);

        if (list.length > 0)
            ret = list[0];

        return ret;
    }

    private BarComment getComment(String basArchiveId, String commentID)
    {
        BarComment ret = null;
        BarComment [] list = _ao.find(BarComment.class, "BAS_ARCHIVE_ID = ? AND COMMENT_ID = ?", basArchiveId, commentID);

        if (list.length > 0)
            ret = list[0];

        return ret;
    }

    /**
     * Every copy of one resource across all branches of the archive.
     */
    @Override
    public List<BarResource> getResources(String basArchiveId, String resourceID)
    {
        return Lists.newArrayList(_ao.find(BarResource.class, "BAS_ARCHIVE_ID = ? AND RESOURCE_ID = ?", basArchiveId, resourceID));
    }

    /**
     * Replaces the resource's data in one branch and returns 1 when it was found and saved, 0
     * otherwise.
     */
    @Override
    public int setResourceData(String basArchiveId, String resourceID, String branchID, String data)
    {
        int ret = 0;
        BarResource resource = getResource(basArchiveId, resourceID, branchID);
        if (resource != null)
        {
            resource.setData(data);
            resource.save();
            ret = 1;
        }
        return ret;
    }

    /**
     * Replaces a comment's data and resets its readBy list to only the writer, keeping its other
     * attributes; readBy ["u1","u2"] written by u3 becomes ["u3"]. Returns the new attributes and
     * data. It returns an error object when the stored attributes don't parse, and an empty object
     * for an unknown comment.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject setCommentData(String basArchiveId, String commentID, String data, String userID)
    {
        JSONObject ret = new JSONObject();
        String errMessage = null;
        BarComment comment = getComment(basArchiveId, commentID);

        JSONObject attributes = null;

        if (comment != null)
        {
            JSONParser parser = new JSONParser();

            try
            {
                attributes = (JSONObject) parser.parse(comment.getAttributes());
            }
            catch (Exception e)
            {
                errMessage = e.getMessage();
                _logger.debug("ERROR: unable to set commant data " + errMessage);
            }

            if (attributes == null)
                ret.put("error", "Unable to set command data: " + errMessage);
            else
            {
                // readBy property
                JSONArray list = new JSONArray();
                list.add(userID);

                attributes.put("readBy", list);

                comment.setAttributes(attributes.toJSONString());
                comment.setData(data);
                comment.save();

                ret.put("attributes", attributes);
                ret.put("data", data);
            }
        }

        return ret;
    }

    /**
     * Parses the requested changes and the stored attributes, merges them with
     * smartAttributesUpdate using the caller's and the comment author's ids, then saves. Parse and
     * other failures become {"error": ...} rather than exceptions, and an unknown comment gives
     * "Unknown comment".
     */
    @SuppressWarnings("unchecked")
    private JSONObject updateCommentAttributes(String basArchiveId, String commentID, String parameters, String userID)
    {
        JSONParser parser = new JSONParser();
        JSONObject ret = null;

        try
        {
            BarComment comment = getComment(basArchiveId, commentID);

            if (comment != null)
            {
                JSONObject parameterObject = (JSONObject) parser.parse(parameters);
                JSONObject newAttributes = (JSONObject) parser.parse(comment.getAttributes());

                TorrovelArchive.smartAttributesUpdate(newAttributes, parameterObject, userID, comment.getUserId());

                comment.setAttributes(newAttributes.toJSONString());
                comment.save();

                ret = new JSONObject();
                ret.put("attributes", newAttributes);
            }
            else
            {
                ret = new JSONObject();
                ret.put("error", "Unknown comment");
            }
        }
        catch (Exception e)
        {
            ret = new JSONObject();
            ret.put("error", "Unable to set commant data " + e.getMessage());
        }

        return ret;
    }

    /**
     * Applies attributesArray[i] to commentIDs[i]. attributesArray must be at least as long as
     * commentIDs, or an ArrayIndexOutOfBoundsException escapes. Only the "attributes" field of
     * each result is copied, so a failed comment is still listed, with attributes null and its
     * error dropped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject updateCommentsAttributes(String basArchiveId, String [] commentIDs, String [] attributesArray, String userID)
    {
        JSONObject result = new JSONObject();
        JSONArray newAttributesArray = new JSONArray();

        for (int i =0; i<commentIDs.length; i++)
        {
            String id = commentIDs[i];
            String attributes = attributesArray[i];
            JSONObject ret = updateCommentAttributes(basArchiveId, id, attributes, userID);
            JSONObject el = new JSONObject();

            el.put("commentID", id);
            el.put("attributes", ret.get("attributes"));
            newAttributesArray.add(el);
        }

        result.put("attributes", newAttributesArray);

        return result;
    }

    /**
     * Creates the caller's archive user on first use from the update attributes and user info. If
     * the user already exists, non-empty updateAttributes go through updateMyUser and its result
     * is returned, while empty or null ones change nothing. New users and no-op calls return an
     * empty object, and errors return {"error": ...}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject createMyUser(String basArchiveId, String updateAttributes, String userID, JSONObject userInfo)
    {
        BarUser mySelf = getArchiveUser(basArchiveId, userID);
        JSONObject ret;

        try
        {
            if (mySelf != null)
            {
                if (updateAttributes != null && !updateAttributes.equals(""))
                    ret = updateMyUser(basArchiveId, updateAttributes, userID, userInfo);
                else
                    ret = new JSONObject();
            }
            else
            {
                JSONObject newAttributes = TorrovelArchive.getUpdatedUserAttribute(updateAttributes, userInfo);

                BarUser user = _ao.create(BarUser.class);
                user.setBasArchiveId(basArchiveId);
                user.setUserId(userID);
                user.setAttributes(newAttributes.toJSONString());
                user.save();

                ret = new JSONObject();
            }
        }
        catch (Exception e)
        {
            ret = new JSONObject();
            ret.put("error", "Unable to create user " + e.getMessage());
        }

        return ret;
    }
    
    /**
     * Creates an archive user from raw JSON, using its userName field as the user id and storing
     * the whole JSON as attributes. Returns 1, or 0 when the JSON fails to parse, which happens
     * before any row is created. createFromDump calls it once for each dumped user.
     */
    @Override
    public int createUser(String basArchiveId, String userInfo)
    {
        JSONParser parser = new JSONParser();
        int ret = 0;

        try
        {
            JSONObject attributes = (JSONObject) parser.parse(userInfo);
            BarUser user = _ao.create(BarUser.class);

            String userName = (String) attributes.get("userName");

            user.setBasArchiveId(basArchiveId);
            user.setUserId(userName);
            user.setAttributes(userInfo);
            user.save();

            ret = 1;
        }
        catch (Exception e)
        {
            _logger.error("Unable to create user " + e.getMessage());
        }

        return ret;
    }

    /**
     * Replaces the stored attributes with the merged result and returns that result. An unknown
     * user id surfaces as the NullPointerException caught below, giving an error object.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject updateMyUser(String basArchiveId, String updateAttributes, String userID, JSONObject userInfo)
    {
        JSONObject ret;

        try
        {
           JSONObject newAttributes = TorrovelArchive.getUpdatedUserAttribute(updateAttributes, userInfo);
           BarUser user = getArchiveUser(basArchiveId, userID);

           user.setAttributes(newAttributes.toJSONString());
           user.save();

           ret = newAttributes;
        }
        catch (Exception e)
        {
            ret = new JSONObject();
            ret.put("error", "Unable to set user attributes " + e.getMessage());
        }

        return ret;
    }

    /**
     * Sets one resource's attributes in one branch and returns 1 when it was found, 0 otherwise.
     */
    @Override
    public int setResourceAttributes(String basArchiveId, String resourceID, String branchID, String attributes)
    {
        BarResource resource = getResource(basArchiveId, resourceID, branchID);
        int ret = 0;

        if (resource != null)
        {
            resource.setAttributes(attributes);
            resource.save();
            ret = 1;
        }

        return ret;
    }

    /**
     * Returns how many rows matched and were deleted; ids that aren't present are ignored rather
     * than reported.
     */
    @Override
    public int deleteResources(String basArchiveId, String [] resourceIDs, String branchID) throws Exception
    {
        List<BarResource> list = getResources(basArchiveId, resourceIDs, branchID);

        for (BarResource elem: list)
            _ao.delete(elem);

        return list.size();
    }

    @Override
    public int deleteResources(String basArchiveId, String [] resourceIDs) throws Exception
    {
        List<BarResource> list = getResources(basArchiveId, resourceIDs);

        for (BarResource elem: list)
            _ao.delete(elem);

        return list.size();
    }

    /**
     * Deletes the matching comments of the archive. An empty id array deletes nothing and returns
     * 0.
     */
    @Override
    public int deleteComments(String basArchiveId, String [] commentIDs) throws Exception
    {
        List<BarComment> list = getComments(basArchiveId, commentIDs);

        for (BarComment elem: list)
            _ao.delete(elem);

        return list.size();
    }

    @Override
    public BarThumbnail getThumbnail(String basArchiveId, String thumbnailID)
    {
        BarThumbnail [] list = _ao.find(BarThumbnail.class, "BAS_ARCHIVE_ID = ? AND THUMBNAIL_ID = ?", basArchiveId, thumbnailID);
        BarThumbnail ret = null;

        if (list.length > 0 )
            ret = list[0];

        return ret;
    }

    /**
     * Replaces a thumbnail's attributes and returns 1 when it was found, 0 otherwise.
     */
    @Override
    public int setThumbnail(String basArchiveId, String thumbnailID, String attributes)
    {
        BarThumbnail thumbnail = getThumbnail(basArchiveId,thumbnailID);
        int ret = 0;

        if (thumbnail != null)
        {
            thumbnail.setAttributes(attributes);
            thumbnail.save();
            ret = 1;
        }

        return ret;
    }

    /**
     * Validates the id before creating the row. There is no check for an existing thumbnail with
     * the same id, so repeated calls add more rows.
     */
    @Override
    public int createThumbnail(String basArchiveId, String thumbnailID, String attributes) throws Exception
    {
        if (!TorrovelArchive.validateIDs(new String [] {thumbnailID}))
            throw new Exception("Invalid IDs");

        BarThumbnail thumbnail = _ao.create(BarThumbnail.class);
        thumbnail.setBasArchiveId(basArchiveId);
        thumbnail.setThumbnailId(thumbnailID);
        thumbnail.setAttributes(attributes);
        thumbnail.save();

        return 1;
    }

    /**
     * Uses the same validate-then-quote IN list as getResources and returns the number of rows
     * deleted.
     */
    @Override
    public int deleteThumbnails(String basArchiveId, String [] thumbnailIDs) throws Exception
    {
        ArrayList<String> quotedIDs = new ArrayList<String>();

        if (!TorrovelArchive.validateIDs(thumbnailIDs))
            throw new Exception("Invalid IDs");

        for (String thumbnailID : thumbnailIDs)
        {
            quotedIDs.add("'" + thumbnailID + "'");
        }

        String idsString = String.join(",", quotedIDs);

        BarThumbnail [] list = _ao.find(BarThumbnail.class,  Query.select().where("BAS_ARCHIVE_ID = ? AND THUMBNAIL_ID IN (" + idsString  +")", basArchiveId));

        for (BarThumbnail elem: list)
            _ao.delete(elem);

        return list.length;
    }

    /**
     * Deletes branch rows only. Resources, comments and thumbnails that name a deleted branch are
     * left as they are.
     */
    @Override
    public int deleteBranches(String basArchiveId, String [] branchIDs) throws Exception
    {
        ArrayList<String> quotedIDs = new ArrayList<String>();

        if (!TorrovelArchive.validateIDs(branchIDs))
            throw new Exception("Invalid IDs");

        for (String branchID : branchIDs)
        {
            quotedIDs.add("'" + branchID + "'");
        }

        String idsString = String.join(",", quotedIDs);

        BarBranch [] list = _ao.find(BarBranch.class,  Query.select().
            where("BAS_ARCHIVE_ID = ? AND BRANCH_ID IN (" + idsString  +")", basArchiveId));

        for (BarBranch elem: list)
            _ao.delete(elem);

        return list.length;
    }

    @Override
    public int setBranchAttributes(String basArchiveId, String branchID, String attributes)
    {
        BarBranch branch = getBranch(basArchiveId, branchID);
        int ret = 0;

        if (branch != null)
        {
            branch.setAttributes(attributes);
            branch.save();
            ret = 1;
        }

        return ret;
    }

    /**
     * Moves a resource from oldBranchID to newBranchID. newBranchID is not passed through
     * validateIDs here, unlike in createResource.
     */
    @Override
    public int setResourceBranchID(String basArchiveId, String resourceID, String oldBranchID, String newBranchID)
    {
        int ret = 0;
        BarResource resource = getResource(basArchiveId, resourceID, oldBranchID);

        if (resource != null)
        {
            resource.setBranchId(newBranchID);
            resource.save();
            ret = 1;
        }

        return ret;
    }

    /**
     * Both the resource id and the branch id must pass validateIDs, or an exception is thrown
     * before any row is created. No duplicate check is made.
     */
    @Override
    public int createResource(String basArchiveId, String resourceID, String branchID, String attributes, String data) throws Exception
    {
        if (!TorrovelArchive.validateIDs(new String [] {resourceID, branchID}))
            throw new Exception("Invalid IDs");

        BarResource resource = _ao.create(BarResource.class);

        resource.setBasArchiveId(basArchiveId);
        resource.setResourceId(resourceID);
        resource.setBranchId(branchID);
        resource.setAttributes(attributes);
        resource.setData(data);
        resource.save();

        return 1;
    }

    /**
     * Creates a comment with the attributes the caller gives. When attributes is null, it uses
     * defaults: parent id (empty string when there is none), readBy holding only the author, a
     * creation time in epoch milliseconds, not trashed, no likes and empty timestamps. The
     * returned object echoes the ids and the attributes actually stored. createFromDump passes the
     * dumped attributes, so they are kept as they were.
     */
    @Override
    public JSONObject createComment(String basArchiveId, String commentID, String resourceID, String branchID, String commentParentID, JSONObject attributes, String data, String userID) throws Exception
    {
        if (!TorrovelArchive.validateIDs(new String [] {commentID, resourceID, branchID}))
            throw new Exception("Invalid IDs");

        BarComment comment = _ao.create(BarComment.class);
        JSONObject res = new JSONObject();

        if (attributes == null)
        {
            long timestamp = System.currentTimeMillis();
            JSONArray readBy = new JSONArray();

            readBy.add(userID);

            attributes = new JSONObject();

            attributes.put("parentID", commentParentID == null ? "": commentParentID);
            attributes.put("readBy", readBy);
            attributes.put("timestamp", timestamp);
            attributes.put("trashed", false);
            attributes.put("trashedBy", "");
            attributes.put("likedBy", new JSONArray());
            attributes.put("timestamps", new JSONObject());
        }

        comment.setBasArchiveId(basArchiveId);
        comment.setCommentId(commentID);
        comment.setResourceId(resourceID);
        comment.setBranchId(branchID);
        comment.setUserId(userID);
        comment.setData(data);
        comment.setAttributes(attributes.toJSONString());
        comment.save();

        res.put("commentID", commentID);
        res.put("resourceID", resourceID);
        res.put("branchID", branchID);
        res.put("userID" , userID);
        res.put("attributes", attributes);

        return res;
    }

    /**
     * Validates the branch id and inserts a branch row, returning 1. No duplicate check is made.
     */
    @Override
    public int createBranch(String basArchiveId, String branchID, String attributes) throws Exception
    {
        if (!TorrovelArchive.validateIDs(new String [] {branchID}))
            throw new Exception("Invalid IDs");

        BarBranch branch = _ao.create(BarBranch.class);
        branch.setBasArchiveId(basArchiveId);
        branch.setBranchId(branchID);
        branch.setAttributes(attributes);
        branch.save();

        return 1;
    }

    /**
     * Seeds the four archive info rows, with ArchiveRevision at "0" and ArchiveRevisionUUID empty.
     * These rows must exist before any setArchiveData call, because that method only updates
     * existing rows.
     */
    private void createBasArchiveInfo(String basArchiveID, String p_format)
    {
        createArchiveData(basArchiveID, "SchemaVersion", "2.0");
        createArchiveData(basArchiveID, "ArchiveRevision", "0");
        createArchiveData(basArchiveID, "ArchiveFormat", p_format);
        createArchiveData(basArchiveID, "ArchiveRevisionUUID", "");
    }

    /**
     * Rebuilds an archive in ActiveObjects from a dump object whose keys are Info, Branch,
     * Resources, Thumbnails, Users and Comments; a missing list throws NullPointerException. Rows
     * are created one by one without a transaction, so a failure part way leaves a partial archive
     * under basArchiveID. The dumped revision is written last, after every row exists.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void createFromDump(String basArchiveID, JSONObject dump) throws Exception
    {
        JSONObject info = (JSONObject) dump.get("Info");
        String format = (String) info.get("ArchiveFormat");
        String attributes = info.get("ArchiveAttributes").toString();

        createBasArchiveInfo(basArchiveID, format);
        createArchiveData(basArchiveID, "ArchiveAttributes", attributes);

        JSONArray list = (JSONArray) dump.get("Branch");

        for (Object obj: list)
        {
          JSONObject jsonObj = (JSONObject) obj;
          // Branch entries use the key branchID, while the other lists use ID. Attribute objects
          // are stored as their JSON text.
          createBranch(basArchiveID, (String) jsonObj.get("branchID"), jsonObj.get("ATTRIBUTES").toString());
        }

        list = (JSONArray) dump.get("Resources");

        for (Object obj: list)
        {
          JSONObject jsonObj = (JSONObject) obj;

          createResource(basArchiveID, (String) jsonObj.get("ID"),(String) jsonObj.get("BRANCHID"),
            jsonObj.get("ATTRIBUTES").toString(), (String) jsonObj.get("data"));
        }

        list = (JSONArray) dump.get("Thumbnails");

        for (Object obj: list)
        {
          JSONObject jsonObj = (JSONObject) obj;
          createThumbnail(basArchiveID, (String) jsonObj.get("ID"), jsonObj.get("ATTRIBUTES").toString());
        }

        list = (JSONArray) dump.get("Users");

        for (Object obj: list)
        {
          JSONObject jsonObj = (JSONObject) obj;
          createUser(basArchiveID, jsonObj.get("ATTRIBUTES").toString());
        }

        list = (JSONArray) dump.get("Comments");

        for (Object obj: list)
        {
          JSONObject jsonObj = (JSONObject) obj;

          // Comment attributes are passed as a JSON object, so createComment keeps them as they
          // are. A comment without ATTRIBUTES gets fresh defaults, including readBy set to its
          // USERID.
          createComment(basArchiveID, (String) jsonObj.get("ID"), (String) jsonObj.get("RESOURCEID"), (String) jsonObj.get("BRANCHID"),
            (String) jsonObj.get("PARENTID"), (JSONObject) jsonObj.get("ATTRIBUTES"), (String) jsonObj.get("data"), (String) jsonObj.get("USERID"));
        }

        // Overwrites the "0" seeded by createBasArchiveInfo with the dumped revision, so the
        // loaded archive continues from the same revision number.
        setArchiveData(basArchiveID, "ArchiveRevision", info.get("ArchiveRevision").toString());
    }

    /**
     * Epoch milliseconds from which presence counts as current: now minus the 2000 ms timeout.
     */
    private long getPresenceThreshold() {
        return System.currentTimeMillis() - getPresenceTimeout();
    }

    /**
     * Returns the distinct user ids among the channel's active subscriptions, in no particular
     * order, skipping subscriptions that have no user id. The archive id serves as the channel
     * name.
     */
    @Override
    public String[] getActiveUsers(String archiveId) throws Exception {
        HashSet<String> uniqueUserIds = new HashSet<String>();
        RtcSubscription[] channelSubscriptions = getActiveSubscriptionsForChannel(archiveId);
        for (RtcSubscription channelSubscription : channelSubscriptions) {
            String userId = channelSubscription.getUserId();
            if (userId != null)
                uniqueUserIds.add(userId);
        }
        return uniqueUserIds.toArray(new String[0]);
    }

    @Override
    public long getPresenceTimeout() {
        return 2000;
    }

    /**
     * Stores an event string with its client timestamp and platform kind; getUserEvents parses the
     * string back as JSON.
     */
    @Override
    public void addUserEvent(String p_event, long p_timeStamp, String p_platformKind)
    {
        UserEvent event = _ao.create(UserEvent.class);

        event.setEvent(p_event);
        event.setPlatformKind(p_platformKind);
        event.setUserTimestamp(p_timeStamp);
        event.save();
    }

    /**
     * Returns the events of one platform kind as {timeStamp, event} objects, with event parsed
     * from its stored JSON text; JSONValue.parse yields null for text that isn't valid JSON. With
     * delete true, each row is removed right after it is copied, so a second call returns only
     * events added since.
     */
    @Override
    public List<JSONObject> getUserEvents(String p_platformKind, boolean delete)
    {
        ArrayList<JSONObject> events = new ArrayList<JSONObject>();
        UserEvent[] userEvents = _ao.find(UserEvent.class, "PLATFORM_KIND = ?", p_platformKind);

        for (UserEvent userEvent :userEvents)
        {
            JSONObject event = new JSONObject();
            event.put("timeStamp", userEvent.getUserTimestamp());
            event.put("event", JSONValue.parse(userEvent.getEvent()));

            events.add(event);

            if (delete)
                _ao.delete(userEvent);
        }

        return events;
    }

    /**
     * Removes every stored event of the given platform kind.
     */
    @Override
    public void deleteUserEvents(String p_platformKind)
    {
        UserEvent[] userEvents = _ao.find(UserEvent.class, "PLATFORM_KIND = ?", p_platformKind);

        for (UserEvent userEvent :userEvents)
            _ao.delete(userEvent);
    }

    /**
     * Inserts a new setting row without checking for an existing row of that kind.
     */
    private void _addAppSetting(String p_setting, String p_kind)
    {
        _logger.debug("creating appsetting: " + p_setting + " kind: " + p_kind);
        AppSettings setting = _ao.create(AppSettings.class);
        setting.setSetting(p_setting);
        setting.setSettingKind(p_kind);
        setting.save();
    }

    /**
     * Rewrites the first row of that kind. If none exists nothing is written, which is why
     * setRedisSettingsToDefault reads the setting first to make sure a row exists.
     */
    private void _updateAppSetting(String p_setting, String p_kind)
    {
        _logger.debug("updating appsetting: " + p_setting + " kind: " + p_kind );
        AppSettings[] appSettings = _ao.find(AppSettings.class, "SETTING_KIND = ?", p_kind);

        if (appSettings != null && appSettings.length > 0)
        {
            AppSettings setting = appSettings[0];

            setting.setSetting(p_setting);
            setting.setSettingKind(p_kind);
            setting.save();
        }
    }

    /**
     * Returns the parsed setting of the given kind, or null when no row exists. In that case it
     * inserts the gardening default under the gardening kind, whatever kind was requested. A
     * caller asking for the gardening setting therefore gets null once and the default on later
     * calls.
     */
    @Override
    public JSONObject getAppSetting(String p_kind)
    {
        JSONObject ret = null;
        AppSettings[] appSettings = _ao.find(AppSettings.class, "SETTING_KIND = ?", p_kind);

        _logger.debug("appSettings: " + appSettings);

        if (appSettings != null && appSettings.length > 0)
        {
            AppSettings setting = appSettings[0];

            ret = (JSONObject) JSONValue.parse(setting.getSetting());
        }
        else
            _addAppSetting(APP_SETTING_BAS_GARDENING_DEFAULT, APP_SETTING_BAS_GARDENING);

        return ret;
    }

    /**
     * Returns the parsed setting. When none exists, it stores the Redis default under the Redis
     * kind and returns that default, so the result is non-null unless the stored text isn't valid
     * JSON.
     */
    @Override
    public JSONObject getRedisSetting(String p_kind)
    {
        JSONObject ret = null;

        AppSettings[] myAppSettings = _ao.find(AppSettings.class, "SETTING_KIND = ?", p_kind);

        _logger.debug("appSettings: " + myAppSettings);

        if (myAppSettings != null && myAppSettings.length > 0)
        {
            AppSettings mySetting = myAppSettings[0];

            ret = (JSONObject) JSONValue.parse(mySetting.getSetting());
        }
        else
        {
            _addAppSetting(APP_SETTING_REDIS_DEFAULT, APP_SETTING_REDIS);
            ret = (JSONObject) JSONValue.parse(APP_SETTING_REDIS_DEFAULT);
        }

        return ret;
    }

    /**
     * The read creates the row if it is missing, so the update that follows always finds a row to
     * overwrite with the defaults.
     */
    @Override
    public void setRedisSettingsToDefault()
    {
        getRedisSetting(APP_SETTING_REDIS);
        _updateAppSetting(APP_SETTING_REDIS_DEFAULT, APP_SETTING_REDIS);
    }

    /**
     * Read-modify-write of the stored JSON. The flag is saved as the string "true" or "false",
     * matching the format of the default.
     */
    @Override
    public void setRedisEnabled(boolean value)
    {
        JSONObject setting = getRedisSetting(APP_SETTING_REDIS);
        setting.put("redisEnabled", Boolean.toString(value));
        _updateAppSetting(setting.toJSONString(), APP_SETTING_REDIS);
    }

    /**
     * Stores the port text as given, without checking that it is numeric.
     */
    @Override
    public void setRedisPort(String value)
    {
        JSONObject setting = getRedisSetting(APP_SETTING_REDIS);
        setting.put("redisPort", value);
        _updateAppSetting(setting.toJSONString(), APP_SETTING_REDIS);
    }

    /**
     * Replaces redisSingleServer in the stored JSON; other fields keep their values.
     */
    @Override
    public void setRedisHost(String value)
    {
        JSONObject setting = getRedisSetting(APP_SETTING_REDIS);
        setting.put("redisSingleServer", value);
        _updateAppSetting(setting.toJSONString(), APP_SETTING_REDIS);
    }

    /**
     * Returns the name field of the session's user info without its confluenceServerUserId- tag,
     * so "confluenceServerUserId-user1" gives "user1". A parse error gives the empty string, and a
     * missing name gives null.
     */
    @Override
    public String getUserInfoName(BasSession basSession)
    {
        String ret = "";

        try {
            JSONParser parser = new JSONParser();
            JSONObject userInfo = (JSONObject) parser.parse(basSession.getUserInfo());

            ret = (String) userInfo.get("name");

            if (ret != null && ret.contains("confluenceServerUserId-"))
                ret = ret.substring("confluenceServerUserId-".length());
        }
        catch (Exception e){

        }

        return ret;
    }

    /**
     * Scans the archive's sessions and stops at the first one whose name carries the
     * confluenceServerUserId- tag, returning that name without the tag. If no name carries it, the
     * name of the last session scanned is returned as is. No sessions gives the empty string, and
     * a parse error stops the scan and returns the last name read.
     */
    @Override
    public String getConfluenceUserInfoName(String archiveId)
    {
        String ret = "";

        try {
            BasSession[] basSession = _ao.find(BasSession.class, "ARCHIVE_ID = ?", archiveId);

            for (BasSession session : basSession) {
                JSONParser parser = new JSONParser();
                JSONObject userInfo = (JSONObject) parser.parse(session.getUserInfo());

                ret = (String) userInfo.get("name");

                if (ret != null && ret.contains("confluenceServerUserId-")) {
                    ret = ret.substring("confluenceServerUserId-".length());
                    break;
                }
            }
        }
        catch (Exception e){

        }

        return ret;
    }

    /**
     * Queues an HTML email built from the To, Subject and HtmlBody fields of body through the mail
     * service. Failures are logged and not rethrown.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void notify(JSONObject body)
    {
        try {
            MailQueueItem mailQueueItem = new ConfluenceMailQueueItem(
                    (String) body.get("To"),
                    (String) body.get("Subject"),
                    (String) body.get("HtmlBody"),
                    "text/html");

            _mailService.sendEmail(mailQueueItem);
        } catch (Exception e) {
            _logger.error("error : " + e.toString());
        }
    }

    /**
     * For each entry in body.data, finds the platform info by projectId and platformSiteID and
     * treats that row's site id as a Confluence page id whose watchers are listed. Entries are
     * grouped by a Key built from site id, project id and page id. The result has one object per
     * group, holding the container page URL, title, base URL and users. An exception stops
     * processing of further entries, but groups already collected are still returned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject getUsersInfoAndSettings(JSONObject body)
    {
        ArrayList<JSONObject> dataResp = new ArrayList<JSONObject>();
        Map<Key, List<JSONObject>> mapUsers = new HashMap<Key, List<JSONObject>>();

        try
        {
            ArrayList<JSONObject> data = (ArrayList<JSONObject>) body.get("data");

            for (JSONObject dataUser : data) {
                String pageID = null;
                BasPlatformInfo basPlatformInfo = findPlatformInfo((String) dataUser.get("projectId"), (String) dataUser.get("platformSiteID"));

                // findPlatformInfo returns a row only with a site id equal to the requested one,
                // overwriting it if needed, so when a row is found, pageID equals the entry's
                // platformSiteID.
                if (basPlatformInfo != null)
                    pageID = basPlatformInfo.getPlatformSiteId();

                if (pageID != null)
                {
                    Key key = new Key((String) dataUser.get("platformSiteID"), (String) dataUser.get("projectId"), pageID);
                    List<JSONObject> usersObj = mapUsers.get(key);

                    if (usersObj == null)
                        usersObj = new ArrayList<JSONObject>();

                    // getWatchers parses pageID as a long, so a non-numeric site id throws and
                    // ends the loop through the catch below.
                    Set<ConfluenceUser> watchers = getWatchers(pageID, null);

                    for (ConfluenceUser watcher : watchers)
                    {
                        JSONObject userObj = getUserJsonObject(watcher);

                        usersObj.add(userObj);
                    }

                    mapUsers.put(key, usersObj);
                }
            }
        } catch (Exception e) {
            _logger.error("error : " + e.toString());
        }

        for (Map.Entry<Key, List<JSONObject>> entry : mapUsers.entrySet())
        {
            Key key = entry.getKey();
            List<JSONObject> users = entry.getValue();
            JSONObject project = new JSONObject();
            ContentEntityObject ceo = getContentObject(key.getKey(), null);

            project.put("platformSiteID", key.getPlatformSiteID());
            project.put("projectId", key.getPlatformArchiveID());
            // When the content can't be resolved, the URL falls back to the base URL plus the key,
            // and the name falls back to the key itself.
            project.put("containerPageUrl", ceo != null ? _appProps.getBaseUrl(UrlMode.ABSOLUTE) + ceo.getUrlPath() : _appProps.getBaseUrl(UrlMode.ABSOLUTE) + "/" + key.getKey());
            project.put("containerId", "");
            project.put("containerName", ceo != null ? ceo.getTitle() : key.getKey());
            project.put("containerBaseUrl", _appProps.getBaseUrl(UrlMode.ABSOLUTE));
            project.put("users", users);

            dataResp.add(project);
        }

        JSONObject retObj = new JSONObject();
        retObj.put("data",  dataResp);

        return retObj;
    }

    /**
     * Both id and userName carry the Confluence user name; avatarUrl comes from getAvatarUrl.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject getUserJsonObject(ConfluenceUser user)
    {
        JSONObject userObj = new JSONObject();

        userObj.put("avatarUrl", getAvatarUrl(user));
        userObj.put("fullName", user.getFullName());
        userObj.put("id", user.getName());
        userObj.put("userName", user.getName());
        userObj.put("email", user.getEmail());

        return userObj;
    }

    /**
     * Rejects channel names that fail validateIDs, then returns subscriptions whose EXPIRATION and
     * USER_INFO_EXPIRATION are both later than now. Expirations are stored and compared as
     * Instant.toString ISO-8601 text. createOrUpdateSubscriptionExpiration never sets
     * USER_INFO_EXPIRATION, so updateSubscriptionUserInfo is what gives a row the value this
     * filter needs.
     */
    public RtcSubscription[] getActiveSubscriptionsForChannel(String channel) throws Exception {
        if (!TorrovelArchive.validateIDs(new String[] { channel }))
            throw new Exception("Invalid channel");
        String now = Instant.now().toString();
        return _ao.find(RtcSubscription.class, Query.select()
                .where("CHANNEL = ? AND EXPIRATION > ? AND USER_INFO_EXPIRATION > ?", channel, now, now));
    }

    /**
     * Every subscription on the channel, whatever its expiry, after the same channel validation.
     */
    @Override
    public RtcSubscription[] getAllSubscriptionsForChannel(String channel) throws Exception {
        if (!TorrovelArchive.validateIDs(new String[] { channel }))
            throw new Exception("Invalid IDs");
        return _ao.find(RtcSubscription.class, Query.select().where("CHANNEL = ?", channel));
    }

    /**
     * Returns rows whose connection or user-info expiration has passed, compared as ISO-8601 text
     * with the current instant, across all channels.
     */
    @Override
    public RtcSubscription[] getExpiredSubscriptions() {
        String now = Instant.now().toString();
        return _ao.find(RtcSubscription.class, Query.select().where("EXPIRATION < ? OR USER_INFO_EXPIRATION < ?", now, now));
    }

    /**
     * Upsert keyed by connection id and channel. A new row gets only those two values plus
     * EXPIRATION, and an existing row has just its EXPIRATION replaced. When several rows share
     * the pair, only the first is updated.
     */
    @Override
    public void createOrUpdateSubscriptionExpiration(String connectionId, String channel, Instant expiration) {
        RtcSubscription[] subscriptions = _ao.find(RtcSubscription.class,
                Query.select().where("CONNECTION_ID = ? AND CHANNEL = ?", connectionId, channel));
        if (subscriptions.length == 0) {
            RtcSubscription subscription = _ao.create(RtcSubscription.class,
                    new DBParam("CONNECTION_ID", connectionId),
                    new DBParam("CHANNEL", channel),
                    new DBParam("EXPIRATION", expiration.toString()));
            subscription.save();
        } else {
            RtcSubscription subscription = subscriptions[0];
            subscription.setExpiration(expiration.toString());
            subscription.save();
        }
    }

    /**
     * Copies the user id and user-info expiration from each passed subscription onto the stored
     * row with the same connection and channel. Passed objects with no stored counterpart are
     * skipped, and only the first stored match is updated.
     */
    @Override
    public void updateSubscriptionUserInfo(RtcSubscription[] subscriptions) {
        for (RtcSubscription subscription : subscriptions) {
            RtcSubscription[] _subscriptions = _ao.find(RtcSubscription.class,
                    Query.select().where("CONNECTION_ID = ? AND CHANNEL = ?",
                            subscription.getConnectionId(), subscription.getChannel()));
            if (_subscriptions.length == 0)
                continue;
            RtcSubscription _subscription = _subscriptions[0];
            _subscription.setUserId(subscription.getUserId());
            _subscription.setUserInfoExpiration(subscription.getUserInfoExpiration());
            _subscription.save();
        }
    }

    /**
     * Deletes every stored row matching each passed connection and channel, duplicates included;
     * entries with no match are ignored.
     */
    @Override
    public void deleteSubscriptions(RtcSubscription[] subscriptions) {
        for (RtcSubscription subscription : subscriptions) {
            RtcSubscription[] _subscriptions = _ao.find(RtcSubscription.class,
                    Query.select().where("CONNECTION_ID = ? AND CHANNEL = ?",
                            subscription.getConnectionId(), subscription.getChannel()));
            for (RtcSubscription _subscription : _subscriptions) {
                _ao.delete(_subscription);
            }
        }
    }
}
