package com.torrovel.confluence.plugins.mockups.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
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
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.torrovel.bmpr.TorrovelArchive;
import com.torrovel.bmpr.TorrovelArchiveAO;
import com.torrovel.bmpr.TorrovelArchiveSqlite;
import com.torrovel.confluence.plugins.mockups.MockupsLicenseManager;
import com.torrovel.confluence.plugins.mockups.MockupsPageHelperV4;
import com.torrovel.confluence.plugins.mockups.mail.MailService;
import com.torrovel.confluence.plugins.mockups.util.TempFile;
import com.torrovel.dispatcher.Key;
import com.torrovel.javartc.RtcSubscription;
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

import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the implementation of {@link BasService}.
 */

public class BasServiceImpl implements BasService{

	/**
	 * 86,400,000 ms. Serves both as the idle limit for a session in _gardeningIsNeeded and as the
	 * unit when tablesGardening turns a timestamp's age into whole days.
	 */
	private static final long MILLISECS_IN_A_DAY = 24*60*60*1000; // one day

	/**
	 * AppSettings kind for the gardening JSON. getAppSetting inserts
	 * APP_SETTING_BAS_GARDENING_DEFAULT under this kind on any miss, whatever kind it was asked
	 * for.
	 */
	public static final String APP_SETTING_BAS_GARDENING = "BAS_GARDENING_SETTING";
	/**
	 * Default gardening JSON. Its days, daysEnabled and maxTables fields share their names with
	 * tablesGardening's parameters; daysEnabled entries are compared with Calendar.DAY_OF_WEEK,
	 * where 1 is Sunday and 7 is Saturday.
	 */
	public static final String APP_SETTING_BAS_GARDENING_DEFAULT = "{\"interval\":\"600000\",\"daysEnabled\":[1,7],\"days\":31,\"maxTables\":10}";
	/**
	 * AppSettings kind for the Redis JSON; each Redis setter below reads the row of this kind,
	 * edits one field and writes the whole JSON back.
	 */
	public static final String APP_SETTING_REDIS = "TORROVEL_REDIS_SETTING";
	/**
	 * Default Redis JSON, stored and returned by getRedisSetting on a miss and written back by
	 * setRedisSettingsToDefault; all four values are JSON strings, the port included.
	 */
	public static final String APP_SETTING_REDIS_DEFAULT = "{\"redisEnabled\":\"false\",\"redisProtocol\":\"redis\",\"redisSingleServer\":\"127.0.0.1\",\"redisPort\":\"6379\"}";

    /**
     * Single Active Objects handle used for the plugin tables in this class: sessions, platform
     * info, the Bar* archive rows, temp objects, user events, settings and subscriptions.
     */
    private final ActiveObjects _ao;
    private static final Logger _logger = LoggerFactory.getLogger(BasServiceImpl.class);
    private final PageManager _pageManager;
    private final AttachmentManager _attachmentManager;
    /**
     * Supplies the multipart save directory setting and the local and configured home paths that
     * createTempFile expands into a real directory.
     */
    private final BootstrapManager _bootstrapManager;
    /**
     * Read only by getWatchers, which turns the content's notifications into the set of receiving
     * users.
     */
    private final NotificationManager _notificationManager;
    private final MailService _mailService;
    /**
     * Gives the absolute base URL that getUsersInfoAndSettings puts in front of page paths and
     * returns as containerBaseUrl.
     */
    private final ApplicationProperties _appProps;
    /**
     * Together with the license manager below, decides the role returned by both getRole
     * overloads: the VIEW and EDIT checks and the license check feed the same ternary.
     */
    private final PermissionManager _permissionManager;
    private final MockupsLicenseManager _licenseManager;
    private final UserAccessor _userAccessor;
    /**
     * SAL transaction wrapper, used only by addAttachment; the other Active Objects work goes
     * through _ao.executeInTransaction instead.
     */
    private final TransactionTemplate _transactionTemplate;
    
    /**
     * Maps an action name to the lowest role allowed to run it, in four tiers: viewer for reads,
     * session, user-info, sharing and temp-file actions; commenter for comments, own-user updates
     * and event logging; editor for content changes, restore, flush and permalink edits; admin for
     * create, delete, archive attributes, offline unload and flush, and reset. For example
     * "getTOC" gives ROLE_VIEWER, "createComment" ROLE_COMMENTER and "touchResource" ROLE_EDITOR.
     */
    @Override
    public Role getMinimumRoleForAction(String action) {
        Role minRole;
        switch (action) {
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
            case "touchResource":
                minRole = Role.ROLE_EDITOR;
                break;
            case "create":
            case "delete":
            case "setArchiveAttributes":
            case "setPlatformArchiveName":
            case "unloadArchiveOffline":
            case "flushOffline":
            case "reset":
                minRole = Role.ROLE_ADMIN;
                break;
            // Any name not listed, including a differently cased one such as "gettoc", falls to
            // ROLE_ADMIN, so a new action stays admin-only until it is added to a tier.
            default:
                minRole = Role.ROLE_ADMIN;
                break;
        }
        return minRole;
    }

    /**
     * Spring constructor injection; each collaborator goes into a final field and is never
     * replaced, and the class keeps no other instance state.
     */
    @Autowired
    public BasServiceImpl(ActiveObjects ao, PageManager pageManager,
                          AttachmentManager attachmentManager,
                          BootstrapManager bootstrapManager,
                          NotificationManager notificationManager,
                          MailService mailService,
                          ApplicationProperties appProps,
                          PermissionManager  permissionManager,
                          MockupsLicenseManager licenseManager,
                          UserAccessor userAccessor,
                          TransactionTemplate transactionTemplate)
    {
        _ao = ao;
        _pageManager = pageManager;
        _attachmentManager = attachmentManager;
        _bootstrapManager = bootstrapManager;
        _notificationManager = notificationManager;
        _mailService = mailService;
        _appProps = appProps;
        _permissionManager = permissionManager;
        _licenseManager = licenseManager;
        _userAccessor = userAccessor;
        _transactionTemplate = transactionTemplate;
    }

    /**
     * Returns the URI reference of the user's Confluence profile picture as the user accessor
     * reports it; getUserJsonObject puts this value in avatarUrl.
     */
    @Override
    public String getAvatarUrl(ConfluenceUser user)  {
        ProfilePictureInfo picture = this._userAccessor.getUserProfilePicture(user);
        return picture.getUriReference();
    }

    /**
     * Collects the receiver of every notification on the resolved page or draft; the HashSet keeps
     * a user listed by several notifications only once.
     */
    @Override
    public Set<ConfluenceUser> getWatchers(String pageID, String draftID) {
        Set<ConfluenceUser> users = new HashSet<ConfluenceUser>();
        for(Notification notification : _notificationManager.getNotificationsByContent(getContentObject(pageID, draftID))) {
            users.add(notification.getReceiver());
        }
        return users;
    }

    /**
     * Resolves the content a request refers to. A non-null pageID wins and is looked up as a page;
     * otherwise draftID is tried first as a draft and then as a page id, which covers a draft
     * opened on an existing page. Returns null when nothing matches.
     */
    @Override
    public ContentEntityObject getContentObject( String pageID, String draftID ) {
        Object o = null;
        // Long.parseLong here is outside any try, so a non-numeric pageID throws
        // NumberFormatException to the caller, while the draftID path below catches its errors.
        if (pageID != null) {
            o = _pageManager.getById(Long.parseLong(pageID));
        } else {
            // First look for a Draft object
            try {
                // A failed draft lookup, including a null or non-numeric draftID, is only logged;
                // o stays null and the page lookup below still runs.
                Draft draft = MockupsPageHelperV4.getDraft(Long.parseLong(draftID));
                if (draft != null)
                    o = draft;
            } catch(Exception e) {
                _logger.error("TORROVEL_WIREFRAMES: "+e.getMessage());
            }
            // Otherwise, look for a Page (to support draft on a page)
            if (o == null) {
                // Errors here are ignored, so a draftID that matches neither a draft nor a page
                // simply leads to a null result.
                try {
                    o = _pageManager.getById(Long.parseLong(draftID));
                } catch(Exception ignored) {
                }
            }
        }
        // A null o casts to null, which callers receive as "no content".
        return (ContentEntityObject) o;
    }


    /**
     * Chooses a content type from the file extension, ignoring case: "Logo.PNG" gives "image/png",
     * ".jpg" and ".jpeg" both give "image/jpeg", and any other name, .bmpr and .zip included,
     * gives "application/octet-stream". A null name gives the empty string.
     */
    private static String getMimeType(String fileName) {
        String mimeType = "";
        if (fileName != null) {
            fileName = fileName.toLowerCase();
            if (fileName.endsWith(".png")) {
                mimeType = "image/png";
            } else if (fileName.endsWith(".jpg")) {
                mimeType = "image/jpeg";
            } else if (fileName.endsWith(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (fileName.endsWith(".gif")) {
                mimeType = "image/gif";
            } else if (fileName.endsWith(".bmp")) {
                mimeType = "image/bmp";
            } else if (fileName.endsWith(".bmpr")) {
                mimeType = "application/octet-stream";
            } else if (fileName.endsWith(".zip")) {
                mimeType = "application/octet-stream";
            } else {
                // Use BLOB for any other kinds of attachments.
                mimeType = "application/octet-stream";
            }
        }
        return mimeType;
    }
    /**
     * Only JPEG, PNG and GIF count. Migration applies this test to the attachment's stored media
     * type, so a .bmp image is neither rewritten to an assets path nor added to the zip.
     */
    private boolean isImage(String mimeType) {
        return (mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/gif"));
    }
    
    /**
     * Public form that keeps the attachment's own filename; the private overload below builds the
     * returned JSON.
     */
    public JSONObject createFileDataFromAttachment(Attachment attachment) throws Exception {
        return createFileDataFromAttachment(attachment, attachment.getFileName());
    }
    /**
     * Probes the configured temporary directory by creating and removing a real file; any failure,
     * including an unset directory setting, returns false instead of throwing.
     */
    @Override
    public boolean canCreateTempFile() {
    	try {
	    	// try creating a temporary file to check if we can successfully write
	    	File tempFile = createTempFile("torrovel_", ".bmpr");
	    	boolean canCreateTempFile = tempFile.isFile();
	    	// The probe file is removed at once; the result of delete is not checked, so a
	    	// leftover file does not change the answer.
	    	tempFile.delete();
	    	return canCreateTempFile;
    	}
    	catch(Exception e) {
            _logger.debug("Cannot write on temporary directory");
    		return false;
    	}
    }
    /**
     * Creates a file in the directory configured for multipart saves, read from
     * webwork.multipart.saveDir with struts.multipart.saveDir as fallback. The ${localHome} and
     * ${confluenceHome} placeholders are expanded first. A UUID is added to the prefix, so
     * "torrovel_" becomes "torrovel_<uuid>". Every failure, including a missing setting, is
     * rethrown as a plain Exception naming the directory.
     */
    private File createTempFile(String prefix, String suffix) throws Exception {
    	String parsedConfiguredTempDirectory = "";
    	
    	try {
            String configuredTempDirectory = (String) _bootstrapManager.getProperty("webwork.multipart.saveDir");
            if (configuredTempDirectory == null) {
                configuredTempDirectory = (String) _bootstrapManager.getProperty("struts.multipart.saveDir");
            }
            parsedConfiguredTempDirectory = configuredTempDirectory.replace("${localHome}", _bootstrapManager.getLocalHome().getPath());
            parsedConfiguredTempDirectory = parsedConfiguredTempDirectory.replace("${confluenceHome}", _bootstrapManager.getConfiguredApplicationHome());
            File tempDirectory = new File(parsedConfiguredTempDirectory);
            _logger.debug("Using temporary directory: " + tempDirectory.getPath());
            // The JDK call creates the empty file on disk before returning and adds its own random
            // part between prefix and suffix; the caller owns the file and must delete it.
            return File.createTempFile(prefix + UUID.randomUUID(), suffix, tempDirectory);
    	}
        catch(Exception e) {
            _logger.debug("WARNING: Unable to write on temporary directory: " + parsedConfiguredTempDirectory);
            throw new Exception("WARNING: Unable to write on temporary directory: " + parsedConfiguredTempDirectory);
    	}    	
        
    }
    /**
     * Copies the attachment's bytes into a new temporary file and returns {filename, mimetype,
     * file}. The filename argument later becomes the zip entry name and may differ from the
     * attachment's name. The caller must delete the file; migrate does so right after building the
     * zip.
     */
    private JSONObject createFileDataFromAttachment(Attachment attachment, String filename) throws Exception {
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
     * Post-processes URLEncoder so the output matches JavaScript's encodeURIComponent: spaces
     * become %20 instead of '+', and ! ' ( ) ~ are left literal. For example "a b(c)" becomes
     * "a+b%28c%29" from URLEncoder and then "a%20b(c)".
     */
    private static String encodeURIComponent(String url) throws UnsupportedEncodingException {
        return URLEncoder.encode(url, "UTF-8")
            .replaceAll("\\+", "%20")
            .replaceAll("\\%21", "!")
            .replaceAll("\\%27", "'")
            .replaceAll("\\%28", "(")
            .replaceAll("\\%29", ")")
            .replaceAll("\\%7E", "~");
    }
    // Mimics JavaScript's encodeURI
    private static String encodeURI(String url) throws UnsupportedEncodingException {
        // Starts from the component encoding and restores only / ? = &; any other reserved
        // character, such as ':', stays percent-encoded. For example "a/b?c=d" comes back
        // unchanged, while a space still becomes %20.
        return encodeURIComponent(url).replaceAll("%2F", "/")
            .replaceAll("%3F", "?")
            .replaceAll("%3D", "=")
            .replaceAll("%26", "&");
    }
    /**
     * Replaces every literal occurrence; Pattern.quote keeps characters such as '.', '?' and '%'
     * in a URL from acting as regex syntax. When nothing matches, the result equals the input,
     * which migrate uses as its "not found" test.
     */
    private String replaceAll (String contentData, String strToFind, String strToReplace) {
        String regex = Pattern.quote(strToFind);
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(contentData);
        return m.replaceAll(strToReplace);
    }
    /**
     * Same contract as replaceAll, but strToFind is a regular expression; migrate wraps the
     * filename in Pattern.quote so only the surrounding parts act as wildcards.
     */
    private String replaceAllRegEx (String contentData, String strToFind, String strToReplace) {
        Pattern p = Pattern.compile(strToFind);
        Matcher m = p.matcher(contentData);
        return m.replaceAll(strToReplace);
    }
    /**
     * Cuts the text from the last dot on: "screen.v2.png" gives "screen.v2", and a name without a
     * dot is returned as is. A null name throws.
     */
    private static String getBaseName(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return fileName;
        } else {
            return fileName.substring(0, index);
        }
    }
    /**
     * Writes each {file, filename, mimetype} entry into a new temporary zip, copying in 2048-byte
     * chunks. Entry names depend on the media type: an image "logo.png" becomes "assets/logo.png",
     * and a non-image "mockup_Home.bmml" becomes "Home.bmml". The zip belongs to the caller; the
     * source files are left in place.
     */
    private File createZipFromFiles(JSONArray filesArray) throws Exception {
        File destZipTempFile;
        final int BUFFER = 2048;
        destZipTempFile = createTempFile("torrovel_migrate_", ".zip");
        // The FileOutputStream is wrapped right away, so closing the ZipOutputStream in
        // try-with-resources also closes it.
        FileOutputStream dest = new FileOutputStream(destZipTempFile);
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            byte data[] = new byte[BUFFER];
            for (Object obj : filesArray) {
                JSONObject fileData = (JSONObject) obj;
                File file = (File)fileData.get("file");
                String attachmentFilename = (String)fileData.get("filename");
                _logger.debug("Adding: " + attachmentFilename);
                // Wrapped by the BufferedInputStream below, so the try-with-resources closes this
                // file stream after each entry.
                FileInputStream fi = new FileInputStream(file);
                try (BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {
                    // Images go in the assets subfolder in the ZIP:
                    if ( isImage((String)fileData.get("mimetype")) ) {
                        // This path matches the "./assets/..." references that migrate writes into
                        // converted mockups, so the rewritten links resolve inside the zip.
                        attachmentFilename = "assets/"+attachmentFilename;
                    } else {
                        // strip a leading 'mockup_' prefix from non-image filenames
                        attachmentFilename = attachmentFilename.replaceFirst("^mockup_","");
                    }
                    // ZipOutputStream throws ZipException on a second entry with the same name,
                    // for example "mockup_A.bmml" next to "A.bmml"; the exception leaves this
                    // method and ends in migrate's catch block.
                    ZipEntry entry = new ZipEntry(attachmentFilename);
                    out.putNextEntry(entry);
                    int count;
                    // read returns -1 at end of file; each write uses only the count of bytes
                    // actually read, so the last partial buffer is not padded.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
        }
        // By this point the try-with-resources has finished the zip, central directory included,
        // so the file is complete when handed back.
        return destZipTempFile;
    }

    /**
     * Converts the legacy .bmml mockups attached to a page or draft into NewProject.zip. Absolute
     * image links inside each mockup are rewritten to ./assets/ paths, the first history entry of
     * each mockup and every linked image are zipped, the zip replaces any earlier one on the same
     * content, and the result is {convertedZIPAttachmentID, url}. Every exception is caught and
     * returned as {error: message}, so callers must check for that key.
     */
    @Override
    public JSONObject migrate(URL serverURL, String pageID, String draftID) {
        JSONObject retObj;
        JSONArray filesToConvert;
        _logger.debug("Torrovel Wireframes: migration steps START");
        try {
            ContentEntityObject ceo = getContentObject(pageID, draftID);
            ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();
            ArrayList<Attachment> imageList = new ArrayList<Attachment>();
            ArrayList<Attachment> mockupList = new ArrayList<Attachment>();
            JSONObject mockupsHistory = new JSONObject();
            filesToConvert = new JSONArray();

            JSONObject contentData = new JSONObject();
            // Fills the lists in one pass: mockupList (.bmml), imageList (JPEG, PNG, GIF),
            // contentData keyed by attachment id with {attachment}, and mockupsHistory keyed by
            // .bmml filename. Later steps add "linked", "converted" and "exportedPNG" flags to the
            // contentData entries.
            getFilesToMigrateAttached(ceo, attachmentList, mockupList, imageList, contentData, mockupsHistory);

            for(Attachment mockup : mockupList) {
                byte[] buffer = getBytesAttachmentContent(mockup,_attachmentManager,_logger);
                // Mockups are XML text decoded as UTF-8; originalData keeps the untouched copy so
                // the end of this loop can tell whether any image link changed.
                String strData = new String(buffer, "UTF-8");
                String originalData = strData;
                for(Attachment image : imageList) {
                    String strToReplace,strToFind,strConverted;
                    _logger.debug("Torrovel Wireframes: searching for assets: "+mockup.getFileName()+" "+image.getFileName());
                    // The relative form written into the mockup. The filename is encoded twice:
                    // "my pic.png" becomes "my%20pic.png" and then "my%2520pic.png", giving
                    // "<src>./assets/my%2520pic.png</src>".
                    strToReplace="<src>"+"./assets/"+encodeURI(encodeURIComponent(image.getFileName()))+"</src>";
                    // The stored download path carries a query such as "?version=2"; its encoded
                    // form (%3Fversion%3D2) is appended to each literal candidate, so only links
                    // with that exact path and query match.
                    URI uri = new URI(image.getDownloadPath());
                    String queryString = "?"+ uri.getQuery();
                    String contentID = Long.toString(ceo.getContentId().asLong());
                    // First literal candidate: server URL, path and encoded filename all go
                    // through encodeURI together. Each later candidate runs only if the previous
                    // one left strData unchanged.
                    strToFind = "<src>"+encodeURI(serverURL+"/download/attachments/"+contentID+"/"+encodeURIComponent(image.getFileName())) + encodeURIComponent(queryString) + "</src>";
                    strConverted = replaceAll(strData,strToFind,strToReplace);
                    if (strConverted.equals(strData)) {
                        // Second candidate: only the server prefix goes through encodeURI; the
                        // content id and the component-encoded filename are appended as they are.
                        strToFind = "<src>"+encodeURI(serverURL+"/download/attachments/")+contentID+"/"+encodeURIComponent(image.getFileName())+ encodeURIComponent(queryString) +"</src>";
                        strConverted = replaceAll(strData,strToFind,strToReplace);
                        if (strConverted.equals(strData)) {
                            // Third candidate: the same prefix with the raw, unencoded filename,
                            // for mockups that stored names with spaces or other characters left
                            // literal.
                            strToFind="<src>"+encodeURI(serverURL+"/download/attachments/")+contentID+"/"+image.getFileName()+ encodeURIComponent(queryString) + "</src>";
                            strConverted = replaceAll(strData,strToFind,strToReplace);
                            if (strConverted.equals(strData)) {
                                // no literal match found: fall back to regex matching on the attachment path
                                strToFind = "<src>[^<]*/download/attachments/\\d+/"+Pattern.quote(encodeURIComponent(image.getFileName()))+"[^<]*</src>";
                                strConverted = replaceAllRegEx(strData,strToFind,strToReplace);
                                if (strConverted.equals(strData)) {
                                    // Second regex attempt with the raw filename, for links that
                                    // kept spaces or other characters unencoded.
                                    strToFind = "<src>[^<]*/download/attachments/\\d+/" + Pattern.quote(image.getFileName()) + "[^<]*</src>";
                                    strConverted = replaceAllRegEx(strData, strToFind, strToReplace);
                                    if (strConverted.equals(strData)) {
                                        // Last attempt, with the filename in its doubly encoded
                                        // form, the same shape as in strToReplace. If this also
                                        // fails, the image counts as not mentioned in this mockup.
                                        strToFind = "<src>[^<]*/download/attachments/\\d+/"+Pattern.quote(encodeURI(encodeURIComponent(image.getFileName())))+"[^<]*</src>";
                                        strConverted = replaceAllRegEx(strData,strToFind,strToReplace);
                                    }
                                }
                            }
                        }
                    }                       
                    // On a match the converted text becomes strData, so the next image is searched
                    // in text where earlier images are already rewritten, and the image's
                    // contentData entry gets "linked", which later puts it in the zip.
                    if(!strConverted.equals(strData)) {
                        _logger.debug("Torrovel Wireframes: image mentioned: "+mockup.getFileName()+" "+image.getFileName());
                        JSONObject imageObj = (JSONObject)contentData.get(image.getId());
                        imageObj.put("linked",true);
                        strData=strConverted;
                    } else {
                        _logger.debug("Torrovel Wireframes: image NOT mentioned: "+mockup.getFileName()+" "+image.getFileName());
                    }
                }
                // Only changed mockups get a "converted" string; unchanged ones are later copied
                // straight from the attachment.
                if(!originalData.equals(strData)) {
                    JSONObject mockupObj=(JSONObject)contentData.get(mockup.getId());
                    mockupObj.put("converted",strData);
                }
            }

            // flag any image which has a corresponding .bmml mockup
            for(Attachment image : imageList) {
                // Pairs an image with a mockup by base name: "Home.png" is flagged "exportedPNG"
                // when "Home.bmml" is in mockupsHistory.
                String mockupFilename = getBaseName(image.getFileName()) + ".bmml";
                if(mockupsHistory.get(mockupFilename) != null) {
                    ((JSONObject)contentData.get(image.getId())).put("exportedPNG",true);
                }
            }

            // add the first version of each mockup and each linked image to the zip

            for (Object key : mockupsHistory.keySet()) {
                JSONArray history = (JSONArray)mockupsHistory.get(key);
                for(int i=0;i<history.size();i++) {
                    JSONObject fileData;
                    Attachment mockup = (Attachment)history.get(i);
                    // only the first entry of each mockup history is added
                    if(i==0) {
                        // Prefers the in-memory converted XML, which
                        // createFileDataFromAttachmentAndString writes to a temp file; without it
                        // the original attachment bytes are copied. Either way the entry keeps the
                        // attachment's filename.
                        String convertedString = (String)((JSONObject)contentData.get(mockup.getId())).get("converted");
                        if(convertedString != null) {
                            // a converted version of this mockup exists in memory
                            fileData = createFileDataFromAttachmentAndString(mockup, convertedString);
                        } else {
                            // no converted version: use the original attachment
                            fileData = createFileDataFromAttachment(mockup);
                        }
                        _logger.debug("Torrovel Wireframes: add image to the zip "+mockup.getFileName());
                        filesToConvert.add(fileData);
                    }
                }
            }
            // Only images that some mockup refers to are zipped, under assets/; images on the page
            // that no mockup mentions are left out.
            for(Attachment image : imageList) {
                JSONObject obj = (JSONObject)contentData.get(image.getId());
                Boolean linked = (Boolean)obj.get("linked");
                if(linked != null && linked) {
                    JSONObject fileData = createFileDataFromAttachment(image);
                    _logger.debug("Torrovel Wireframes: add image to the zip "+image.getFileName());
                    filesToConvert.add(fileData);
                }
            }

            // The temporary source files are deleted once the zip is built; the zip itself is
            // deleted after it has been attached.
            File tempConvertedZipFile = createZipFromFiles(filesToConvert);
            for (Object obj : filesToConvert) {
                ((File)((JSONObject)obj).get("file")).delete();
            }

            // Add the generated zip to the list of attachments with the specified replacement filename
            String convertedZipFilename = "NewProject.zip";

            // delete any former instances of the zip if they exist
            this.deleteAttachment(ceo,convertedZipFilename);

            _logger.debug("Torrovel Wireframes: add NewProject.zip as attachment");
            // Because any earlier NewProject.zip was removed just above, addAttachment builds a
            // new Attachment rather than a new version. The empty userName means the creator is
            // set only from the current thread user.
            this.addAttachment(pageID, draftID, tempConvertedZipFile, convertedZipFilename, "");
            tempConvertedZipFile.delete();

            // Retrieve the attachment id which we return to the client
            Attachment attachment = _attachmentManager.getAttachment(ceo, convertedZipFilename);
            // Reading the attachment back by name gives the id and download path of the version
            // just saved.
            Long convertedZIPAttachmentID = attachment.getId();
            String zipUrl = serverURL + attachment.getDownloadPath();

            _logger.debug("Torrovel Wireframes: add NewProject.zip as attachment: "+zipUrl);
            retObj = new JSONObject();
            retObj.put("convertedZIPAttachmentID", convertedZIPAttachmentID);
            retObj.put("url", zipUrl);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // A failure at any step, such as a duplicate zip entry or an unreadable temp
            // directory, ends here and the client receives only {error: message}.
            String msg = "TORROVEL WIREFRAMES Unexpected Exception: " + e.getMessage();
            _logger.error(msg);
            retObj = new JSONObject();
            retObj.put("error", msg);
        }
        _logger.debug("Torrovel Wireframes: migration steps COMPLETED");
        return retObj;
    }

    /**
     * Removes the named attachment from the content; a name that is not attached is a no-op.
     */
    @Override
    public void deleteAttachment(ContentEntityObject ceo, String projectFilename) throws Exception {
        Attachment attachment = _attachmentManager.getAttachment(ceo, projectFilename);
        if (attachment != null) {
            _attachmentManager.removeAttachmentFromServer(attachment);
        }
    }

    /**
     * Like createFileDataFromAttachment, but the temp file holds the given string as UTF-8 instead
     * of the stored bytes; migrate uses it for mockups whose image links were rewritten.
     */
    public JSONObject createFileDataFromAttachmentAndString(Attachment attachment, String content) throws Exception {
        JSONObject obj = new JSONObject();
        File tempAttachmentFile = createTempFile("torrovel_", ".tmp");
        String tempAttachmentFilename = tempAttachmentFile.toString();
        BufferedWriter hOut = new BufferedWriter(new FileWriter(tempAttachmentFile, StandardCharsets.UTF_8));
        hOut.write(content);
        hOut.close();
        obj.put("filename", attachment.getFileName());
        obj.put("mimetype", attachment.getMediaType());
        obj.put("file", new File(tempAttachmentFilename));
        return obj;
    }

    /**
     * Scans only the latest version of each attachment. Names ending in ".bmml" (case-sensitive)
     * are mockups; other attachments are kept only if their media type is JPEG, PNG or GIF, and
     * the rest are skipped. Both kinds get a {attachment} entry in contentData under their id,
     * which migrate annotates later.
     */
    public void getFilesToMigrateAttached(ContentEntityObject ceo, ArrayList<Attachment> attachmentList, ArrayList<Attachment> mockupList, ArrayList<Attachment> imageList, JSONObject contentData, JSONObject mockupsHistory) {
        List latestVersions = _attachmentManager.getLatestVersionsOfAttachments(ceo);
        Iterator it = latestVersions.iterator();
        while (it.hasNext()) {
            Attachment attachment = (Attachment)it.next();
            String filename = attachment.getFileName();
            if (filename.endsWith(".bmml")) {
                // mockupsHistory maps a filename to a list of attachments with that name; migrate
                // zips only the entry at index 0 of each list.
                JSONArray history = (JSONArray)mockupsHistory.get(attachment.getFileName());
                Boolean gotcha = false;
                if(history != null && history.size() > 0) {
                    Iterator historyIter = history.iterator();
                    while(historyIter.hasNext()) {
                        Attachment historyAttachment = (Attachment)historyIter.next();
                        if(attachment.getCreationDate().after(historyAttachment.getCreationDate())) {
                            history.add(0,attachment);
                            gotcha = true;
                        }
                    }
                    if(!gotcha) {
                        history.add(attachment);
                    }
                } else {
                    history = new JSONArray();
                    history.add(attachment);
                    mockupsHistory.put(attachment.getFileName(), history);
                }
                attachmentList.add(attachment);
                mockupList.add(attachment);
                JSONObject content = new JSONObject();
                content.put("attachment",attachment);
                contentData.put(attachment.getId(),content);
            } else if(isImage(attachment.getMediaType())) {
                attachmentList.add(attachment);
                imageList.add(attachment);
                JSONObject content = new JSONObject();
                content.put("attachment",attachment);
                contentData.put(attachment.getId(),content);
            }
        }
    }

	/**
	 * Saves a file as a page or draft attachment and returns the new content id as text, or null
	 * when the content is not found or the file cannot be read. An existing attachment with the
	 * same name gets a new version; otherwise one is created. The creator is the current thread
	 * user, or else the user named by userName, impersonated for the duration of the save.
	 */
	@Override
    public String addAttachment(final String pageID, final String draftID, final File file, final String fileName, final String userName) throws Exception {

    	// Lookup, user resolution and save run in one SAL transaction; the callback's return value
    	// is this method's return value.
    	return _transactionTemplate.execute(new TransactionCallback<String>() {
    		public String doInTransaction() {
    			String attachmentID = null;

    			// The media type comes from the target filename, not from the file's content, so a
    			// PNG saved as "x.bmpr" is stored as application/octet-stream.
    			String contentType = getMimeType(fileName);
    			long sizeInBytes = file.length();
    			ContentEntityObject ceo = getContentObject(pageID, draftID);
    			ConfluenceUser originalCurrentUser = null;
    			boolean set_originalCurrentUser = false;
    			if (ceo != null) {
    				Attachment attachment = _attachmentManager.getAttachment(ceo, fileName);
    				Attachment previousAttachment = null;
    				if (attachment != null) {
    					try {
    						// The clone is the previous version handed to saveAttachment, so the
    						// attachment manager can record a new version instead of overwriting;
    						// a clone failure aborts the transaction with
    						// UnsupportedOperationException.
    						previousAttachment = (Attachment)attachment.clone();
    					} catch (Exception e) {
    						throw new UnsupportedOperationException(e.getMessage());
    					}
    				} else {
    					// Attachment doesn't exist yet. We need to create an attachment object to use below.
    					attachment = new Attachment();
    					attachment.setFileName(fileName);
    				}
                    // A logged-in user on this thread wins; userName is consulted only when the
                    // thread has none.
                    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    				try {
                        if (user != null) {
                            attachment.setLastModifier(user);
                            attachment.setCreator(user);
                        } else {
                            if(userName != null && !userName.isEmpty()) {
                                String userToFind = userName;
                                // Strips the platform prefix before lookup:
                                // "confluenceServerUserId-editor1" becomes "editor1". A name
                                // without the prefix is looked up as is, and an unknown name
                                // leaves creator and modifier unset.
                                if(userToFind.contains("confluenceServerUserId-")) {
                                    userToFind = userToFind.substring("confluenceServerUserId-".length());
                                }
                                ConfluenceUser confluenceUser = FindUserHelper.getUserByUsername(userToFind);
                                _logger.debug("userName: "+userName+" userToFind: "+userToFind+" confluenceUser: "+confluenceUser);
                                if (confluenceUser != null) {
                                    // originalCurrentUser is null here, since this branch runs
                                    // only when the thread had no user; set_originalCurrentUser
                                    // records that the thread-local was changed so the finally
                                    // block below puts it back.
                                    originalCurrentUser = AuthenticatedUserThreadLocal.get();
                                    try {
                                        AuthenticatedUserThreadLocal.set(confluenceUser);
                                        set_originalCurrentUser = true;
                                        user = AuthenticatedUserThreadLocal.get();
                                        if (user != null) {
                                            attachment.setLastModifier(user);
                                            attachment.setCreator(user);
                                        } else {
                                            // impersonation didn't take effect: use the looked-up user directly
                                            attachment.setLastModifier(confluenceUser);
                                            attachment.setCreator(confluenceUser);
                                        }
                                    } catch(Exception e) {
                                        _logger.error("exception trying to set AuthenticatedUserThreadLocal with "+confluenceUser.getName());
                                    }
                                }
                            }
                        }
    			    } catch(Exception e) {
    			    	_logger.error("Unable to setLastModifierName or setCreatorName with "+ (user != null ? user.getName() : userName));
    			    	// Nothing to do really, we cannot determine the user
    			    }
    				// Size and type are set before the attachment is added to the content; the
    				// bytes themselves are streamed from the file by saveAttachment.
    				attachment.setFileSize(sizeInBytes);
    				attachment.setMediaType(contentType);
    				ceo.addAttachment(attachment);
    				try (InputStream attachmentData = new FileInputStream(file)) {
    					_attachmentManager.saveAttachment(attachment, previousAttachment, attachmentData);
						// The id is read only after a successful save; an IOException while
						// opening or streaming the file is logged and leaves the result null.
						attachmentID = Long.toString(attachment.getContentId().asLong());
    				} catch (IOException e) {
    					_logger.error("Unable to attach the file to platform");
    				} finally {
                        // Restores the thread-local to its earlier null value whenever this call
                        // impersonated a user, even if the save threw, so the impersonation does
                        // not outlast the save.
                        if(set_originalCurrentUser) {
                            AuthenticatedUserThreadLocal.set(originalCurrentUser);
                        }
    				}
    			}

    			return attachmentID;
    		}
    	});
    }
    
    /**
     * Drops a leading "att" only: "att12345" gives "12345", "12345" is unchanged, and "xatt1" is
     * left as is. Platform ids are stored and compared in this numeric form.
     */
    private String getNumericPlatformArchiveID(String platformArchiveID) {
    	return platformArchiveID.replaceFirst("^att","");
    }

    /**
     * Role from Confluence permissions on the page, or on the draft when draftStatus is true, and
     * from the license: edit permission with an active license gives ROLE_ADMIN, no view
     * permission gives ROLE_NO_ACCESS, anything else ROLE_VIEWER. ROLE_EDITOR and ROLE_COMMENTER
     * are never returned here.
     */
    @Override
    public Role getRole(String contentID, boolean draftStatus) {
        ConfluenceUser userAuthenticated=AuthenticatedUserThreadLocal.get();

        ContentEntityObject ceo;
        if(draftStatus) {
            ceo=getContentObject(null,contentID);
        } else {
            ceo=getContentObject(contentID,null);
        }
        boolean hasBrowsePermissions = _permissionManager.hasPermission(userAuthenticated,Permission.VIEW, ceo);
        // Edit counts only together with view, so a user with EDIT but without VIEW still gets
        // ROLE_NO_ACCESS.
        boolean hasEditPermissions = (hasBrowsePermissions && _permissionManager.hasPermission(userAuthenticated,Permission.EDIT, ceo));
        boolean isLicenseActive = _licenseManager.canAddOrEdit(userAuthenticated);
        // Example: a user who can view and edit but whose license check fails gets ROLE_VIEWER,
        // not ROLE_NO_ACCESS.
        return (isLicenseActive && hasEditPermissions)?Role.ROLE_ADMIN:
                (!hasBrowsePermissions)?Role.ROLE_NO_ACCESS:
                Role.ROLE_VIEWER;
    }
    
    /**
     * Applies the same rules as above, checked against the project attachment. A platform archive
     * ID such as "att12345" loads the attachment by its number. Otherwise the attachment is found
     * by a name such as "TorrovelProject_98765.bmpr" on the page or draft.
     */
    @Override
    public Role getRole(String contentID, String platformArchiveID, boolean draftStatus) {
        ConfluenceUser userAuthenticated=AuthenticatedUserThreadLocal.get();
        boolean hasBrowsePermissions,hasEditPermissions,isLicenseActive;
        // We use the platformArchiveID passed
        if (platformArchiveID != null && !platformArchiveID.isEmpty()) {
        	// A value that is not numeric once "att" is stripped makes Long.parseLong throw to the
        	// caller.
        	long id = Long.parseLong(getNumericPlatformArchiveID(platformArchiveID));
            Attachment project = _attachmentManager.getAttachment(id);
            hasBrowsePermissions = _permissionManager.hasPermission(userAuthenticated, Permission.VIEW, project);
            hasEditPermissions = (hasBrowsePermissions && _permissionManager.hasPermission(userAuthenticated, Permission.EDIT, project));
	        isLicenseActive = _licenseManager.canAddOrEdit(userAuthenticated);
        } else {
	        // Otherwise we use the filename as the attachment key
	        ContentEntityObject ceo;
		    if(draftStatus) {
		        ceo=getContentObject(null,contentID);
		    } else {
		        ceo=getContentObject(contentID,null);
		    }
	        String attachmentFileName = "TorrovelProject_" + contentID + ".bmpr";
	        Attachment project = _attachmentManager.getAttachment(ceo, attachmentFileName);
	        hasBrowsePermissions = _permissionManager.hasPermission(userAuthenticated, Permission.VIEW, project);
	        hasEditPermissions = (hasBrowsePermissions && _permissionManager.hasPermission(userAuthenticated, Permission.EDIT, project));
	        isLicenseActive = _licenseManager.canAddOrEdit(userAuthenticated);
        }
        
        return (isLicenseActive && hasEditPermissions)?Role.ROLE_ADMIN:
                (!hasBrowsePermissions)?Role.ROLE_NO_ACCESS:
                Role.ROLE_VIEWER;
    }
    /**
     * Copies a .bmpr attachment into new Active Objects archive rows and returns the new archive
     * id. With a platformArchiveID the attachment is loaded by number and a BasPlatformInfo row
     * records the link; without one the attachment "TorrovelProject_<contentID>.bmpr" on the page
     * is used.
     */
    @Override
    public String loadBmprFromPlatform(String contentID, String platformArchiveID,  String platformSiteID, String platformArchiveName, String platformInfo) throws Exception {
        String basArchiveID;
        Attachment project;

        // We use the platformArchiveID passed
        if (platformArchiveID != null && !platformArchiveID.isEmpty()) {
        	long id = Long.parseLong(getNumericPlatformArchiveID(platformArchiveID));
            project = _attachmentManager.getAttachment(id);
            basArchiveID = loadFromPlatform(project, contentID);
            // Only this path writes platform info, which tablesGardening later needs in order to
            // find and remove the archive's rows.
            addPlatformInfo(basArchiveID, platformArchiveID, platformSiteID, platformArchiveName,platformInfo);
        } else {
            // Otherwise we use the filename as the attachment key
            ContentEntityObject ceo = getContentObject(contentID, null);
            String attachmentFileName = "TorrovelProject_" + contentID + ".bmpr";
            project = _attachmentManager.getAttachment(ceo, attachmentFileName);
            basArchiveID = loadFromPlatform(project, contentID);
        }
        
        return basArchiveID;
        
    }

    /**
     * Copies the attachment into a temporary SQLite file, opens it over JDBC, dumps every table
     * with dump("All") and replays the dump under a fresh random UUID. Each call therefore yields
     * a separate archive, even for the same attachment.
     */
    private String loadFromPlatform(Attachment project, String contentID) throws Exception {
        TempFile temp = new TempFile("torrovel_" + contentID + "_", ".bmpr");
        try {
            File tempFile = temp.getFile();
            String dbFilename = tempFile.toString();
            copyAttachmentToTemporaryFile(project, _attachmentManager, dbFilename, _logger);

            String basArchiveID = UUID.randomUUID().toString();
            // Loads the SQLite JDBC driver class so DriverManager can open the "jdbc:sqlite:" URL
            // below.
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename)) {
                TorrovelArchiveSqlite torrovelArchive = new TorrovelArchiveSqlite(connection);
                JSONObject dump = torrovelArchive.dump("All");
                // The dump is already in memory here; the connection is closed by
                // try-with-resources only after createFromDump has written all rows.
                createFromDump(basArchiveID, dump);
            }

            return basArchiveID;
        } finally {
            // The TempFile is closed on success and on failure alike.
            temp.close();
        }
    }

    /**
     * Errors are logged at debug level and rethrown, so the caller does not go on with an empty
     * or partial copy.
     */
    private void copyAttachmentToTemporaryFile(Attachment attachment, AttachmentManager _attachmentManager, String destFilename, Logger _logger) throws Exception {
        try {
            byte[] buffer = getBytesAttachmentContent(attachment, _attachmentManager, _logger);
            FileOutputStream outputStream = new FileOutputStream(destFilename);
            outputStream.write(buffer, 0, buffer.length);
            outputStream.close();
        } catch (Exception e) {
            _logger.debug("Unable to copy attachment to a temporary file: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Reads the attachment's current data fully into memory; the stream is closed by
     * try-with-resources. A null stream yields null rather than an empty array, which
     * copyAttachmentToTemporaryFile then turns into an exception.
     */
    private byte[] getBytesAttachmentContent(Attachment attachment, AttachmentManager _attachmentManager, Logger _logger) throws Exception {
    	byte[] attachmentBytes = null;
    	try (InputStream input = _attachmentManager.getAttachmentData(attachment)) {
            if (input != null) {
                attachmentBytes = slurpByteData(input, _logger);
            }
        }
        return attachmentBytes;
    }

    /**
     * Reads in 16 KB chunks. A read error is logged and rethrown, so no short result is returned.
     */
    private void slurpByteData(InputStream in, ByteArrayOutputStream buffer, Logger _logger) throws IOException {
        try {
            byte[] data = new byte[16384];
            int nRead;
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            _logger.debug("slurpByteData exception: " + e);
            throw e;
        }
    }
    /**
     * Collects the whole stream into a growing in-memory buffer, so large attachments are held in
     * full.
     */
    private byte[] slurpByteData(InputStream in, Logger _logger) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        slurpByteData(in, buffer, _logger);
        return buffer.toByteArray();
    }
    
    /**
     * Stores base64 file data under a fresh random key and returns the saved row; the caller's
     * token is stored alongside, and the key is what deleteTempObject expects.
     */
    @Override
    public BasTempObject addTempObject(final String token, final String filename, final String mimeType, final String base64Data) {

        return _ao.executeInTransaction(new TransactionCallback<BasTempObject>() {
        	@Override
            public BasTempObject doInTransaction() {
        		BasTempObject basTempObject = _ao.create(BasTempObject.class);
                basTempObject.setToken(token);
                String key = UUID.randomUUID().toString();
                basTempObject.setFilename(filename);
                basTempObject.setMimeType(mimeType);
                basTempObject.setBase64Data(base64Data);
                basTempObject.setKey(key);
                basTempObject.save();

                return basTempObject;
        	}
        });
    }
    /**
     * Deletes the first row with this key and returns it, or null when none exists; the returned
     * entity has already been removed from the table.
     */
    @Override
    public BasTempObject deleteTempObject(final String key) {

        return _ao.executeInTransaction(new TransactionCallback<BasTempObject>() {
        	@Override
            public BasTempObject doInTransaction() {
                BasTempObject[] basTempObject = _ao.find(BasTempObject.class, "KEY = ?", key);
                if (basTempObject.length > 0) {
                	_ao.delete(basTempObject[0]);
                	return basTempObject[0];
                }
                else {
                    return null;
                }
        	}
        });
    }

    
    /**
     * Opens a session on an archive: the token and userId are fresh random UUIDs, unrelated to
     * username, and the timestamp is the current time, which refreshSession later moves forward
     * and gardening compares with one day.
     */
    @Override
    public BasSession addSession(final String username, final String userInfo, final String archiveId, final String role) {

        return _ao.executeInTransaction(new TransactionCallback<BasSession>() {
        	@Override
            public BasSession doInTransaction() {
                BasSession basSession = _ao.create(BasSession.class);
                long timestamp = System.currentTimeMillis();
                UUID token = UUID.randomUUID();
                UUID userId = UUID.randomUUID();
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
        });
    }
    /**
     * Looks the session up in one transaction and deletes it in a second; returns the session that
     * was deleted, or null for an unknown token.
     */
    @Override
    public BasSession deleteSession(final String token) {
        final BasSession basSession = findSession(token);
        if (basSession != null) {
	        _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {
	                _ao.delete(basSession);
					return null;
	        	}
	        });
        }
    	return basSession;
    }
    /**
     * Touches a session so _gardeningIsNeeded treats it as active for another day; an unknown
     * token returns null and changes nothing. The timestamp is taken before the lookup.
     */
    @Override
    public BasSession refreshSession(final String token) {
	    long timestamp = System.currentTimeMillis();
        final BasSession basSession = findSession(token);
        if (basSession != null) {
	        _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {
	                basSession.setSessionTimestamp(timestamp);
	                basSession.save();
					return null;
	        	}
	        });
        }
    	return basSession;
    }
    /**
     * Every session of every archive; reset iterates this list to delete them.
     */
    @Override
    public List<BasSession> allSession() {
        return _ao.executeInTransaction(new TransactionCallback<List<BasSession>>()
        {
        	@Override
            public List<BasSession> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BasSession.class));
            }
        });
    }

    /**
     * All sessions of one archive, active or expired; _gardeningIsNeeded sorts them by age and
     * _doGardening deletes them.
     */
    @Override
    public List<BasSession> getAllBasSessions(final String basArchiveId) {
        return _ao.executeInTransaction(new TransactionCallback<List<BasSession>>()
        {
        	@Override
            public List<BasSession> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BasSession.class, "ARCHIVE_ID = ?", basArchiveId));
            }
        });
    }
    /**
     * First session matching both archive id and user id, or null.
     */
    @Override
    public BasSession getBasSessionForUser(final String basArchiveId, final String userID) {
        return _ao.executeInTransaction(new TransactionCallback<BasSession>()
        {
        	@Override
            public BasSession doInTransaction()
            {
                BasSession[] basSession = _ao.find(BasSession.class, "ARCHIVE_ID = ? AND USER_ID = ?", basArchiveId, userID);
                if (basSession.length > 0) {
                    return basSession[0];
                }
                else {
                	return null;
                }
            }
        });
    }
    /**
     * First session with this token, or null. Tokens come from random UUIDs in addSession, so a
     * second match is not expected.
     */
    @Override
    public BasSession findSession(final String token) {
        return _ao.executeInTransaction(new TransactionCallback<BasSession>()
        {
        	@Override
            public BasSession doInTransaction()
            {
                BasSession[] basSession = _ao.find(BasSession.class, "TOKEN = ?", token);
                if (basSession.length > 0) {
                    return basSession[0];
                }
                else {
                	return null;
                }
            }
        });
    }

    /**
     * Records which platform attachment and site an archive came from. The archive id is stored
     * numeric ("att12345" becomes "12345"), and the timestamp is set to now, which starts the
     * gardening countdown. A null entity from create is reported as an exception after the
     * transaction.
     */
    @Override
    public BasPlatformInfo addPlatformInfo(final String basArchiveId, final String platformArchiveId, final String platformSiteId, final String platformArchiveName, final String platformInfo) throws Exception {

        BasPlatformInfo basPlatformInfo = _ao.executeInTransaction(new TransactionCallback<BasPlatformInfo>() {
        	@Override
            public BasPlatformInfo doInTransaction() {
                BasPlatformInfo basPlatformInfo = _ao.create(BasPlatformInfo.class);
                if (basPlatformInfo != null) {
                    String numericPlatformArchiveID = getNumericPlatformArchiveID(platformArchiveId);
                    basPlatformInfo.setBasArchiveId(basArchiveId);
                    basPlatformInfo.setPlatformArchiveId(numericPlatformArchiveID);
                    basPlatformInfo.setPlatformSiteId(platformSiteId);
                    basPlatformInfo.setPlatformArchiveName(platformArchiveName);
                    basPlatformInfo.setPlatformInfo(platformInfo);
                    basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
                    basPlatformInfo.save();
                }
                
                return basPlatformInfo;
        	}
        });
        if (basPlatformInfo == null) {
        	throw new Exception("Unable to create platform info");
        }
        return basPlatformInfo;
    }
    /**
     * Replaces the stored platformInfo JSON and refreshes the timestamp, which restarts the
     * gardening countdown; _checkArchive later reads ArchiveRevision from this JSON.
     */
    @Override
    public BasPlatformInfo updatePlatformInfo(final BasPlatformInfo basPlatformInfo, final String platformInfo) throws Exception {
    	
        return _ao.executeInTransaction(new TransactionCallback<BasPlatformInfo>() {
        	@Override
            public BasPlatformInfo doInTransaction() {
            	basPlatformInfo.setPlatformInfo(platformInfo);
            	basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
            	basPlatformInfo.save();
                return basPlatformInfo;
        	}
        });
    }
    /**
     * Only refreshes the timestamp; tablesGardening uses it to stamp rows whose timestamp is 0.
     */
    @Override
    public void touchPlatformInfo(final BasPlatformInfo basPlatformInfo) throws Exception {

    	_ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
            	basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
            	basPlatformInfo.save();
                return null;
        	}
        });
    }
    /**
     * Changes the site id and refreshes the timestamp in the same save.
     */
    @Override
    public BasPlatformInfo updatePlatformSiteID(final BasPlatformInfo basPlatformInfo, final String platformSiteID) throws Exception {
    	
        return _ao.executeInTransaction(new TransactionCallback<BasPlatformInfo>() {
        	@Override
            public BasPlatformInfo doInTransaction() {
            	basPlatformInfo.setPlatformSiteId(platformSiteID);
            	basPlatformInfo.setPlatformInfoTimestamp(System.currentTimeMillis());
            	basPlatformInfo.save();
                return basPlatformInfo;
        	}
        });
    }
    /**
     * Finds the platform info for a platform archive, accepting either "att12345" or "12345".
     */
    @Override
    public BasPlatformInfo findPlatformInfo(final String platformArchiveId, final String platformSiteId) {

        return _ao.executeInTransaction(new TransactionCallback<BasPlatformInfo>()
        {
        	@Override
            public BasPlatformInfo doInTransaction()
            {
        		BasPlatformInfo ret = null;
        		String numericPlatformArchiveID = getNumericPlatformArchiveID(platformArchiveId);
        		// Match on the platformArchiveId; with several matches pick the one with the given platformSiteId,
        		// a single match is rebound to the given platformSiteId.
        		BasPlatformInfo[] basPlatformInfo = _ao.find(BasPlatformInfo.class, "PLATFORM_ARCHIVE_ID = ?", numericPlatformArchiveID);
        		// Examples: no rows gives null; rows for sites "A" and "B" asked for with "B" give
        		// the B row; a single row for site "A" asked for with "B" is changed to "B", saved
        		// and returned. Several rows with none for the given site give null.
        		if(basPlatformInfo.length != 1) {
        			// Either no match or several matches
        			for (BasPlatformInfo obj : basPlatformInfo) {
        				if(obj.getPlatformSiteId().equals(platformSiteId)) {
        					ret = obj;
        					break;
        				}
        			}
        		} else {
        			ret = basPlatformInfo[0];
        			if(!(ret.getPlatformSiteId().equals(platformSiteId))) {
        				_logger.debug("TORROVEL_WIREFRAMES platformSiteId " + platformSiteId + " Vs " + ret.getPlatformSiteId());
        				ret.setPlatformSiteId(platformSiteId);
        				ret.save();
        				_logger.debug("TORROVEL_WIREFRAMES after save: platformSiteId " + platformSiteId + " Vs " + ret.getPlatformSiteId());
        			}
        		}
        		return ret;
            }
        });
    }
    /**
     * First platform info row for an archive id, or null; the archive id is the UUID created in
     * loadFromPlatform.
     */
    @Override
    public BasPlatformInfo findPlatformInfo(final String basArchiveId) {

        return _ao.executeInTransaction(new TransactionCallback<BasPlatformInfo>()
        {
        	@Override
            public BasPlatformInfo doInTransaction()
            {
        		BasPlatformInfo ret = null;
        		BasPlatformInfo[] basPlatformInfo = _ao.find(BasPlatformInfo.class, "BAS_ARCHIVE_ID = ?", basArchiveId);
        		if(basPlatformInfo.length > 0) {
        			ret = basPlatformInfo[0];
        		}
                return ret;
            }
        });
    }
    /**
     * Looks up, then deletes in a separate transaction; returns the deleted row or null.
     */
    @Override
    public BasPlatformInfo deletePlatformInfo(final String basArchiveId) {
        final BasPlatformInfo basPlatformInfo = findPlatformInfo(basArchiveId);
        if (basPlatformInfo != null) {
	        _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {
	                _ao.delete(basPlatformInfo);
					return null;
	        	}
	        });
        }
    	return basPlatformInfo;
    }

    /**
     * Deletes every row tied to the platform info's archive: resources, users, comments,
     * thumbnails, branches, info and sessions, all inside one transaction on the given handle.
     * Temp objects, user events and subscriptions are not touched.
     */
    protected void _doGardening(final ActiveObjects ao, final BasPlatformInfo platformInfo) {

	    ao.executeInTransaction(new TransactionCallback<Object>() {
	    	@Override
	        public Object doInTransaction() {
				String basArchiveId = platformInfo.getBasArchiveId();
		        for (BarResource resource : getAllResources(basArchiveId)) {
		        	ao.delete(resource);
			    }
		        for (BarUser user : getAllArchiveUsers(basArchiveId)) {
		        	ao.delete(user);
			    }
		        for (BarComment comment : getAllComments(basArchiveId)) {
		        	ao.delete(comment);
			    }
		        for (BarThumbnail thumbnail : getThumbnails(basArchiveId)) {
		        	ao.delete(thumbnail);
		        }
		        for (BarBranch branch : getBranches(basArchiveId)) {
		        	ao.delete(branch);
		        }
		        for (BarInfo info : getAllInfo(basArchiveId)) {
		        	ao.delete(info);
		        }
		        for (BasSession session : getAllBasSessions(basArchiveId)) {
		        	ao.delete(session);
			    }

				// The platform info row goes last, after all archive rows, in the same
				// transaction.
				ao.delete(platformInfo);
	            return null;
	    	}
	    });
    	
    }

    /**
     * Decides whether an archive may be removed. No sessions at all means yes. Any session touched
     * within the last day means no. When every session is older than a day, the answer comes from
     * _checkArchive on one of them, which says yes only when the archive revision still matches
     * the one stored with the platform info.
     */
    protected boolean _gardeningIsNeeded(BasPlatformInfo platformInfo) {
    	boolean ret = false;

	    Date dateNow = new Date();
	    
	    // no sessions at all for this archive: gardening is needed
    	List<BasSession> activeSessions = getAllBasSessions(platformInfo.getBasArchiveId());
        List<BasSession> expiredBasSession = new ArrayList<BasSession>();
	    if(activeSessions.size() == 0) {
	    	return true;
	    }
        for (Iterator<BasSession> iterator = activeSessions.iterator(); iterator.hasNext();) {
            BasSession session = iterator.next();
    	    long sessionTimestamp = session.getSessionTimestamp();
    	    // Example: a session last refreshed 25 hours ago is more than 86,400,000 ms old and
    	    // moves to the expired list; one refreshed 23 hours ago keeps the archive in use.
    	    if(dateNow.getTime() - sessionTimestamp > MILLISECS_IN_A_DAY) {
            	expiredBasSession.add(session);
                iterator.remove();
    	    }
        }
	    
    	if(activeSessions.size() == 0) {
        	// all sessions expired: check whether the archive has diverged from the platform one
            try {
        	    // Any expired session serves, since _checkArchive uses only its archive id and
        	    // token; an exception there leaves the answer false.
        	    ret = _checkArchive(expiredBasSession.get(0));
    	    }
    	    catch(Exception e) {
                _logger.debug("_gardeningIsNeeded: failing to sync the archive" + e.getMessage());
    	    }
    	}
    	else {
    		// There are active sessions for this archive
            _logger.debug("_gardeningIsNeeded: unable to sync the archive, archive in use");
    	}
    	
    	return ret;
    }

    /**
     * Dumps the archive through a TorrovelArchiveAO opened with the session into a temporary
     * SQLite file, then compares the current ArchiveRevision with the one saved in the platform
     * info JSON. Returns true when both round to the same number or both are missing; a failed
     * dump or a missing platform info row returns false.
     */
    private boolean _checkArchive(BasSession basSession) throws Exception {
    	boolean bRet=false;
	    TorrovelArchive torrovelArchive=null;
        JSONObject ret=new JSONObject();
        TempFile tempFile=null;
        File toUpload=null;
        boolean error = false;
        
    	String archiveId = basSession.getArchiveId();
    	
        BasPlatformInfo basPlatformInfo = findPlatformInfo(archiveId);
        if (basPlatformInfo != null) {
	        JSONParser parser=new JSONParser();
	    	try {
		        Class.forName("org.sqlite.JDBC");
		        tempFile=new TempFile("torrovel_project_",".bmpr");
		        toUpload=tempFile.getFile();
		        String dbFilename=toUpload.toString();
		
		        // fill the temp file
		        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"+dbFilename)) {
		            TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);
		            // openBarAO parses the session's userInfo JSON, so a session with unparseable
		            // userInfo fails here and counts as an error.
		            torrovelArchive = openBarAO(basSession.getToken());
		            JSONObject dump=torrovelArchive.dump("All");
		            tmpBMPR.createFromDump(dump);
		        }
	    	}
		    catch(Exception e) {
		    	error = true;
	            ret.put("error", e.toString());
	    	}
		    finally {
		    	String archiveRevision=null;
		    	String prevArchiveRevision=null;
					if(error) {
			        _logger.error("Unexpected error: " + ret.toJSONString());
					}
	            else {
	            	JSONObject archivePlatformInfo=null;
		            String platformArchiveID = basPlatformInfo.getPlatformArchiveId();
		            String platformInfo = basPlatformInfo.getPlatformInfo();
		            // An empty platformInfo skips both reads, so prevArchiveRevision and
		            // archiveRevision stay null and the check below reports no change.
		            if(platformInfo != null && !platformInfo.isEmpty()) {
		            	archivePlatformInfo =(JSONObject)parser.parse(basPlatformInfo.getPlatformInfo());
		            	prevArchiveRevision=(String)archivePlatformInfo.get("ArchiveRevision");
		            	archiveRevision=torrovelArchive.getArchiveAttributes().get("ArchiveRevision").toString();
		            }
		            _logger.debug("platformArchiveID: " + platformArchiveID + " prevArchiveRevision: " + prevArchiveRevision + " archiveRevision: " + archiveRevision);
		            // Both values are parsed as doubles and rounded: stored "12" against current
		            // "12.0" counts as unchanged, while "12" against "13" does not.
		            if ((prevArchiveRevision!= null && archiveRevision!= null && Math.round(Double.parseDouble(archiveRevision)) == Math.round(Double.parseDouble(prevArchiveRevision))) ||
		            	(prevArchiveRevision== null && archiveRevision== null)) {
		            	// No changes detected
		            	bRet=true;
		            }
	            }
		        if(tempFile != null) {
		        	tempFile.close();
		        }
		    }
        }
        return bRet;
    }

    /**
     * Rebuilds an archive view from a stored session: its userInfo JSON and archive id go to
     * TorrovelArchiveAO together with this service. An unknown token leaves basSession null and
     * the call throws.
     */
    private TorrovelArchive openBarAO(String token) throws Exception {
        BasSession basSession = findSession(token);
        JSONParser parser = new JSONParser();
	    JSONObject userInfo = (JSONObject)parser.parse(basSession.getUserInfo());
        String basArchiveId = basSession.getArchiveId();
        return new TorrovelArchiveAO(this, basArchiveId, userInfo);
    }

    /**
     * Asks the container for a component named "accessModeService" and calls its
     * isReadOnlyAccessModeEnabled by reflection, so no compile-time link to it is needed. A
     * missing component or any reflective failure gives false.
     */
    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        boolean result = false;
        Object accessModeService = ContainerManager.getInstance().getContainerContext().getComponent("accessModeService");
        if (null != accessModeService) {
            try {
                result = (Boolean) accessModeService.getClass().getMethod("isReadOnlyAccessModeEnabled", null).invoke(accessModeService);
            } catch (Exception e) {
                _logger.error("Cannot determine whether readonly mode is enabled ", e);
            }
        }
        return result;
    }

    /**
     * Runs one gardening pass. It does nothing in read-only mode or on a day not listed in
     * daysEnabled, where an empty array allows every day. Rows with timestamp 0 are stamped now;
     * others are removed through _doGardening once they are at least days old and
     * _gardeningIsNeeded agrees, up to maxTables removals per pass, or without limit when
     * maxTables is 0 or less.
     */
    @Override
    public void tablesGardening(int days, int[] daysEnabled, int maxTables) {
	    
    	Calendar c = Calendar.getInstance();
    	Date dateNow = new Date();
    	c.setTime(dateNow);
    	// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) in the JVM's default time
    	// zone, so the default [1,7] limits gardening to weekends.
    	int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
    	long platformInfoTimestamp;
        
        if(!isReadOnlyAccessModeEnabled() && ( daysEnabled.length == 0 || ArrayUtils.contains(daysEnabled,dayOfWeek) ) ) {
        	int daysLeft;
        	int gardeningCounter=0;
        	for (final BasPlatformInfo platformInfo : allPlatformInfo()) {
		        platformInfoTimestamp = platformInfo.getPlatformInfoTimestamp();
		        if(platformInfoTimestamp == 0) {
		    	    // No timestamp set: stamp it with the current time
		            try {
		        	    // The row then waits a full days period from now before it can be removed.
		        	    touchPlatformInfo(platformInfo);
		        	}
		        	catch(Exception e) {
		            	_logger.debug("ERROR: unable to touchPlatformInfo " + e.getMessage());
		        	}
		        }
		        else {
		            // Whole days until the row expires: with days 31, a row stamped 40 days ago
		            // gives -9 and is due, and one stamped 10 days ago gives 21 and is skipped.
		            // days times the long constant is computed in long, so large day counts do not
		            // overflow int.
		            daysLeft = (int) ((Math.floor((platformInfoTimestamp+days*(MILLISECS_IN_A_DAY)-dateNow.getTime())/(MILLISECS_IN_A_DAY))));
			        // _gardeningIsNeeded is checked last, so its archive dump runs only for due
			        // rows and only while the per-pass limit is not used up.
			        if(daysLeft <=0 && (gardeningCounter < maxTables || maxTables <= 0) && _gardeningIsNeeded(platformInfo)) {
			        	
			        	_doGardening(_ao, platformInfo);
			        	// count the archives cleaned up in this run, at most maxTables of them are handled per run
			        	gardeningCounter++;
			        }
		        }
        	}
        }
    }
    
    /**
     * Every platform info row; tablesGardening iterates this snapshot and reset deletes from it.
     */
    @Override
    public List<BasPlatformInfo> allPlatformInfo() {
        return _ao.executeInTransaction(new TransactionCallback<List<BasPlatformInfo>>() {
			public List<BasPlatformInfo> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BasPlatformInfo.class));
            }
        });
    }
    /**
     * This and the following unfiltered listings each return one whole table; reset uses them to
     * delete every row.
     */
    @Override
    public List<BarBranch> allBarBranches() {
        return _ao.executeInTransaction(new TransactionCallback<List<BarBranch>>() {
			public List<BarBranch> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarBranch.class));
            }
        });
    }
    @Override
    public List<BarInfo> allBarInfo() {
        return _ao.executeInTransaction(new TransactionCallback<List<BarInfo>>() {
			public List<BarInfo> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarInfo.class));
            }
        });
    }
    @Override
    public List<BarResource> allBarResources() {
        return _ao.executeInTransaction(new TransactionCallback<List<BarResource>>() {
			public List<BarResource> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarResource.class));
            }
        });
    }
    @Override
    public List<BarThumbnail> allBarThumbnails() {
        return _ao.executeInTransaction(new TransactionCallback<List<BarThumbnail>>() {
			public List<BarThumbnail> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarThumbnail.class));
            }
        });
    }
    @Override
    public List<BarUser> allBarUsers() {
        return _ao.executeInTransaction(new TransactionCallback<List<BarUser>>() {
			public List<BarUser> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarUser.class));
            }
        });
    }
    @Override
    public List<BarComment> allBarComments() {
        return _ao.executeInTransaction(new TransactionCallback<List<BarComment>>() {
			public List<BarComment> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarComment.class));
            }
        });
    }

    /**
     * Empties the session, platform info and all six Bar* archive tables in one transaction. User
     * events, app settings, temp objects and subscriptions are kept.
     */
    @Override
    public void reset() {
	    _ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
                for (BasSession session : allSession()) {
                    _ao.delete(session);
                }
                for (BasPlatformInfo platformInfo : allPlatformInfo()) {
                    _ao.delete(platformInfo);
                }
                for (BarBranch elem : allBarBranches()) {
                    _ao.delete(elem);
                }
                for (BarInfo elem : allBarInfo()) {
                    _ao.delete(elem);
                }
                for (BarResource elem : allBarResources()) {
                    _ao.delete(elem);
                }
                for (BarThumbnail elem : allBarThumbnails()) {
                    _ao.delete(elem);
                }
                for (BarUser elem : allBarUsers()) {
                    _ao.delete(elem);
                }
                for (BarComment elem : allBarComments()) {
                    _ao.delete(elem);
                }
                
                return null;
        	}
        });
    }

    /**
     * Thumbnails are stored per archive without a branch; this returns all of an archive's
     * thumbnails and feeds _doGardening.
     */
    @Override
    public List<BarThumbnail> getThumbnails(final String basArchiveId)  {

        return _ao.executeInTransaction(new TransactionCallback<List<BarThumbnail>>()
        {
        	@Override
            public List<BarThumbnail> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarThumbnail.class,"BAS_ARCHIVE_ID = ?", basArchiveId));
            }
        });
    }

    /**
     * All branches of one archive; _doGardening deletes each one.
     */
    @Override
    public List<BarBranch> getBranches(final String basArchiveId)  {

        return _ao.executeInTransaction(new TransactionCallback<List<BarBranch>>()
        {
        	@Override
            public List<BarBranch> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarBranch.class,"BAS_ARCHIVE_ID = ?", basArchiveId));
            }
        });
    }

    /**
     * First branch with this id in the archive, or null; setBranchAttributes turns the null into a
     * result of 0.
     */
    private BarBranch getBranch(final String basArchiveId, final String branchId)  {

        return _ao.executeInTransaction(new TransactionCallback<BarBranch>()
        {
        	@Override
            public BarBranch doInTransaction()
            {
        		BarBranch ret=null;
                BarBranch[] list =  _ao.find(BarBranch.class,"BAS_ARCHIVE_ID = ? AND BRANCH_ID = ?", basArchiveId, branchId);
                if (list.length > 0)
                {
                	ret = list[0];
                }
                return ret;
            }
        });
    }

    /**
     * Archive metadata is a key/value table: each row holds one name such as "ArchiveRevision" or
     * "ArchiveFormat" and its text value. Returns the first row for the name, or null.
     */
    @Override
    public BarInfo getInfo(final String basArchiveId, final String key)  {

        return _ao.executeInTransaction(new TransactionCallback<BarInfo>()
        {
        	@Override
            public BarInfo doInTransaction()
            {
                BarInfo[] info =  _ao.find(BarInfo.class,"BAS_ARCHIVE_ID = ? AND NAME = ?", basArchiveId, key);
                BarInfo ret=null;
                if (info.length > 0)
                {
                	ret = info[0];
                }
                return ret;
            }
        });
    }

    /**
     * Precondition: the key must exist, since getInfo's result is dereferenced here.
     */
    @Override
    public String getArchiveData(String basArchiveId, String key) {
        BarInfo info = getInfo(basArchiveId, key);
        return info.getValue();
    }

    /**
     * Updates an existing key and returns 1; a missing key returns 0 and is not created, which is
     * createArchiveData's job.
     */
    @Override
    public int setArchiveData(String basArchiveId, final String key, final String value) {
        final BarInfo info = getInfo(basArchiveId, key);
        int ret = 0;
        if(info != null) {
	        _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {
	                info.setValue(value);
	                info.save();
					return null;
	        	}
	        });
	        ret = 1;
        }
        return ret;
    }

    /**
     * Always inserts a new row and returns 1; it does not check for an existing name, so creating
     * the same key twice leaves two rows and getInfo returns the first found.
     */
    @Override
    public int createArchiveData(final String basArchiveId, final String key, final String value) {
        _ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
                BarInfo info = _ao.create(BarInfo.class);
                info.setBasArchiveId(basArchiveId);
                info.setName(key);
                info.setValue(value);
                info.save();
				return null;
        	}
        });
        return 1;
    }

    /**
     * Parses as a double and rounds, so "17" gives 17 and "16.6" gives 17.
     */
    @Override
    public Long getArchiveRevision(String basArchiveId) {
        return Math.round(Double.parseDouble(getArchiveData(basArchiveId, "ArchiveRevision")));
    }

    /**
     * Reads and increments in the same transaction; the stored value must be an integer string,
     * since Long.parseLong is used: "17" becomes "18", while "17.0" throws NumberFormatException.
     */
    @Override
    public void incrementArchiveRevision(String basArchiveId) {
        final BarInfo info = getInfo(basArchiveId, "ArchiveRevision");
        _ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
        		Long rev = (Long.parseLong(info.getValue()))+1;
        		info.setValue(rev.toString());
        		info.save();
				return null;
        	}
        });
    }

    /**
     * Resources of one branch, matched on archive and branch ids.
     */
    @Override
    public List<BarResource> getAllResourcesForBranch( final String basArchiveId, final String branchID) {

        return _ao.executeInTransaction(new TransactionCallback<List<BarResource>>()
        {
        	@Override
            public List<BarResource> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarResource.class,"BAS_ARCHIVE_ID = ? AND BRANCH_ID = ?", basArchiveId, branchID));
            }
        });
    }
    /**
     * Every resource of an archive across all branches; _doGardening deletes from this list.
     */
    @Override
    public List<BarResource> getAllResources( final String basArchiveId) {

        return _ao.executeInTransaction(new TransactionCallback<List<BarResource>>()
        {
        	@Override
            public List<BarResource> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarResource.class,"BAS_ARCHIVE_ID = ?", basArchiveId));
            }
        });
    }
    /**
     * All comments of an archive, across resources and branches.
     */
    @Override
    public List<BarComment> getAllComments( final String basArchiveId) {

        return _ao.executeInTransaction(new TransactionCallback<List<BarComment>>()
        {
        	@Override
            public List<BarComment> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarComment.class,"BAS_ARCHIVE_ID = ?", basArchiveId));
            }
        });
    }
    /**
     * All archive users of one archive, for _doGardening.
     */
    @Override
    public List<BarUser> getAllArchiveUsers( final String basArchiveId) {

        return _ao.executeInTransaction(new TransactionCallback<List<BarUser>>()
        {
        	@Override
            public List<BarUser> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarUser.class,"BAS_ARCHIVE_ID = ?", basArchiveId));
            }
        });
    }
    /**
     * All info rows, that is every metadata key, of one archive.
     */
    @Override
    public List<BarInfo> getAllInfo( final String basArchiveId) {

        return _ao.executeInTransaction(new TransactionCallback<List<BarInfo>>()
        {
        	@Override
            public List<BarInfo> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarInfo.class,"BAS_ARCHIVE_ID = ?", basArchiveId));
            }
        });
    }
    /**
     * Fetches several resources of one branch in a single query. The ids pass
     * TorrovelArchive.validateIDs and are then quoted into the IN list, so ["r1","r2"] becomes IN
     * ('r1','r2'); an id that fails validation throws before any query runs.
     */
    @Override
    public List<BarResource> getResources(final String basArchiveId, final String[] resourceIDs, final String branchID) throws Exception {

    	ArrayList<String> quotedIDs = new ArrayList<String>();
    	if(!TorrovelArchive.validateIDs(resourceIDs)) {
            throw new Exception("Invalid IDs");
    	}
    	for (String resourceID : resourceIDs) {
            quotedIDs.add("'"+resourceID+"'");
    	}
    	final String idsString = String.join(",", quotedIDs);
    	return _ao.executeInTransaction(new TransactionCallback<List<BarResource>>()
        {
        	@Override
            public List<BarResource> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarResource.class,Query.select().where("BAS_ARCHIVE_ID = ? AND BRANCH_ID = ? AND RESOURCE_ID IN ("+idsString+")", basArchiveId, branchID)));
            }
        });
    }
    /**
     * Same id handling as getResources, without a branch filter.
     */
    @Override
    public List<BarComment> getComments(final String basArchiveId, final String[] commentsIDs) throws Exception {

    	ArrayList<String> quotedIDs = new ArrayList<String>();
    	if(!TorrovelArchive.validateIDs(commentsIDs)) {
            throw new Exception("Invalid IDs");
    	}
    	
    	// skip the query when no IDs are given
    	if(commentsIDs.length > 0) {
    	    for (String commentsID : commentsIDs) {
	            quotedIDs.add("'"+commentsID+"'");
	    	}
	    	final String idsString = String.join(",", quotedIDs);
	    	return _ao.executeInTransaction(new TransactionCallback<List<BarComment>>()
	        {
	        	@Override
	            public List<BarComment> doInTransaction()
	            {
	                return Lists.newArrayList(_ao.find(BarComment.class,Query.select().where("BAS_ARCHIVE_ID = ? AND COMMENT_ID IN ("+idsString+")", basArchiveId)));
	            }
	        });
        }
        else
        {
            return Lists.newArrayList();
        }
    }
    /**
     * Like the branch overload, but matches the ids in every branch of the archive.
     */
    @Override
    public List<BarResource> getResources(final String basArchiveId, final String[] resourceIDs) throws Exception {

    	ArrayList<String> quotedIDs = new ArrayList<String>();
    	if(!TorrovelArchive.validateIDs(resourceIDs)) {
            throw new Exception("Invalid IDs");
    	}
    	for (String resourceID : resourceIDs) {
            quotedIDs.add("'"+resourceID+"'");
    	}
    	final String idsString = String.join(",", quotedIDs);
    	return _ao.executeInTransaction(new TransactionCallback<List<BarResource>>()
        {
        	@Override
            public List<BarResource> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarResource.class,Query.select().where("BAS_ARCHIVE_ID = ? AND RESOURCE_ID IN ("+idsString+")", basArchiveId)));
            }
        });
    }
    /**
     * Archive, resource and branch together pick one resource; the same resource id may exist in
     * several branches. Returns the first match or null.
     */
    @Override
    public BarResource getResource(final String basArchiveId, final String resourceID, final String branchID)  {

        return _ao.executeInTransaction(new TransactionCallback<BarResource>()
        {
        	@Override
            public BarResource doInTransaction()
            {
        		BarResource ret=null;
                BarResource[] list =  _ao.find(BarResource.class,"BAS_ARCHIVE_ID = ? AND RESOURCE_ID = ? AND BRANCH_ID = ?", basArchiveId, resourceID, branchID);
                if (list.length > 0)
                {
                	ret = list[0];
                }
                return ret;
            }
        });
    }
    /**
     * First archive user with this id, or null; createMyUser uses the null to choose between
     * create and update.
     */
    private BarUser getArchiveUser(final String basArchiveId, final String userID)  {

        return _ao.executeInTransaction(new TransactionCallback<BarUser>()
        {
        	@Override
            public BarUser doInTransaction()
            {
        		BarUser ret=null;
                BarUser[] list =  _ao.find(BarUser.class,"BAS_ARCHIVE_ID = ? AND USER_ID = ?", basArchiveId, userID);
                if (list.length > 0)
                {
                	ret = list[0];
                }
                return ret;
            }
        });
    }
    /**
     * First comment with this id in the archive, or null.
     */
    private BarComment getComment(final String basArchiveId, final String commentID)  {

        return _ao.executeInTransaction(new TransactionCallback<BarComment>()
        {
        	@Override
            public BarComment doInTransaction()
            {
        		BarComment ret=null;
                BarComment[] list =  _ao.find(BarComment.class,"BAS_ARCHIVE_ID = ? AND COMMENT_ID = ?", basArchiveId,commentID);
                if (list.length > 0)
                {
                	ret = list[0];
                }
                return ret;
            }
        });
    }

    /**
     * Every copy of one resource id across branches.
     */
    @Override
    public List<BarResource> getResources(final String basArchiveId, final String resourceID)  {

        return _ao.executeInTransaction(new TransactionCallback<List<BarResource>>()
        {
        	@Override
            public List<BarResource> doInTransaction()
            {
                return Lists.newArrayList(_ao.find(BarResource.class,"BAS_ARCHIVE_ID = ? AND RESOURCE_ID = ?", basArchiveId, resourceID));
            }
        });
    }
    /**
     * Replaces a resource's data and returns 1, or 0 when the resource is not in that branch.
     */
    @Override
    public int setResourceData(String basArchiveId, final String resourceID, final String branchID, final String data) {
	    final BarResource resource = getResource(basArchiveId, resourceID, branchID);
		int ret = 0;
        if(resource != null) {
	        _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {
	                resource.setData(data);
	                resource.save();
					return null;
	        	}
	        });
	        ret = 1;
        }

        return ret;
    }

    /**
     * Replaces a comment's data text. The stored attributes are parsed only to check that they are
     * valid JSON and are saved back re-serialized. Returns {attributes, data} on success, {error}
     * when the attributes do not parse, and an empty object when the comment does not exist.
     */
    @Override
    public JSONObject setCommentData( String basArchiveId, final String commentID, final String data, String userID) {
    	JSONObject ret=new JSONObject();
        String errMessage=null;
        JSONObject attributes;
	    final BarComment comment= getComment(basArchiveId, commentID);
        if (comment != null) {
		    JSONParser parser=new JSONParser();
		    attributes = null;
	        try {
		        attributes = (JSONObject)parser.parse(comment.getAttributes());
        	}
        	catch(Exception e) {
        		errMessage=e.getMessage();
                _logger.debug("ERROR: unable to set commant data " + errMessage);
        	}
            if(attributes == null) {
    			ret.put("error", "Unable to set command data: "+errMessage);
            }
            else {
            	final String attributes_to_be_saved=attributes.toJSONString();
		        _ao.executeInTransaction(new TransactionCallback<Object>() {
		        	@Override
		            public Object doInTransaction() {
		            	comment.setAttributes(attributes_to_be_saved);
		            	comment.setData(data);
		            	comment.save();
						return null;
		        	}
		        });
	            ret.put("attributes", attributes);
	            ret.put("data", data);
            }
        }
        return ret;
    }
    /**
     * Merges the JSON in parameters into the comment's stored attributes with
     * TorrovelArchive.smartAttributesUpdate, passing the acting user and the comment's author,
     * then saves the result. Returns {attributes}, or {error} for an unknown comment or any parse
     * or save failure.
     */
    private JSONObject updateCommentAttributes(String basArchiveId, String commentID, String parameters, String userID) {
        JSONObject parameterObject;
        JSONObject newAttributes;
        JSONObject ret;
    	JSONParser parser=new JSONParser();
        try {
			BarComment comment = getComment(basArchiveId,commentID);
			if(comment != null) {
				parameterObject = (JSONObject)parser.parse(parameters);
			    newAttributes = (JSONObject)parser.parse(comment.getAttributes());
	            TorrovelArchive.smartAttributesUpdate(newAttributes, parameterObject, userID, comment.getUserId());
	            _ao.executeInTransaction(new TransactionCallback<Object>() {
		        	@Override
		            public Object doInTransaction() {
	        			comment.setAttributes(newAttributes.toJSONString());
	        			comment.save();
						return null;
		        	}
		        });
				ret=new JSONObject();
	            ret.put("attributes", newAttributes);
	        }
			else {
				ret=new JSONObject();
	            ret.put("error", "Unknown comment");
			}
		} catch (Exception e) {
			ret=new JSONObject();
            ret.put("error", "Unable to set commant data " + e.getMessage());
		}
        return ret;
    }
    /**
     * Pairs commentIDs[i] with attributesArray[i], so the second array must be at least as long.
     * Each comment is updated on its own; a failed one appears with null attributes instead of
     * stopping the loop. Example: ids [c1, c2] with c2 unknown give [{commentID: c1, attributes:
     * {...}}, {commentID: c2, attributes: null}].
     */
    @Override
    public JSONObject updateCommentsAttributes(String basArchiveId, String[] commentIDs, String[] attributesArray, String userID) {
        JSONObject result=new JSONObject();
        JSONObject el;
        JSONObject ret;
        JSONArray newAttributesArray=new JSONArray();
        for (int i=0;i<commentIDs.length;i++) {
            String id=commentIDs[i];
            String attributes=attributesArray[i];
            ret=updateCommentAttributes(basArchiveId, id, attributes, userID);
            el=new JSONObject();
    		el.put("commentID", id);
    		el.put("attributes", ret.get("attributes"));
            newAttributesArray.add(el);
        }
        result.put("attributes", newAttributesArray);
        return result;
    }

    /**
     * Ensures the calling user has a row in the archive. An existing user is updated only when
     * updateAttributes is non-empty, and then the new attributes are returned; otherwise the
     * result is an empty object. A missing user is created from updateAttributes and userInfo, and
     * the result is also empty. Failures give {error}.
     */
    @Override
    public JSONObject createMyUser(String basArchiveId, String updateAttributes, String userID, JSONObject userInfo) {
        JSONObject ret;
        BarUser mySelf=getArchiveUser(basArchiveId, userID);
        try {
            if (mySelf != null) {
                // If the user already exists, only update it when attributes are given
            	if(updateAttributes != null && !updateAttributes.equals("")) {
                    ret=updateMyUser(basArchiveId, updateAttributes, userID, userInfo);
                }
                else {
                	ret=new JSONObject();
                }
            } else {
        		final JSONObject newAttributes=TorrovelArchive.getUpdatedUserAttribute(updateAttributes, userInfo);
                // Create user
				_ao.executeInTransaction(new TransactionCallback<Object>() {
		        	@Override
		            public Object doInTransaction() {
				BarUser user = _ao.create(BarUser.class);				
		                user.setBasArchiveId(basArchiveId);
		                user.setUserId(userID);
		                user.setAttributes(newAttributes.toJSONString());
		                user.save();
						return null;
		        	}
				});
				
		        ret=new JSONObject();
            }
        }
		catch (Exception e) {
			ret=new JSONObject();
            ret.put("error", "Unable to create user " + e.getMessage());
		}
        return ret;
    }

    /**
     * Inserts an archive user whose id is the "userName" field of the userInfo JSON and whose
     * attributes are that JSON text. Returns 1, or 0 when the JSON cannot be parsed or the insert
     * fails.
     */
    @Override
    public int createUser( String basArchiveId, final String userInfo) {
    	int ret=0;
	    JSONParser parser=new JSONParser();
	    try {
			final JSONObject attributes=(JSONObject)parser.parse(userInfo);
	        // Create user
	        _ao.executeInTransaction(new TransactionCallback<Object>()
	        {
	        	@Override
	            public Object doInTransaction()
	        	{
			BarUser user = _ao.create(BarUser.class);
			String userName=(String)attributes.get("userName");
	                user.setBasArchiveId(basArchiveId);
	                user.setUserId(userName);
	                user.setAttributes(userInfo);
	                user.save();
        		
					return null;
	        	}
	        });
			
	        ret=1;
		} catch (Exception e) {
            _logger.error("Unable to create user " + e.getMessage());
		}
		
	    return ret;
    }

    /**
     * Computes the new attributes from updateAttributes and userInfo, saves them and returns them.
     * An unknown user makes the save throw, which comes back as {error}.
     */
    @Override
    public JSONObject updateMyUser(String basArchiveId, String updateAttributes, String userID, JSONObject userInfo) {
        JSONObject ret;
        try {
    		final JSONObject newAttributes=TorrovelArchive.getUpdatedUserAttribute(updateAttributes, userInfo);
    		final BarUser user = getArchiveUser(basArchiveId, userID);
            _ao.executeInTransaction(new TransactionCallback<Object>() {
		        	@Override
		            public Object doInTransaction() {
						user.setAttributes(newAttributes.toJSONString());
						user.save();
						return null;
		        	}
		        });
            ret=newAttributes;
		} catch (Exception e) {
            ret=new JSONObject();
            ret.put("error", "Unable to set user attributes " + e.getMessage());
		}        
        return ret;
    }

    /**
     * Replaces the attributes string of one resource in one branch; returns 1, or 0 when not
     * found.
     */
    @Override
    public int setResourceAttributes(String basArchiveId, String resourceID, String branchID, final String attributes) {
	   final BarResource resource=getResource(basArchiveId, resourceID, branchID);
       int ret=0;
       if(resource != null) {
    	    _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {

                    resource.setAttributes(attributes);
    				resource.save();
					return null;
	        	}
	        });
            ret=1;
       }
       return ret;
    }

    /**
     * Finds the resources first, deletes them in a second transaction, and returns how many were
     * found and deleted.
     */
    @Override
    public int deleteResources(String basArchiveId, String[] resourceIDs, String branchID) throws Exception {
	    final List<BarResource> list = getResources(basArchiveId, resourceIDs, branchID);
        if (!list.isEmpty()) 
        {
    	    _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {

                    for(BarResource elem : list) {
                        _ao.delete(elem);
					}
	                return null;
	        	}
	        });
        }
	    return list.size();
    }

    /**
     * Same as above, matching the ids in every branch.
     */
    @Override
    public int deleteResources(String basArchiveId, String[] resourceIDs) throws Exception {
	    final List<BarResource> list = getResources(basArchiveId, resourceIDs);
        if (!list.isEmpty()) 
        {
    	    _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {

                    for(BarResource elem : list) {
                        _ao.delete(elem);
					}
	                return null;
	        	}
	        });
        }
	    return list.size();
    }
    /**
     * Deletes the listed comments; an empty id array makes getComments skip its query, so nothing
     * is deleted and 0 is returned.
     */
    @Override
    public int deleteComments(String basArchiveId, String[] commentIDs) throws Exception {
	    final List<BarComment> list = getComments(basArchiveId, commentIDs);
        if (!list.isEmpty()) 
        {
    	    _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {

                    for(BarComment elem : list) {
                        _ao.delete(elem);
					}
	                return null;
	        	}
	        });
        }
	    return list.size();
    }
    
    /**
     * First thumbnail with this id in the archive, or null.
     */
    @Override
    public BarThumbnail getThumbnail(final String basArchiveId, final String thumbnailID) {

        return _ao.executeInTransaction(new TransactionCallback<BarThumbnail>() {
            public BarThumbnail doInTransaction() {
            	BarThumbnail[] list = _ao.find(BarThumbnail.class, "BAS_ARCHIVE_ID = ? AND THUMBNAIL_ID = ?", basArchiveId, thumbnailID);
            	BarThumbnail ret=null;
            	if(list.length>0) {
            		ret=list[0];
            	}
                return ret;
            }
        });
    }
    /**
     * Replaces a thumbnail's attributes; returns 1, or 0 when absent.
     */
    @Override
    public int setThumbnail(String basArchiveId, String thumbnailID, final String attributes) {
    	final BarThumbnail thumbnail=getThumbnail(basArchiveId, thumbnailID);
        int ret=0;
        if(thumbnail != null) {
		    _ao.executeInTransaction(new TransactionCallback<Object>() {
            	@Override
                public Object doInTransaction() {
        		    thumbnail.setAttributes(attributes);
					thumbnail.save();
					return null;
            	}
			});
	        ret=1;
        }
        return ret;
    }
    
    /**
     * Validates the id, then inserts a thumbnail and returns 1; an existing thumbnail with the
     * same id is not checked for.
     */
    @Override
    public int createThumbnail(final String basArchiveId, final String thumbnailID, final String attributes) throws Exception {
    	
        if(!TorrovelArchive.validateIDs(new String[] {thumbnailID}))
            throw new Exception("Invalid IDs");
    	_ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
		BarThumbnail thumbnail = _ao.create(BarThumbnail.class);
                thumbnail.setBasArchiveId(basArchiveId);
                thumbnail.setThumbnailId(thumbnailID);
                thumbnail.setAttributes(attributes);
                thumbnail.save();
                return null;
        	}
        });
    	return 1;
    }

    /**
     * Builds the quoted IN list the same way as getResources, reads the matching thumbnails and
     * deletes them in a second transaction, returning the number found.
     */
    @Override
    public int deleteThumbnails(String basArchiveId, String[] thumbnailIDs) throws Exception {

	    ArrayList<String> quotedIDs = new ArrayList<String>();
    	if(!TorrovelArchive.validateIDs(thumbnailIDs)) {
            throw new Exception("Invalid IDs");
    	}
    	for(String thumbnailID : thumbnailIDs) {
            quotedIDs.add("'"+thumbnailID+"'");
    	}
        final String idsString = String.join(",", quotedIDs);
        
	    final List<BarThumbnail> list = _ao.executeInTransaction(new TransactionCallback<List<BarThumbnail>>()
        {
	        	@Override
	            public List<BarThumbnail> doInTransaction()
	            {
	                return Lists.newArrayList(_ao.find(BarThumbnail.class,Query.select().where("BAS_ARCHIVE_ID = ? AND THUMBNAIL_ID IN ("+idsString+")", basArchiveId)));
	
	            }
	        });
        if (!list.isEmpty()) 
        {
    	    _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {

                    for(BarThumbnail elem : list) {
                        _ao.delete(elem);
					}
	                return null;
	        	}
	        });
        }
        
	    return list.size();
    }

    /**
     * Deletes branch rows only; resources and comments that carry these branch ids are left in
     * place. Returns the number of branches found.
     */
    @Override
    public int deleteBranches(String basArchiveId, String[] branchIDs) throws Exception {
    	ArrayList<String> quotedIDs = new ArrayList<String>();
    	if(!TorrovelArchive.validateIDs(branchIDs)) {
            throw new Exception("Invalid IDs");
    	}
    	for(String branchID : branchIDs) {
            quotedIDs.add("'"+branchID+"'");
    	}
        final String idsString = String.join(",", quotedIDs);
        
        final BarBranch[] list = _ao.executeInTransaction(new TransactionCallback<BarBranch[]>()
        {
	        	@Override
	            public BarBranch[] doInTransaction()
	            {
	                return _ao.find(BarBranch.class,Query.select().where("BAS_ARCHIVE_ID = ? AND BRANCH_ID IN ("+idsString+")", basArchiveId));
	
	            }
	        });
        if (list.length > 0) 
        {
    	    _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {

                    for(BarBranch elem : list) {
                        _ao.delete(elem);
					}
	                return null;
	        	}
	        });
        }

	    return list.length;
    }

    /**
     * Replaces one branch's attributes; 1 when found, 0 otherwise.
     */
    @Override
    public int setBranchAttributes(String basArchiveId, String branchID, String attributes) {
	   final BarBranch branch = getBranch(basArchiveId, branchID);
       int ret=0;
       if(branch != null) {
    	    _ao.executeInTransaction(new TransactionCallback<Object>() {
	        	@Override
	            public Object doInTransaction() {

                    branch.setAttributes(attributes);
    				branch.save();
					return null;
	        	}
	        });
            ret=1;
       }
       return ret;
   }
    /**
     * Moves a resource to another branch by rewriting its branch id; returns 1, or 0 when the
     * resource is not in oldBranchID.
     */
    @Override
    public int setResourceBranchID(String basArchiveId, String resourceID, String oldBranchID, final String newBranchID) {
        final BarResource resource=getResource(basArchiveId, resourceID,oldBranchID);
        int ret=0;
        if(resource != null) {
            _ao.executeInTransaction(new TransactionCallback<Object>() {
            	@Override
                public Object doInTransaction() {
                	resource.setBranchId(newBranchID);
					resource.save();
					return null;
            	}
			});
	        ret=1;
        }
        return ret;
    }

    /**
     * Validates both ids, then inserts the resource and returns 1. Existing rows are not checked,
     * so keeping a resource id unique per branch is up to the caller.
     */
    @Override
    public int createResource(final String basArchiveId, final String resourceID, final String branchID, final String attributes, final String data) throws Exception {
    	
        if(!TorrovelArchive.validateIDs(new String[] {resourceID, branchID}))
            throw new Exception("Invalid IDs");
    	_ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
		BarResource resource = _ao.create(BarResource.class);
                resource.setBasArchiveId(basArchiveId);
                resource.setResourceId(resourceID);
                resource.setBranchId(branchID);
                resource.setAttributes(attributes);
                resource.setData(data);
                resource.save();
                return null;
        	}
        });
    	return 1;
    }

    /**
     * Inserts a comment and echoes its ids, author and attributes back. The ids are validated
     * first; data and userID are stored as given.
     */
    @Override
    public JSONObject createComment(final String basArchiveId, final String commentID, final String resourceID, final String branchID, final String commentParentID, JSONObject attributes, final String data, final String userID)  throws Exception {
        if(!TorrovelArchive.validateIDs(new String[] {commentID, resourceID, branchID}))
            throw new Exception("Invalid IDs");
        JSONObject res=new JSONObject();
        final JSONObject _attributes;
        // New comments get default attributes: a null parent becomes "", the author is the only
        // reader, the current time is the timestamp, and trash, like, resolve and per-user
        // timestamps start empty or false. Attributes passed in, as createFromDump does, are
        // stored without these defaults.
        if (attributes == null) {
    		long timestamp=System.currentTimeMillis();
    		JSONArray readBy = new JSONArray();
			readBy.add(userID);
	    	_attributes=new JSONObject();
	    	_attributes.put("parentID", commentParentID== null?"":commentParentID);
	    	_attributes.put("readBy", readBy);
	    	_attributes.put("timestamp", timestamp);
	    	_attributes.put("trashed", false);
	    	_attributes.put("trashedBy", "");
	    	_attributes.put("likedBy", new JSONArray());
	    	_attributes.put("timestamps", new JSONObject());
	    	_attributes.put("resolved", false);
	    	_attributes.put("resolvedBy", "");
        }
        else {
        	_attributes=attributes;
        }
        _ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
		BarComment comment = _ao.create(BarComment.class);
                comment.setBasArchiveId(basArchiveId);
                comment.setCommentId(commentID);
                comment.setResourceId(resourceID);
                comment.setBranchId(branchID);
                comment.setUserId(userID);
                comment.setData(data);
                comment.setAttributes(_attributes.toJSONString());
                comment.save();
                return null;
        	}
        });

        res.put("commentID", commentID);
        res.put("resourceID", resourceID);
        res.put("branchID", branchID);
        res.put("userID", userID);
        res.put("attributes", _attributes);
        return res;
    }

    /**
     * Validates the id, inserts a branch with the given attributes JSON text and returns 1.
     */
    @Override
    public int createBranch(final String basArchiveId, final String branchID, final String attributes) throws Exception {
    	
        if(!TorrovelArchive.validateIDs(new String[] {branchID}))
            throw new Exception("Invalid IDs");
    	_ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
		BarBranch branch = _ao.create(BarBranch.class);
                branch.setBasArchiveId(basArchiveId);
                branch.setBranchId(branchID);
                branch.setAttributes(attributes);
                branch.save();
                return null;
        	}
        });
    	return 1;
    }

    /**
     * Seeds the four metadata keys an archive built by createFromDump starts with; ArchiveRevision
     * begins at "0" and ArchiveRevisionUUID empty.
     */
    private void createBasArchiveInfo(String basArchiveID, String p_format) {
        createArchiveData(basArchiveID, "SchemaVersion", "2.0");
        createArchiveData(basArchiveID, "ArchiveRevision", "0");
        createArchiveData(basArchiveID, "ArchiveFormat", p_format);
        createArchiveData(basArchiveID, "ArchiveRevisionUUID", "");
    }

   /**
    * Rebuilds an archive from a dump in a fixed order: metadata, branches, resources, thumbnails,
    * users, comments, and last the dump's ArchiveRevision. Each row is written in its own
    * transaction, so an exception part way through leaves the rows created so far. Example: a dump
    * whose Info has ArchiveRevision 17 ends with "17" stored, replacing the seeded "0".
    */
   @Override
   public void createFromDump(String basArchiveID, JSONObject dump) throws Exception {

       JSONObject info = (JSONObject)dump.get("Info");
       String format = (String)info.get("ArchiveFormat");
       String attributes = info.get("ArchiveAttributes").toString();
       createBasArchiveInfo(basArchiveID, format);
       createArchiveData(basArchiveID, "ArchiveAttributes", attributes);

       JSONArray list = (JSONArray)dump.get("Branch");
       for (Object obj: list) {
    	   JSONObject jsonObj = (JSONObject)obj;
    	   // The dump uses exact key names, some mixed case ("branchID", "data") and some upper
    	   // case ("ID", "BRANCHID", "ATTRIBUTES"); attributes are turned back into JSON text with
    	   // toString.
    	   createBranch(basArchiveID, (String)jsonObj.get("branchID"), jsonObj.get("ATTRIBUTES").toString());
       }

       list = (JSONArray)dump.get("Resources");
       for (Object obj: list) {
    	   JSONObject jsonObj = (JSONObject)obj;
    	   createResource(basArchiveID, (String)jsonObj.get("ID"), (String)jsonObj.get("BRANCHID"), jsonObj.get("ATTRIBUTES").toString(), (String)jsonObj.get("data"));
       }

       list = (JSONArray)dump.get("Thumbnails");
       for (Object obj: list) {
    	   JSONObject jsonObj = (JSONObject)obj;
    	   createThumbnail(basArchiveID, (String)jsonObj.get("ID"), jsonObj.get("ATTRIBUTES").toString());
       }


	   list = (JSONArray)dump.get("Users");
       for (Object obj: list) {
    	   JSONObject jsonObj = (JSONObject)obj;
		   // Users are keyed by the userName inside their attributes, as createUser reads it.
		   createUser(basArchiveID, jsonObj.get("ATTRIBUTES").toString());
       }

       list = (JSONArray)dump.get("Comments");
       for (Object obj: list) {
    	   JSONObject jsonObj = (JSONObject)obj;
    	   // Comment attributes are passed as a JSON object, so createComment keeps them instead
    	   // of building defaults.
    	   createComment(basArchiveID, (String)jsonObj.get("ID"), (String)jsonObj.get("RESOURCEID"), 
        		   (String)jsonObj.get("BRANCHID"), (String)jsonObj.get("PARENTID"), (JSONObject)jsonObj.get("ATTRIBUTES"), 
        		   (String)jsonObj.get("data"), (String)jsonObj.get("USERID"));
       }
       // Set last because createBasArchiveInfo seeded "0" and setArchiveData only updates an
       // existing row.
       setArchiveData(basArchiveID, "ArchiveRevision", info.get("ArchiveRevision").toString());
   }

    /**
     * Now minus the 2000 ms presence timeout.
     */
    private long getPresenceThreshold() {
	    return System.currentTimeMillis() - getPresenceTimeout();
    }
    /**
     * Distinct user ids of the channel's active subscriptions, in no set order; subscriptions
     * without a user id are skipped. The archive id serves as the channel name.
     */
    @Override
	public String[] getActiveUsers(String archiveId) throws Exception {
        HashSet<String> uniqueUserIds = new HashSet<String>();
        for(RtcSubscription subscription : getActiveSubscriptionsForChannel(archiveId)) {
		    String userId =  subscription.getUserId();
	        if(userId != null) {
            	uniqueUserIds.add(userId);
            }
        }
        return uniqueUserIds.toArray(new String[0]);
    }

    /**
     * Presence window in milliseconds, used by getPresenceThreshold.
     */
    @Override
    public long getPresenceTimeout() {
        return 2000L;
    }

	// User Events logging
    @Override
    public void addUserEvent(final String p_event, final long p_timeStamp, final String p_platformKind) {

        // Appends one event row; p_event is stored as text and parsed back as JSON by
        // getUserEvents.
        _ao.executeInTransaction(new TransactionCallback<Object>() {
        	@Override
            public Object doInTransaction() {
                UserEvent event = _ao.create(UserEvent.class);
                event.setEvent(p_event);
                event.setPlatformKind(p_platformKind);
                event.setUserTimestamp(p_timeStamp);
                event.save();
                return null;
            }
        });
    }


    /**
     * Returns {timeStamp, event} for each event of a platform kind, with event parsed from its
     * stored JSON text. With delete true each event is removed in the same transaction, so reading
     * and clearing happen together.
     */
    @Override
    public List<JSONObject> getUserEvents(final String p_platformKind, final boolean delete) {
        return _ao.executeInTransaction(new TransactionCallback<List<JSONObject>>() {
			public List<JSONObject> doInTransaction() {
				ArrayList<JSONObject> events=new ArrayList<JSONObject>();

				UserEvent[] userEvents =  _ao.find(UserEvent.class,"PLATFORM_KIND = ?", p_platformKind);
                for(UserEvent userEvent : userEvents) {
                	JSONObject event=new JSONObject();
					event.put("timeStamp", userEvent.getUserTimestamp());
					event.put("event",JSONValue.parse(userEvent.getEvent()));
					events.add(event);
					if(delete) {
		                _ao.delete(userEvent);
				    }
                }
                return events;
            }
        });
    }
    /**
     * Removes every event of the platform kind without reading them.
     */
    @Override
    public void deleteUserEvents(final String p_platformKind) {

        _ao.executeInTransaction(new TransactionCallback<Object>() {
			public Object doInTransaction() {

				UserEvent[] userEvents =  _ao.find(UserEvent.class,"PLATFORM_KIND = ?", p_platformKind);
                for(UserEvent userEvent : userEvents) {
		           _ao.delete(userEvent);
                }
                return null;
            }
        });
    }
    
    /**
     * Inserts a new settings row; it does not check for an existing row of the same kind.
     */
    private void _addAppSetting(final String p_setting, final String p_kind) {

	    _logger.debug("creating appsetting: " + p_setting + " kind: " + p_kind);
        _ao.executeInTransaction(new TransactionCallback<Object>() {
			public Object doInTransaction() {
			
				AppSettings setting = _ao.create(AppSettings.class);
				
				if(setting != null) {
					setting.setSetting(p_setting);
					setting.setSettingKind(p_kind);
					setting.save();
				}
                
                return null;
        	}
        });
    }
    /**
     * Overwrites the first row of the kind; when none exists nothing is written, so the Redis
     * setters first go through getRedisSetting, which creates the row.
     */
    private void _updateAppSetting(final String p_setting, final String p_kind) {
        _logger.debug("updating appsetting: " + p_setting + " kind: " + p_kind);
	    _ao.executeInTransaction(new TransactionCallback<Object>() {
			public Object doInTransaction() {
				AppSettings[] appSettings =  _ao.find(AppSettings.class,"SETTING_KIND = ?", p_kind);
				if(appSettings != null && appSettings.length > 0) {
					AppSettings setting = appSettings[0] ;
                	setting.setSetting(p_setting);
					setting.setSettingKind(p_kind);
					setting.save();
				}
                
                return null;
        	}
        });
    }
    /**
     * Returns the stored JSON of the first row of this kind. On a miss it inserts the gardening
     * default under APP_SETTING_BAS_GARDENING and still returns null for this call; the next
     * lookup of the gardening kind then finds the row.
     */
    @Override
    public JSONObject getAppSetting(final String p_kind) {
        JSONObject ret = null;

        AppSettings[] appSettings =  _ao.executeInTransaction(new TransactionCallback<AppSettings[]>()
        {
        	@Override
            public AppSettings[] doInTransaction()
            {
                return _ao.find(AppSettings.class,"SETTING_KIND = ?", p_kind);
            }
        });
	    _logger.debug("appSettings: " + appSettings);
		if(appSettings != null && appSettings.length > 0) {
			AppSettings setting = appSettings[0] ;
	        ret = (JSONObject) JSONValue.parse(setting.getSetting());
		}
		else {
			_addAppSetting(APP_SETTING_BAS_GARDENING_DEFAULT, APP_SETTING_BAS_GARDENING);
		}
        return ret;
    }

    /**
     * On a miss, the Redis default is inserted and returned.
     */
    @Override
    public JSONObject getRedisSetting(final String p_kind) {
        JSONObject ret = null;

        AppSettings[] myAppSettings =  _ao.executeInTransaction(new TransactionCallback<AppSettings[]>() {
        	@Override
            public AppSettings[] doInTransaction() {
                return _ao.find(AppSettings.class,"SETTING_KIND = ?", p_kind);
            }
        });
	    _logger.debug("appSettings: " + myAppSettings);
		if(myAppSettings != null && myAppSettings.length > 0) {
			AppSettings mySetting = myAppSettings[0];
	        ret = (JSONObject) JSONValue.parse(mySetting.getSetting());
		}
		else {
			_addAppSetting(APP_SETTING_REDIS_DEFAULT, APP_SETTING_REDIS);
			// The default is parsed again for the return value, so callers get an object they can
			// change before writing it back.
			ret = (JSONObject) JSONValue.parse(APP_SETTING_REDIS_DEFAULT);
		}
        return ret;
    }
    @Override
    public void setRedisSettingsToDefault() {

        // makes sure the setting exists before updating it
        getRedisSetting(APP_SETTING_REDIS);
        // Overwrites the whole row, so any changed host, port or enabled flag goes back to the
        // default.
        _updateAppSetting(APP_SETTING_REDIS_DEFAULT, APP_SETTING_REDIS);
    }

    @Override
    public void setRedisEnabled(boolean value) {

        // Read-modify-write of the whole Redis JSON (getRedisSetting creates it when missing).
        // Values are stored as strings, such as "true".
        JSONObject setting = getRedisSetting(APP_SETTING_REDIS);
        setting.put("redisEnabled",Boolean.toString(value));
        _updateAppSetting(setting.toJSONString(),APP_SETTING_REDIS);
    }

    /**
     * Read-modify-write like setRedisEnabled; the port is kept as the given string.
     */
    @Override
    public void setRedisPort(String value) {

        JSONObject setting = getRedisSetting(APP_SETTING_REDIS);
        setting.put("redisPort",value);
        _updateAppSetting(setting.toJSONString(),APP_SETTING_REDIS);
    }

    /**
     * Sets redisSingleServer, the host field of the Redis JSON, with the same read-modify-write.
     */
    @Override
    public void setRedisHost(String value) {

        JSONObject setting = getRedisSetting(APP_SETTING_REDIS);
        setting.put("redisSingleServer",value);
        _updateAppSetting(setting.toJSONString(),APP_SETTING_REDIS);
    }


    /**
     * Returns the "name" field of the session's userInfo JSON with the "confluenceServerUserId-"
     * prefix removed: "confluenceServerUserId-editor1" gives "editor1". A missing name gives null,
     * and a parse failure gives "".
     */
    @Override
    public String getUserInfoName(BasSession basSession) {
        String ret="";
        try {

            JSONParser parser = new JSONParser();
            JSONObject userInfo = (JSONObject)parser.parse(basSession.getUserInfo());
            ret = (String)userInfo.get("name");
            if(ret != null && ret.contains("confluenceServerUserId-")) {
                ret = ret.substring("confluenceServerUserId-".length());
            }
        } catch (Exception ignored) {
        }

        return ret;
    }
    
    /**
     * Scans the archive's sessions and returns the first name that contains the prefix, with it
     * removed. When none does, the name of the last session scanned comes back unchanged, possibly
     * null; no sessions give "", and a parse failure stops the scan with whatever was found so
     * far.
     */
    @Override
    public String getConfluenceUserInfoName(final String archiveId) {
        String ret ="";
        try 
        {

            BasSession[] basSession = _ao.executeInTransaction(new TransactionCallback<BasSession[]>() {
                        public BasSession[] doInTransaction() {
                                return _ao.find(BasSession.class, "ARCHIVE_ID = ?", archiveId);    
                        }
                });

            for(BasSession session : basSession) 
            {
                JSONParser parser = new JSONParser();
                JSONObject userInfo = (JSONObject)parser.parse(session.getUserInfo());
                ret = (String)userInfo.get("name");
                if (ret != null && ret.contains("confluenceServerUserId-")) {
                     ret = ret.substring("confluenceServerUserId-".length());
                     return ret;
                }
            }
        }catch (Exception e1) {
        }
        
        return ret;
    }

    /**
     * Sends one HTML mail built from the body's "To", "Subject" and "HtmlBody" fields through
     * MailService; any failure is logged and not rethrown.
     */
    @Override
    public void notify(JSONObject body) {
        MailQueueItem mailQueueItem;
        try {
            mailQueueItem = new ConfluenceMailQueueItem(
                    (String)body.get("To"),
                    (String)body.get("Subject"),
                    (String)body.get("HtmlBody"),
                    "text/html");
            _mailService.sendEmail(mailQueueItem);
        } catch (Exception e) {

            _logger.error("error : "+e.toString());
        }
    }

    /**
     * Builds, for each entry in body.data, the list of Confluence users watching the page the
     * project lives on, grouped by site, project and page. Each result carries the container page
     * URL, title and base URL; entries whose platform info is unknown are dropped, and a failure
     * part way keeps the groups built so far.
     */
    @Override
    public JSONObject getUsersInfoAndSettings(JSONObject body) {
        // Group the watchers by project and page before building the response
        ArrayList<JSONObject> dataResp=new ArrayList<JSONObject>();
        Map<Key, List<JSONObject>> mapUsers = new HashMap<Key, List<JSONObject>>();

        try {
            ArrayList<JSONObject> data=(ArrayList<JSONObject>)body.get("data");
            for (JSONObject dataUser : data) {
                String pageID = null;
                BasPlatformInfo basPlatformInfo = findPlatformInfo((String)dataUser.get("projectId"), (String)dataUser.get("platformSiteID"));
                if(basPlatformInfo != null) {
                    // The page id is the platform info's site id, read after findPlatformInfo may
                    // have rebound a single row to the requested site.
                    pageID = basPlatformInfo.getPlatformSiteId();
                }
                if(pageID != null) {
                    Key key = new Key((String)dataUser.get("platformSiteID"),(String)dataUser.get("projectId"),pageID);
                    List<JSONObject> usersObj = mapUsers.get(key);
                    // Entries with the same site, project and page share one list, which keeps
                    // each watcher once.
                    if(usersObj == null) {
                        usersObj = new ArrayList<JSONObject>();
                    }
                    Set<ConfluenceUser> watchers = getWatchers(pageID, null);
                    for(ConfluenceUser watcher : watchers) {
                        JSONObject userObj = getUserJsonObject(watcher);
                        // JSONObject equality compares contents, so a watcher already in the list
                        // from another entry with the same key is not added twice.
                        if(!usersObj.contains(userObj)) usersObj.add(userObj);
                    }
                    mapUsers.put(key,usersObj);
                }
            }
        } catch (Exception e) {
            _logger.error("error : "+e.toString());
        }

        for (Map.Entry<Key, List<JSONObject>> entry : mapUsers.entrySet()) {
            Key key = entry.getKey();
            List<JSONObject> users = entry.getValue();
            JSONObject project=new JSONObject();
            ContentEntityObject ceo = getContentObject(key.getKey(), null);
            project.put("platformSiteID", key.getPlatformSiteID());
            project.put("projectId", key.getPlatformArchiveID());
            // When the page cannot be resolved, the URL falls back to base URL plus "/" plus the
            // key's id, and the title to the id itself; containerId is always empty.
            project.put("containerPageUrl", ((ceo!= null)?
                    _appProps.getBaseUrl(UrlMode.ABSOLUTE) + ceo.getUrlPath():
                    _appProps.getBaseUrl(UrlMode.ABSOLUTE) + "/" +key.getKey()));
            project.put("containerId", "");
            project.put("containerName", (ceo!= null)?ceo.getTitle():key.getKey());
            project.put("containerBaseUrl",_appProps.getBaseUrl(UrlMode.ABSOLUTE));
            project.put("users", users);
            dataResp.add(project);
        }
        JSONObject retObj=new JSONObject();
        retObj.put("data", dataResp);
        return retObj;
    }

    /**
     * Builds the user JSON used for watchers; avatarUrl comes from getAvatarUrl, and id and
     * userName carry the same value.
     */
    @Override
    public JSONObject getUserJsonObject(ConfluenceUser user) {
        JSONObject userObj = new JSONObject();
        userObj.put("avatarUrl", getAvatarUrl(user));
        userObj.put("fullName", user.getFullName());
        // care: this is the userName (not the fullName)
        userObj.put("id", user.getName());
        userObj.put("userName", user.getName());
        userObj.put("email", user.getEmail());
        return userObj;
    }

    /**
     * Subscriptions on a channel that are still valid and have current user info: both EXPIRATION
     * and USER_INFO_EXPIRATION must be greater than now. These columns hold Instant.toString()
     * text and are compared as text with Instant.now().toString(). A subscription created by
     * createOrUpdateSubscriptionExpiration counts only after updateSubscriptionUserInfo has set
     * its user info expiration.
     */
    public RtcSubscription[] getActiveSubscriptionsForChannel(final String channel) throws Exception {
        if(!TorrovelArchive.validateIDs(new String[] {channel}))
            throw new Exception("Invalid channel");
        final String now = Instant.now().toString();
        return _ao.executeInTransaction(new TransactionCallback<RtcSubscription[]>() {
            public RtcSubscription[] doInTransaction() {
                return _ao.find(RtcSubscription.class,Query.select().where("CHANNEL = ? AND EXPIRATION > ? AND USER_INFO_EXPIRATION > ?", channel, now, now));
            }
        });
    }

    /**
     * All subscriptions on the channel, expired or not; the channel must pass
     * TorrovelArchive.validateIDs.
     */
    @Override
    public RtcSubscription[] getAllSubscriptionsForChannel(final String channel) throws Exception  {
        if(!TorrovelArchive.validateIDs(new String[] {channel}))
            throw new Exception("Invalid IDs");

        return _ao.executeInTransaction(new TransactionCallback<RtcSubscription[]>() {
            public RtcSubscription[] doInTransaction() {
                return _ao.find(RtcSubscription.class,Query.select().where("CHANNEL = ?", channel));
            }
        });

    }
    /**
     * Subscriptions whose connection or user info has expired; either one being past is enough.
     */
    @Override
    public RtcSubscription[] getExpiredSubscriptions() {
        final String now = Instant.now().toString();
        return _ao.executeInTransaction(new TransactionCallback<RtcSubscription[]>() {
            public RtcSubscription[] doInTransaction() {
                return _ao.find(RtcSubscription.class,Query.select().where("EXPIRATION < ? OR USER_INFO_EXPIRATION < ?", now, now));
            }
        });
    }
    /**
     * Creates or extends the subscription for one connection on one channel. The lookup and the
     * write run in separate transactions; only EXPIRATION is set, and a new row has no user info
     * until updateSubscriptionUserInfo runs.
     */
    @Override
    public void createOrUpdateSubscriptionExpiration(final String connectionId, final String channel, final Instant expiration) {
        final RtcSubscription[] subscriptions = _ao.executeInTransaction(new TransactionCallback<RtcSubscription[]>() {
            public RtcSubscription[] doInTransaction() {
                return _ao.find(RtcSubscription.class,Query.select().where("CONNECTION_ID = ? AND CHANNEL = ?",connectionId, channel));
            }
        });

        _ao.executeInTransaction(new TransactionCallback<Object>() {
            public Object doInTransaction() {

                if(subscriptions.length == 0) {
                    RtcSubscription subscription = _ao.create(RtcSubscription.class,
                        new DBParam("CONNECTION_ID",connectionId),
                        new DBParam("CHANNEL",channel),
                        new DBParam("EXPIRATION",expiration.toString()));
                    subscription.save();
                    return null;
                }
                else {
                    RtcSubscription subscription = subscriptions[0];
                    subscription.setExpiration(expiration.toString());
                    subscription.save();
                    return null;
                }
            }
        });
    }

    /**
     * Copies user id and user info expiration from each given subscription onto the stored row
     * with the same connection and channel; only the first match is updated and unknown pairs are
     * skipped. All updates share one transaction.
     */
    @Override
    public void updateSubscriptionUserInfo(final RtcSubscription[] subscriptions) {
        
        _ao.executeInTransaction(new TransactionCallback<Object>() {
            public Object doInTransaction() {
                for(RtcSubscription subscription : subscriptions) {

                    RtcSubscription[] _subscriptions = _ao.find(RtcSubscription.class,Query.select().where("CONNECTION_ID = ? AND CHANNEL = ?", subscription.getConnectionId(), subscription.getChannel()));
                    if(_subscriptions.length == 0)
                        continue;

                    RtcSubscription _subscription = _subscriptions[0];
                    _subscription.setUserId(subscription.getUserId());
                    _subscription.setUserInfoExpiration(subscription.getUserInfoExpiration());
                    _subscription.save();
                }
                return null;
            }
        });
    }
    
    /**
     * Deletes every stored row matching each given connection and channel, all in one transaction.
     */
    @Override
    public void deleteSubscriptions(final RtcSubscription[] subscriptions) {
        
    	_ao.executeInTransaction(new TransactionCallback<Object>() {
            public Object doInTransaction() {
                for(RtcSubscription subscription : subscriptions) {
                    RtcSubscription[] _subscriptions = _ao.find(RtcSubscription.class,Query.select().where("CONNECTION_ID = ? AND CHANNEL = ?", subscription.getConnectionId(), subscription.getChannel()));
                    for(RtcSubscription _subscription : _subscriptions) {
                        _ao.delete(_subscription);
                    }
                    
                }
                return null;
            }
        });
    }
}
