package com.torrovel.confluence.plugins.mockups;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.struts.xsrf.SimpleXsrfTokenGenerator;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;
import com.atlassian.user.User;
import com.torrovel.bmpr.TorrovelArchive;
import com.torrovel.bmpr.TorrovelArchiveAO;
import com.torrovel.bmpr.TorrovelArchiveSqlite;
import com.torrovel.confluence.plugins.mockups.ao.BasPlatformInfo;
import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.confluence.plugins.mockups.ao.BasSession;
import com.torrovel.confluence.plugins.mockups.ao.BasTempObject;
import com.torrovel.confluence.plugins.mockups.util.TempFile;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Built with its collaborators by the container and, as a Spring InitializingBean, receives
 * afterPropertiesSet after construction. Only _rtcServiceManager is assigned there, so every other
 * field is fixed once the constructor returns.
 */
public class BasServlet extends HttpServlet implements InitializingBean
{

    private final static boolean LOCAL_SQLITE = false;
    private static final long serialVersionUID = 1L;
    /**
     * Chunk size in bytes for the copy loops in downloadFile, fetch and pipe; slurpByteData uses
     * its own larger 16384-byte buffer.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Central storage and Confluence access layer: sessions, platform info records, archive
     * contents, attachments, roles, temp objects and redis settings are all read and written
     * through it.
     */
    private final BasService basService;
    private static final Logger _logger = LoggerFactory.getLogger(BasServlet.class);

    private final AttachmentManager _attachmentManager;
    /**
     * May be null: the license action treats a null manager as an active license and never reaches
     * its else branch in that case.
     */
    private final MockupsLicenseManager _licenseManager;
    /**
     * Used only to compute admin status in service(); when it is null, no request is treated as an
     * admin request.
     */
    private final PermissionManager _permissionManager;
    /**
     * Not final because it is obtained in afterPropertiesSet rather than in the constructor, so it
     * is null until that callback has run.
     */
    private RtcServiceManager _rtcServiceManager;
    private final ApplicationProperties _appProps;
    private final BootstrapManager _bootstrapManager;
    private final UserAccessor _userAccessor;
    /**
     * Only handed on to RtcServiceManager.getInstance in afterPropertiesSet; no request handler
     * reads it directly.
     */
    private final AppPropertiesMigrationFromBandana _appPropsFromBandana;


    /**
     * Actions that may run without a valid plugin token. Both the session gate in service() and
     * checkValidUser pass them, but the login, POST-only and admin-only gates still apply. Several
     * admin-only actions are listed here as well, so for those the admin check is the gate that
     * protects them.
     */
    String[] actionsThatDoesNotNeedSessionToken = {
        "create","open","health","downloadTempFile","query","notify","getUsersInfoAndSettings","migrate",
        "setRtcConfig","setRtcEnabledStatus","setRtcEnabled","getRtcConfig","resetRtcConfig", "diagnosis", "license", "getRTCAuthToken"
    };

    /**
     * Answered with 403 unless the logged-in user holds application ADMINISTER permission. reset
     * is here but not in the token-free list, so it needs both admin rights and a live session,
     * while query and diagnosis need only admin rights.
     */
    String[] actionsOnlyForAdmin = {
        "setRtcConfig","setRtcEnabledStatus","setRtcEnabled","resetRtcConfig", "query", "diagnosis", "reset"
    };

    /**
     * Answered with 403 when the request method is anything other than POST. service() handles
     * every HTTP method, so actions missing from this list accept GET as well.
     */
    String[] actionsPOST = {
        "setRtcConfig","setRtcEnabledStatus","setRtcEnabled","resetRtcConfig", "create", "migrate"
    };

    /**
     * Only stores the injected collaborators; the RTC manager needs the canonical base URL and is
     * created later in afterPropertiesSet.
     */
    public BasServlet(
            BasService basService,
            ApplicationProperties applicationProperties,
            MockupsLicenseManager licenseManager,
            AttachmentManager attachmentManager,
            PermissionManager permissionManager,
            BootstrapManager bootstrapManager,
            UserAccessor userAccessor,
            AppPropertiesMigrationFromBandana p_appPropsFromBandana){

        this.basService = basService;
        _appProps = applicationProperties;
        _licenseManager = licenseManager;
        _attachmentManager = attachmentManager;
        _permissionManager = permissionManager;
        _bootstrapManager = bootstrapManager;
        _userAccessor = userAccessor;
        _appPropsFromBandana=p_appPropsFromBandana;
    }

    /**
     * Starts the RTC service only when both stored flags are on and server configuration does not
     * disable it; otherwise it stops the service. When the flags say enabled but server
     * configuration vetoes it, the enabled-status flag is cleared so later checks see RTC as off.
     */
    public void afterPropertiesSet(){
        _logger.debug("BasServlet: afterPropertiesSet");

        // start rtc service
        _rtcServiceManager = RtcServiceManager.getInstance(basService,_appPropsFromBandana,_appProps.getBaseUrl(UrlMode.CANONICAL));
        // Both flags must be true. For example, rtcGetEnabled true with rtcGetEnabledStatus false
        // keeps the service stopped and leaves the stored flags as they were.
        boolean enabledStatus = _rtcServiceManager.rtcGetEnabledStatus() && _rtcServiceManager.rtcGetEnabled();
        boolean isRtcDisabledInServerXmlFile = _rtcServiceManager.isRtcDisabledInServerXmlFile();
        if (enabledStatus && !isRtcDisabledInServerXmlFile){
            _logger.debug("Torrovel Wireframes RTC service is starting");
            _rtcServiceManager.rtcStart();
        } else {
            _logger.debug("Torrovel Wireframes RTC service is disabled");
            _rtcServiceManager.rtcStop();
            // Reached only when the flags say enabled but server configuration disables RTC.
            // Persisting false means getRtcConfig and later startups report RTC as disabled
            // instead of advertising a socket that is not running.
            if (enabledStatus) {
                _rtcServiceManager.rtcSetEnabledStatus(false);
            }
        }
    }

    /**
     * Only delegates to the base class; the servlet has no per-config setup, since everything it
     * needs arrives through the constructor and afterPropertiesSet.
     */
    @Override
    public void init(ServletConfig p_servletConfig) throws ServletException {

        super.init(p_servletConfig);
    }

    /**
     * Stops the RTC service when the servlet is taken down; it relies on afterPropertiesSet having
     * assigned the manager.
     */
    public void destroy() {
        _rtcServiceManager.rtcStop();
    }

    /**
     * Sends an operation message to the other clients of the token's archive, tagged with the
     * sender's user id, username and display name. The revision is read from the ArchiveRevision
     * attribute when an archive is given, and is the empty string when callers pass null, as
     * broadcastMessage, touchResource and delete do. The token must still resolve to a session;
     * otherwise the session getters throw, and service() reports that after the archive change has
     * already been made.
     */
    private void broadcastRTCMessage(String token, TorrovelArchive torrovelArchive, JSONObject message) throws Exception {
        BasSession session =  this.basService.findSession(token);
        String archiveRevision = "";
        if (torrovelArchive!=null){
            archiveRevision = torrovelArchive.getArchiveAttributes().get("ArchiveRevision").toString();
        }
        String displayName = this.getDisplayName(session);
        this._rtcServiceManager.rtcBroadcast(session.getArchiveId(),archiveRevision,session.getUserId(),session.getUsername(),displayName,message);
    }

    /**
     * Returns the displayName field of the session's stored userInfo JSON and falls back to the
     * username only when parsing or the cast throws. A userInfo that parses but has no displayName
     * field gives null, not the username.
     */
    private String getDisplayName(BasSession session){
        String displayName = session.getUsername();
        try {
            JSONObject userInfo = (JSONObject) new JSONParser().parse(session.getUserInfo());
            displayName = (String) userInfo.get("displayName");
        } catch(Exception e) {
            _logger.info("Unable to get display name "+session.getUserInfo());
        }
        return displayName;
    }

    /**
     * Same approach as getDisplayName: the empty string when the stored userInfo cannot be parsed,
     * and null when it parses but has no avatarURL field.
     */
    private String getAvatarURL(BasSession session){
        String avatarURL = "";
        try {
            JSONObject userInfo = (JSONObject) new JSONParser().parse(session.getUserInfo());
            avatarURL = (String) userInfo.get("avatarURL");
        } catch(Exception e) {
            _logger.info("Unable to get avatar URL "+session.getUserInfo());
        }
        return avatarURL;
    }

    /**
     * Role check that follows the gates in service(). Token-free actions pass outright, a missing
     * session fails, a session without a stored role passes, and otherwise the stored role string
     * must parse to an integer at least as large as the action's minimum role from BasService.
     * Example: a minimum of 2 against a stored role of 1 gives false, so service() answers 403
     * Unauthorized session. A non-numeric stored role makes parseInt throw, which ends in the
     * generic error reply.
     */
    boolean checkValidUser(BasSession userSession, String action) {
        // The action does not need to have a session token
        if (ArrayUtils.contains(this.actionsThatDoesNotNeedSessionToken, action)) {
            return true;
        }

        // -> the action needs to have a session token

        // no session
        if (userSession == null) {
            return false;
        }

        int minRole = this.basService.getMinimumRoleForAction(action).getValue();

        if (userSession.getRole() == null) {
            // no role saved in the session: allow
            return true;
        }

        int userPermission = Integer.parseInt(userSession.getRole());

        return minRole <= userPermission;
    }

    /**
     * Single entry point for every HTTP method. The gates run in a fixed order (read-only mode,
     * login, POST-only, admin-only, session token, role), and the first one that fails sets 403
     * with an error JSON. Requests that pass are dispatched on the action name. Each branch must
     * either leave its reply in out or write the response itself and return. Any exception thrown
     * in a branch is caught at the end and reported as an error JSON, with the status left as the
     * branch set it.
     */
    @SuppressWarnings({ "unchecked" })
    @Override
    protected void service(
            final HttpServletRequest request,
            final HttpServletResponse response)
            throws ServletException, IOException {

        // Declared outside the try so the final catch can add its error to whatever a branch had
        // already built, for example the diagnosis progress fields.
        JSONObject retObj = null;

        // readonly mode
        if (this.basService.isReadOnlyAccessModeEnabled()) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        String out;

        try {
            // For the streaming actions that return early without setting a type of their own,
            // this is the type left on the response; every JSON reply is switched to text/json at
            // the end.
            response.setContentType("application/json; charset=utf-8");

            // A request without an action parameter makes the equals call below throw, which ends
            // in the generic error reply rather than a 403.
            String action = request.getParameter("action");
            if (!action.equals("health")) {
                _logger.debug("action:" + action);
            }

            // The Confluence user bound to this request thread; null for anonymous requests, which
            // the first gate rejects before any action runs.
            ConfluenceUser userAuthenticated = AuthenticatedUserThreadLocal.get();

            Boolean isAdmin = false;

            // Admin status is computed once here and reused by the admin gate and by query
            // projectList.
            if (this._permissionManager != null && userAuthenticated != null) {
                isAdmin = this._permissionManager.hasPermission(userAuthenticated, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
            }

            String token = request.getParameter("token");
            // Looked up for every action before the gates, including token-free ones, so the
            // branches can use basSession directly; it may be null for token-free actions.
            BasSession basSession = this.basService.findSession(token);

            String method = request.getMethod();

            if (userAuthenticated == null) {
                // user not logged
                retObj = new JSONObject();
                retObj.put("error", "User is not logged");
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else if (ArrayUtils.contains(this.actionsPOST, action) && !method.equals("POST")) {
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized method");
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else if (ArrayUtils.contains(this.actionsOnlyForAdmin, action) && !isAdmin) {
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized admin user");
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else if (!ArrayUtils.contains(this.actionsThatDoesNotNeedSessionToken, action) && (token == null || basSession ==null)) {
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized session");
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else if (this.checkValidUser(basSession,action)) {

                switch (action) {
                    // Enriches the client's event JSON with the archive's platform ids and name,
                    // the token and the session user's info name, then stores it with the current
                    // time and a fixed source label. userId and userName carry the same value. A
                    // userEvent parameter that is not a JSON object makes the parse or the cast
                    // throw and ends in the generic error reply.
                    case "logUserEvent":
                    {
                        String platformArchiveID = "";
                        String platformSiteID = "";
                        String platformArchiveName = "";
                        String userId = "";
                        
                        if (basSession != null) {
                            userId = this.basService.getUserInfoName(basSession);

                            // Platform info may be absent for the archive; the three platform
                            // fields then stay empty strings instead of being left out of the
                            // event.
                            BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(basSession.getArchiveId());
                            if (basPlatformInfo != null) {
                                platformArchiveID = basPlatformInfo.getPlatformArchiveId();
                                platformSiteID = basPlatformInfo.getPlatformSiteId();
                                platformArchiveName = basPlatformInfo.getPlatformArchiveName();
                            }
                        }

                        JSONParser parser = new JSONParser();
                        JSONObject userEvent = (JSONObject) parser.parse(request.getParameter("userEvent"));

                        userEvent.put("platformArchiveID", platformArchiveID);
                        userEvent.put("platformSiteID", platformSiteID);
                        userEvent.put("platformArchiveName", platformArchiveName);
                        userEvent.put("token", token);
                        userEvent.put("userId", userId);
                        userEvent.put("userName", userId);

                        this.basService.addUserEvent(userEvent.toJSONString(), System.currentTimeMillis(), "confluence-server");

                        retObj = new JSONObject();
                        retObj.put("success", "true");

                        out = retObj.toJSONString();

                        break;
                    }
                    // Lists the watchers of the Confluence content that holds the session's
                    // archive, leaving the caller out by name. When no platform info is found,
                    // pageID stays null and is passed to getWatchers unchanged.
                    case "getProjectMembers":
                    {
                        ArrayList<JSONObject> users = new ArrayList<>();

                        String pageID = null;
                        String userId = "";

                        if (basSession != null) {
                            userId = this.basService.getUserInfoName(basSession);

                            BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(basSession.getArchiveId());
                            if (basPlatformInfo != null) {
                                pageID = basPlatformInfo.getPlatformSiteId();
                            }
                        }

                        Set<ConfluenceUser> watchers = this.basService.getWatchers(pageID, null);

                        for (ConfluenceUser watcher : watchers) {
                            // Compares against the session's user info name, so the caller is left
                            // out only when that name equals the watcher's Confluence username.
                            if (!userId.equals(watcher.getName())) {
                                users.add(this.basService.getUserJsonObject(watcher));
                            }
                        }

                        retObj = new JSONObject();
                        retObj.put("users", users);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Runs the create-then-open pipeline one step at a time for troubleshooting.
                    // testStep sets how far to go: 1 temp file, 2 SQLite connection, 3 empty dump,
                    // 4 attachment upload, 5 open and read the table of contents. stepsRun and
                    // result report the last step reached. Without testAction=create only version
                    // information comes back, and a missing testAction makes equals throw.
                    case "diagnosis":
                    {
                        String testAction = request.getParameter("testAction");

                        PluginVersionInfo pluginVersionInfo = new PluginVersionInfo();

                        long stepsRun = 0;
                        long testStep;
                        try {
                            // A missing or non-numeric testStep falls back to 1, so only the
                            // temporary file is created.
                            testStep = Long.parseLong(request.getParameter("testStep"));
                        } catch(Exception e) {
                            testStep = 1;
                        }

                        // javaBAS dump
                        JSONObject dump = null;

                        retObj = new JSONObject();
                        retObj.put("stepsRun", stepsRun);
                        // result starts as the plugin version and is replaced by each completed
                        // step's output. If a later step throws, the outer catch adds its error to
                        // this same object, so the reply still shows the last successful step's
                        // result and count.
                        retObj.put("result", pluginVersionInfo.version);
                        retObj.put("pluginProductName", pluginVersionInfo.productName);
                        retObj.put("pluginVersion", pluginVersionInfo.version);
                        retObj.put("pluginBuildDate", pluginVersionInfo.buildDate);

                        if (testAction.equals("create")) {
                            _logger.debug("diagnosis: creating temporary file");

                            // Loads the SQLite JDBC driver class so DriverManager can resolve the
                            // jdbc:sqlite URL built from the temporary file path.
                            Class.forName("org.sqlite.JDBC");

                            TempFile tempFile = new TempFile("torrovel_project_", ".bmpr");
                            File tempBarFile = tempFile.getFile();
                            String dbFilename = tempBarFile.toString();

                            _logger.debug("diagnosis: temporary file created " + dbFilename);

                            stepsRun++;

                            retObj.put("dbFilename", dbFilename);

                            retObj.replace("result", dbFilename);
                            retObj.replace("stepsRun", stepsRun);

                            // Each deeper step is nested inside the previous one. For example,
                            // testStep=3 runs steps 1 to 3 and leaves stepsRun at 3 with result
                            // set to the empty template dump.
                            if (testStep > 1) {
                                _logger.debug("diagnosis: creating SQLite connection ");

                                Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename);

                                // The wrapper is created on the empty file here but is filled from
                                // the dump only at step 4, just before the upload.
                                TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);

                                stepsRun++;

                                retObj.replace("stepsRun", stepsRun);
                                retObj.replace("result", "SQLite connection created");

                                if (testStep > 2) {
                                    _logger.debug("diagnosis: getting empty dump");

                                    JSONObject emptyDump = TorrovelArchive.getEmptyTemplateDump();

                                    _logger.debug("diagnosis: creating temporary TorrovelArchiveSqlite from dump");

                                    stepsRun++;
                                    retObj.put("dump", emptyDump);
                                    retObj.replace("stepsRun", stepsRun);
                                    retObj.replace("result", emptyDump);

                                    if (testStep > 3) {
                                        String platformSiteId = request.getParameter("platformSiteID");
                                        // The attachment name is built from the supplied content
                                        // id; for example, platformSiteID 12345 gives
                                        // TorrovelWireframes_12345, uploaded as
                                        // TorrovelWireframes_12345.bmpr.
                                        String platformArchiveName = "TorrovelWireframes_" + platformSiteId;
                                        String platformInfo = request.getParameter("platformInfo");

                                        // temp save to platform as new
                                        _logger.debug("diagnosis: adding attachment to content " + platformArchiveName);

                                        // Writes the empty template into the temporary SQLite file
                                        // before it is uploaded, so the attachment holds a
                                        // complete archive and not an empty file.
                                        tmpBMPR.createFromDump(emptyDump);

                                        // Uploaded to published content (second argument null)
                                        // rather than to a draft; the returned id is what the open
                                        // step below looks up.
                                        String platformArchiveId = this.basService.addAttachment(platformSiteId, null, tempBarFile, platformArchiveName + ".bmpr", "");

                                        _logger.debug("diagnosis: attachment added");

                                        retObj.put("platformArchiveID", platformArchiveId);
                                        retObj.put("platformArchiveName", platformArchiveName);

                                        stepsRun++;
                                        retObj.replace("stepsRun", stepsRun);
                                        retObj.replace("result", platformArchiveId);

                                        if (testStep > 4) {
                                            // start open

                                            _logger.debug("diagnosis: open");

                                            BasPlatformInfo basPlatformInfo;
                                            try {
                                                // A lookup that throws is treated like a missing
                                                // record, which sends the step down the
                                                // load-from-platform path.
                                                basPlatformInfo = this.basService.findPlatformInfo(platformArchiveId, platformSiteId);
                                            } catch (Exception e) {
                                                basPlatformInfo = null;
                                            }

                                            String basArchiveID;

                                            if (basPlatformInfo == null) {
                                                _logger.debug("diagnosis: loading from platform");

                                                // loadBmprFromPlatform receives an empty JSON object
                                                // when no platformInfo parameter was sent.
                                                if (platformInfo == null) {
                                                    platformInfo = "{}";
                                                }

                                                basArchiveID = this.basService.loadBmprFromPlatform(platformSiteId, platformArchiveId, platformSiteId, platformArchiveName, platformInfo);
                                            } else {
                                                _logger.debug("diagnosis: already loaded");

                                                basArchiveID = basPlatformInfo.getBasArchiveId();
                                            }

                                            if (basArchiveID == null) {
                                                retObj.put("error", "BAS db not consistent, basArchiveID is null");
                                            } else {
                                                _logger.debug("diagnosis: loading from javaBAS");

                                                TorrovelArchiveAO torrovelArchive = new TorrovelArchiveAO(this.basService, basArchiveID);
                                                _logger.debug("diagnosis: getting dump");
                                                // get the dump
                                                dump = torrovelArchive.getToc(null);
                                                retObj.put("dumpFromOpen", dump);

                                                stepsRun++;
                                                retObj.replace("stepsRun", stepsRun);
                                                retObj.replace("result", dump);
                                            }

                                            _logger.debug("diagnosis: complete");
                                        }
                                    }

                                }

                                connection.close();
                            }

                            tempFile.close();
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Reports whether a named user may edit. With no license manager every user
                    // counts as active; otherwise the user must be allowed to add or edit,
                    // maintenance must not be expired and the licensed user count must not be
                    // exceeded. The user comes from the userID parameter, not from the logged-in
                    // user.
                    case "license": {
                        retObj = new JSONObject();

                        String userID = request.getParameter("userID");
                        User user = this._userAccessor.getUserByName(userID);

                        // A null manager makes status true, so the else branch that calls
                        // getLicenceMessage is reached only when the manager is non-null.
                        boolean status = this._licenseManager == null || (this._licenseManager.canAddOrEdit(user) && !this._licenseManager.isMaintenanceExpired() && !this._licenseManager.isViolatingLicensedUsersNumber());

                        if (status) {
                            // all ok!
                            retObj.put("status", "active");
                        } else {
                            // not valid: entitlement expired or number of active users exceed the allowed value
                            String licenseMessage = this._licenseManager.getLicenceMessage(user);
                            retObj.put("status", "cannot edit");
                            retObj.put("licenseMessage", licenseMessage);
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Relays any client JSON object to the archive's other clients, wrapped with
                    // operation broadcastMessage, and echoes the same wrapper back. No archive is
                    // opened, so the broadcast carries an empty revision.
                    case "broadcastMessage": {
                        JSONParser parser = new JSONParser();

                        String message = request.getParameter("message");
                        JSONObject objToBroadcast = (JSONObject) parser.parse(message);

                        retObj = new JSONObject();
                        retObj.put("operation", "broadcastMessage");
                        retObj.put("message", objToBroadcast);

                        this.broadcastRTCMessage(token, null, retObj);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Three checks run before BasService.migrate: the atl_token must equal the
                    // XSRF token generated from this request, contentID must be all digits, and
                    // the user must hold at least editor role on that content. Each failure sets
                    // its own status (403, 400, 403) and breaks out with an error JSON. migrate is
                    // both token-free and POST-only, so it needs a POST but no plugin session.
                    case "migrate": {
                        // xsrf validation
                        String migrateAtlToken = request.getParameter("atl_token");
                        XsrfTokenGenerator migrateXsrfGenerator = new SimpleXsrfTokenGenerator();
                        String migrateXsrfToken = migrateXsrfGenerator.generateToken(request);
                        if (!migrateXsrfToken.equals(migrateAtlToken)) {
                            retObj = new JSONObject();
                            retObj.put("error", "XSRF validation failed");
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                            out = retObj.toJSONString();
                            break;
                        }

                        String pageID = request.getParameter("contentID");

                        // pageID must be numeric
                        if (pageID == null || !pageID.matches("\\d+")) {
                            retObj = new JSONObject();
                            retObj.put("error", "Invalid or missing contentID");
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            out = retObj.toJSONString();
                            break;
                        }

                        // The server URL is rebuilt from this request's scheme, host, port and
                        // context path and passed to migrate.
                        URL serverURL = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath());

                        int migratePermissionRequired = BasService.Role.ROLE_EDITOR.getValue();
                        // Asks for the role on non-draft content, since migrate has no draft flag.
                        int migratePermissionOnPage = this.basService.getRole(pageID, false).getValue();

                        if (migratePermissionOnPage >= migratePermissionRequired) {
                            retObj = this.basService.migrate(serverURL, pageID, null);
                        } else {
                            // insufficient permissions
                            retObj = new JSONObject();
                            retObj.put("error", "Unauthorized: insufficient permissions on target page");
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        }
                        out = retObj.toJSONString();

                        break;
                    }
                    // Admin-only and POST-only. After the XSRF check it always stops the RTC
                    // service, then applies the new configuration and restarts only when RTC is
                    // enabled; with RTC disabled the service stays stopped and the reply says RTC
                    // disabled. port and rpPort are parsed before the XSRF check, so a missing or
                    // non-numeric value ends in the generic error whatever the token.
                    case "setRtcConfig": {
                        String protocol = request.getParameter("protocol");
                        String hostname = request.getParameter("hostname");
                        String path = request.getParameter("path");
                        int port = Integer.parseInt(request.getParameter("port"));
                        int rpPort = Integer.parseInt(request.getParameter("rpPort"));
                        String redisEnabled = request.getParameter("redisEnabled");
                        String redisPort = request.getParameter("redisPort");
                        String redisSingleServer = request.getParameter("redisSingleServer");


                        retObj = new JSONObject();

                        // xsrf validation
                        String atl_token = request.getParameter("atl_token");

                        XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                        String xsrfToken = xsrfTokenGenerator!=null ? xsrfTokenGenerator.generateToken(request) : "";

                        // equals(null) is false, so a request without atl_token is answered with
                        // request not valid and nothing is stopped or changed.
                        if (xsrfToken.equals(atl_token)) {
                            // stop it and restart it only if rtcEnabled
                            this._rtcServiceManager.rtcStop();
                            if (this._rtcServiceManager.rtcGetEnabled()){
                                this._rtcServiceManager.rtcSetConfig(protocol, hostname, path, port, rpPort);
                                
                                // Each redis setting is stored only when its parameter is present
                                // and non-empty, so an omitted field keeps its previous value.
                                if (redisSingleServer != null && !redisSingleServer.isEmpty()){
                                    this.basService.setRedisHost(redisSingleServer);
                                }
                                if (redisPort != null && !redisPort.isEmpty()){
                                    this.basService.setRedisPort(redisPort);
                                }
                                if (redisEnabled != null && !redisEnabled.isEmpty()){
                                    // parseBoolean maps anything other than a case-insensitive
                                    // true to false; for example, yes or 1 disables redis.
                                    this.basService.setRedisEnabled(Boolean.parseBoolean(redisEnabled));
                                }

                                if (this._rtcServiceManager.rtcStart()) {
                                    retObj.put("success", "ok");
                                    retObj.put("hostname", hostname);
                                    retObj.put("port", Integer.toString(port));
                                    retObj.put("rpPort", Integer.toString(rpPort));
                                } else {
                                    retObj.put("error", "Unable to start the server");
                                }
                            } else {
                                retObj.put("error", "RTC disabled");
                            }
                        } else {
                            retObj.put("error", "request not valid");
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Stores the enabled-status flag after the XSRF check and stops the service
                    // when the flag is turned off. Turning it on does not start anything; the
                    // service starts only through setRtcConfig or afterPropertiesSet.
                    case "setRtcEnabledStatus": {
                        boolean status = Boolean.parseBoolean(request.getParameter("status"));

                        retObj = new JSONObject();

                        // xsrf validation
                        String atl_token = request.getParameter("atl_token");
                        XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                        String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : "";

                        if (xsrfToken.equals(atl_token)) {

                            this._rtcServiceManager.rtcSetEnabledStatus(status);

                            if (!status) {
                                this._rtcServiceManager.rtcStop();
                            }
                            retObj.put("success", "ok");
                        } else {
                            retObj.put("error", "request not valid");
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Same flow as setRtcEnabledStatus but for the other flag. Both flags must be
                    // true for getRtcConfig and afterPropertiesSet to treat RTC as enabled, while
                    // setRtcConfig restarts the service only when this one is true.
                    case "setRtcEnabled": {

                        boolean status = Boolean.parseBoolean(request.getParameter("status"));

                        retObj = new JSONObject();

                        // xsrf validation
                        String atl_token = request.getParameter("atl_token");
                        XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                        String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : "";

                        if (xsrfToken.equals(atl_token)) {
                            this._rtcServiceManager.rtcSetEnabled(status);

                            if (!status) {
                                this._rtcServiceManager.rtcStop();
                            }
                            retObj.put("success", "ok");
                        } else {
                            retObj.put("error", "request not valid");
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Token-free and open to any logged-in user. The socket URL is reported only
                    // when both flags are on; enabledStatus, maxPostSize and rtcPath are always
                    // returned.
                    case "getRtcConfig": {
                        boolean enabledStatus = this._rtcServiceManager.rtcGetEnabledStatus() && this._rtcServiceManager.rtcGetEnabled();

                        retObj = new JSONObject();

                        if (enabledStatus) {
                            String protocol = this._rtcServiceManager.rtcGetProtocol();
                            String hostname = this._rtcServiceManager.rtcGetHostname();
                            int port = this._rtcServiceManager.rtcGetRpPort();

                            if (protocol != null && !protocol.isEmpty() && hostname != null && !hostname.isEmpty()) {
                                // The URL uses the rpPort rather than the RTC port, and its
                                // leading http is rewritten so http becomes ws and https becomes
                                // wss. For example, https with rpPort 8443 is sent as a wss URL on
                                // port 8443, even if the RTC port is 8080. An unknown protocol
                                // name makes the URL constructor throw, which ends in the generic
                                // error reply.
                                retObj.put("socketURL", new URL(protocol, hostname, port, "").toString().replaceFirst("^http","ws"));
                            } else {
                                // A missing protocol or hostname is reported in the error field
                                // while the remaining fields below are still added.
                                retObj.put("error", "Malformed configuration protocol: " + protocol + " hostname: " + hostname + " port: " + port);
                            }
                        }

                        retObj.put("enabledStatus", enabledStatus);
                        retObj.put("maxPostSize", this._rtcServiceManager.getMaxPostSize());
                        retObj.put("rtcPath", this._rtcServiceManager.rtcGetPath());

                        out = retObj.toJSONString();

                        break;
                    }
                    // After the XSRF check it deletes the stored RTC configuration and resets
                    // redis settings to their defaults, then returns the values now in effect. The
                    // protocol comes back already rewritten to ws or wss, and redisEnabled is
                    // turned into a boolean by a case-insensitive comparison with true.
                    case "resetRtcConfig": {
                        retObj = new JSONObject();

                        // xsrf validation
                        String atl_token = request.getParameter("atl_token");
                        XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                        String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : "";

                        if (xsrfToken.equals(atl_token)) {
                            this._rtcServiceManager.rtcDeleteRtcConfig();
                            this.basService.setRedisSettingsToDefault();

                            // Requires a protocol to be available after the stored configuration
                            // is deleted; a null one makes replaceFirst throw and ends in the
                            // generic error reply.
                            String protocol = this._rtcServiceManager.rtcGetProtocol().replaceFirst("^http","ws");
                            String hostname = this._rtcServiceManager.rtcGetHostname();
                            String path = this._rtcServiceManager.rtcGetPath();
                            int port = this._rtcServiceManager.rtcGetPort();
                            int rtcRpPort = this._rtcServiceManager.rtcGetRpPort();

                            retObj.put("protocol", protocol);
                            retObj.put("hostname", hostname);
                            retObj.put("path", path);
                            retObj.put("port", Integer.toString(port));
                            retObj.put("rtcRpPort", Integer.toString(rtcRpPort));
                            
                            retObj.put("redisPort", this.basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisPort"));
                            retObj.put("redisSingleServer", this.basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisSingleServer"));
                            // The redisEnabled setting must be a string for this cast; any value
                            // other than a case-insensitive true is reported as false.
                            retObj.put("redisEnabled", ((String)this.basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisEnabled")).toLowerCase().equals("true"));

                        } else {
                            retObj.put("error", "request not valid");
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Liveness check that needs no session. It returns status ok and the server
                    // time in milliseconds, and echoes the token when one was sent without looking
                    // it up.
                    case "health":
                        retObj = new JSONObject();

                        long now = System.currentTimeMillis();
                        retObj.put("status", "ok");
                        retObj.put("now", now);

                        if (token != null) {
                            retObj.put("token", token);
                        }

                        out = retObj.toJSONString();

                        break;
                    // Issues a random UUID token for the RTC connection and registers it with a
                    // user id. The id comes first from the session of a bearer token, taken from
                    // the Authorization header or, when that is absent or not a Bearer header,
                    // from a request attribute; otherwise it comes from the logged-in Confluence
                    // user. The reply advertises 300 seconds of validity and a 10-second
                    // heartbeat; these values are only sent to the client.
                    case "getRTCAuthToken":
                        retObj = new JSONObject();

                        String rtcToken = UUID.randomUUID().toString();
                        
                        // Bind the RTC token to the authenticated user identity
                        String rtcUserId = null;
                        
                        // 1. Try Bearer token (carries user identity for bearer-authenticated users)
                        String bearerToken = null;
                        String authHeader = request.getHeader("Authorization");
                        if (authHeader != null && authHeader.startsWith("Bearer ")) {
                            // substring(7) drops the seven-character Bearer prefix; for example, a
                            // header of Bearer abc with a trailing space yields abc after trim.
                            bearerToken = authHeader.substring(7).trim();
                        } else {
                            bearerToken = (String) request.getAttribute("torrovel.bearer.token");
                        }
                        
                        if (bearerToken != null && !bearerToken.isEmpty()) {
                            // The bearer token is looked up as a BasSession token, so it resolves
                            // to a user id only when it matches a stored plugin session.
                            BasSession rtcSession = this.basService.findSession(bearerToken);
                            if (rtcSession != null) {
                                rtcUserId = rtcSession.getUserId();
                            }
                        }
                        
                        // 2. Fall back to Confluence thread-local (cookie/session authenticated users)
                        if (rtcUserId == null) {
                            // Reads the same thread-local the login gate already checked, so this
                            // fallback finds a user whenever the bearer lookup did not.
                            ConfluenceUser rtcUser = AuthenticatedUserThreadLocal.get();
                            if (rtcUser != null) {
                                rtcUserId = rtcUser.getName();
                            }
                        }
                        
                        // Register the token with the user identity
                        if (rtcUserId != null) {
                            this._rtcServiceManager.registerRtcAuthToken(rtcToken, rtcUserId);
                        }
                        
                        retObj.put("token", rtcToken);
                        retObj.put("expirationInSec", 300);
                        retObj.put("heartbeatDurationInSec", 10);

                        out = retObj.toJSONString();

                        break;
                    // Creates a new empty archive as a Confluence attachment without opening it.
                    // It parses platformInfo for a required draftStatus, checks editor role on the
                    // content (in its draft form when draftStatus is true), and refuses a
                    // platformArchiveID already known to BasService with ER_DUP_ENTRY. It then
                    // writes the empty template into a temporary SQLite file and uploads that
                    // file.
                    case "create":
                    {
                        String platformArchiveId = request.getParameter("platformArchiveID");
                        String platformSiteId = request.getParameter("platformSiteID");
                        String platformArchiveName = request.getParameter("platformArchiveName");
                        String platformInfoString = request.getParameter("platformInfo");

                        // if "true" the archive is going to be saved as draft
                        JSONParser parser = new JSONParser();
                        JSONObject platformInfo = (JSONObject) parser.parse(platformInfoString);

                        // Unboxing makes draftStatus mandatory: a platformInfo without it, or with
                        // a non-boolean value, throws and ends in the generic error reply.
                        boolean draftStatus = (Boolean) platformInfo.get("draftStatus");

                        // The site id doubles as the Confluence content id for the role check and
                        // the upload.
                        String contentID = platformSiteId;

                        retObj = new JSONObject();

                        _logger.debug("create: got parameters, draftStatus " + draftStatus);

                        // check permissions
                        int permissionRequested = BasService.Role.ROLE_EDITOR.getValue(); // need to be at least an editor in order to create a project
                        int permissionOnPage = this.basService.getRole(contentID, draftStatus).getValue();

                        if (permissionOnPage >= permissionRequested) {
                            // The duplicate check runs only when the client proposes an id;
                            // otherwise the id is taken from addAttachment's return value.
                            if (platformArchiveId != null){
                                if (this.basService.findPlatformInfo(platformArchiveId, platformSiteId) != null){
                                    retObj.put("error", "ER_DUP_ENTRY");
                                }
                            }
                            if (retObj.get("error") == null) {
                                // Default name example: content 98765 with no platformArchiveName
                                // gives TorrovelProject_98765, uploaded as
                                // TorrovelProject_98765.bmpr.
                                if (platformArchiveName == null) {
                                    platformArchiveName = "TorrovelProject_" + contentID;
                                }

                                _logger.debug("create: creating temporary file");

                                Class.forName("org.sqlite.JDBC");

                                TempFile tempFile = new TempFile("torrovel_project_", ".bmpr");
                                File tempBarFile = tempFile.getFile();
                                String dbFilename = tempBarFile.toString();

                                _logger.debug("create: temporary file created " + dbFilename);

                                _logger.debug("create: creating SQlite connection ");

                                Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename);
                                try {
                                    TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);

                                    _logger.debug("create: getting empty dump");

                                    JSONObject dump = TorrovelArchive.getEmptyTemplateDump();

                                    _logger.debug("create: creating temporary TorrovelArchiveSqlite from dump");

                                    tmpBMPR.createFromDump(dump);

                                    // Only an empty name sent by the client reaches this branch,
                                    // since a null one was already replaced by the default; the
                                    // empty file has been built by then but is not uploaded.
                                    if (platformArchiveName.isEmpty()) {
                                        retObj.put("error", "Unexpected empty platform archive name");
                                    } else {
                                        // Draft content goes in the second argument and published
                                        // content in the first, the same convention saveToPlatform
                                        // uses for its upload.
                                        if (draftStatus) {
                                            _logger.debug("create: adding attachment to draft");

                                            platformArchiveId = this.basService.addAttachment(null, contentID, tempBarFile, platformArchiveName + ".bmpr", "");
                                        } else {

                                            _logger.debug("create: adding attachment to content");

                                            platformArchiveId = this.basService.addAttachment(contentID, null, tempBarFile, platformArchiveName + ".bmpr", "");
                                        }

                                        _logger.debug("create: attachment added");

                                        retObj.put("platformArchiveID", platformArchiveId);
                                        retObj.put("platformArchiveName", platformArchiveName);
                                    }
                                } finally {
                                    // Runs even when the upload throws, so the SQLite connection
                                    // and the temporary file are released before the outer catch
                                    // reports the error.
                                    connection.close();

                                    tempFile.close();
                                }
                            }
                        } else {
                            // insufficient permissions
                            retObj.put("error", "Insufficient permissions");
                        }

                        _logger.debug("create: completed");

                        out = retObj.toJSONString();

                        break;
                    }
                    // Opens an archive for editing and starts a plugin session. It checks that the
                    // user's role on the content and archive is at least the numeric permissions
                    // the client asks for, imports the attachment into BasService storage on first
                    // open or touches the existing record, reads the table of contents for
                    // branchID, and creates the session whose token the client sends with later
                    // actions. Failures in this block are answered here with the stack trace and
                    // the trace of completed steps; the outer catch does not see them.
                    case "open": {
                        String trace = "Start";

                        try {
                            String platformArchiveID = request.getParameter("platformArchiveID");
                            String platformArchiveName = request.getParameter("platformArchiveName");
                            String branchID = request.getParameter("branchID");
                            String platformInfo = request.getParameter("platformInfo");
                            String userInfo = request.getParameter("userInfo");
                            String permissions = request.getParameter("permissions");
                            String platformSiteId = request.getParameter("platformSiteID");
                            String contentID = platformSiteId;

                            // draftStatus stays false when platformInfo is missing, unparsable,
                            // lacks the field or holds a non-boolean value, because every one of
                            // those cases either skips the assignment or throws into the catch.
                            boolean draftStatus = false;
                            try {
                                // if "true" the archive to be loaded is draft
                                JSONObject platformInfoObj = (JSONObject) new JSONParser().parse(platformInfo);
                                if (platformInfoObj != null) {
                                    if (platformInfoObj.get("draftStatus") != null) {
                                        draftStatus = (Boolean) platformInfoObj.get("draftStatus");
                                    }
                                }
                            } catch(Exception e) {
                                draftStatus = false;
                            }

                            // Both a missing parameter and the literal string null fall back to a
                            // user named unknown; further down the name is replaced by the
                            // logged-in user in any case.
                            if (userInfo == null || userInfo.equals("null")) {
                                userInfo = "{\"name\": \"unknown\"}";
                            }

                            // trace collects a comma-separated list of completed steps and is
                            // returned both on success and in the error reply, which shows how far
                            // open got.
                            trace += ", Got basic parameters " + platformArchiveID + " " + platformSiteId;

                            JSONParser parser = new JSONParser();

                            JSONObject userInfoObj;
                            try {
                                userInfoObj = (JSONObject) parser.parse(userInfo);
                                trace += ", User info parsed";
                            } catch (Exception e) {
                                _logger.error("TORROVEL WIREFRAMES: unexpected exception while parsing userInfo, using the default one " + userInfo);
                                trace += ", User info parsed with error";
                                userInfo = "{\"name\": \"unknown\"}";
                                // The fixed default always parses, so after the catch userInfoObj
                                // is usable and the open continues with an unknown user.
                                userInfoObj = (JSONObject) parser.parse(userInfo);
                            }

                            _logger.debug("open: got parameters");

                            retObj = new JSONObject();

                            // permissions is the role the client asks for. For example, a request
                            // for 2 by a user whose role on the content is 1 gets Insufficient
                            // permissions, and a missing or non-numeric value throws into the
                            // catch below.
                            int permissionRequested = Integer.parseInt(permissions);

                            // Unlike the role checks in create, flush and delete, this lookup also
                            // receives the platform archive id.
                            int permissionOnPage = this.basService.getRole(contentID, platformArchiveID, draftStatus).getValue();

                            if (permissionOnPage >= permissionRequested) {
                                BasPlatformInfo basPlatformInfo;
                                try {
                                    basPlatformInfo = this.basService.findPlatformInfo(platformArchiveID, platformSiteId);
                                } catch (Exception e) {
                                    basPlatformInfo = null;
                                }

                                trace += ", findPlatformInfo";

                                String basArchiveID;
                                // No platform info means the archive has not been imported into
                                // storage yet, so it is loaded from the attachment; otherwise the
                                // stored copy is reused.
                                if (basPlatformInfo == null) {
                                    _logger.debug("open: loading from platform");

                                    basArchiveID = this.basService.loadBmprFromPlatform(contentID, platformArchiveID, platformSiteId, platformArchiveName, platformInfo);
                                } else {
                                    _logger.debug("open: already loaded");
                                    // touch the basPlatformInfo so we have info about last accessed archive and be able to remove it later
                                    this.basService.touchPlatformInfo(basPlatformInfo);
                                    basArchiveID = basPlatformInfo.getBasArchiveId();
                                }

                                // A null id means the stored record has no archive id or loading
                                // returned nothing; open then reports the error and creates no
                                // session.
                                if (basArchiveID == null) {
                                    retObj.put("error", "BAS db not consistent, basArchiveID is null");
                                } else {
                                    _logger.debug("open: loading from javaBAS");

                                    TorrovelArchiveAO torrovelArchive = new TorrovelArchiveAO(this.basService, basArchiveID);
                                    _logger.debug("open: getting dump");
                                    // get the dump
                                    JSONObject dump = torrovelArchive.getToc(branchID);

                                    trace += ", getToc";

                                    // Name check example: a claimed name of
                                    // confluenceServerUserId-user1 from logged-in user user1
                                    // matches after the prefix is stripped and is kept as sent.
                                    // Any other mismatch, or a missing name, is overwritten with
                                    // the real username, and userInfo is serialised again so the
                                    // session stores the corrected JSON.
                                    String username = (String) userInfoObj.get("name");
                                    // the session is the logged-in user's, whatever name userInfo claims
                                    if (username == null || !username.replace("confluenceServerUserId-", "").equals(userAuthenticated.getName())) {
                                        username = userAuthenticated.getName();
                                        userInfoObj.put("name", username);
                                        userInfo = userInfoObj.toJSONString();
                                    }

                                    // The session ties the username and userInfo to the archive id
                                    // and keeps the permissions already checked above; its token
                                    // is what every session-bound action later presents.
                                    BasSession newBasSession = this.basService.addSession(username, userInfo, basArchiveID, permissions);

                                    _logger.debug("open: create session " + username);

                                    trace += ", addSession";

                                    // On a first load the archive's current revision is written
                                    // into platform info, giving saveToPlatform a baseline so an
                                    // unchanged archive is not uploaded again.
                                    if (basPlatformInfo == null) {
                                        this._updatePlatformInfoArchiveRevision(platformArchiveID, platformSiteId, torrovelArchive);
                                    }

                                    long timestamp = System.currentTimeMillis();

                                    retObj.put("token", newBasSession.getToken());
                                    retObj.put("userID", newBasSession.getUserId());
                                    retObj.put("rtcChannel", basArchiveID);
                                    retObj.put("rtcThirdPartyCookieDanceDisabled", true);
                                    retObj.put("timestamp", timestamp);

                                    // socketURL is added only when an RTC hostname is configured.
                                    // It is built as in getRtcConfig, from the rpPort with http
                                    // rewritten to ws, but without checking the enabled flags.
                                    if (this._rtcServiceManager.rtcGetHostname() != null && !this._rtcServiceManager.rtcGetHostname().equals("")) {
                                        retObj.put("socketURL", new URL(
                                                this._rtcServiceManager.rtcGetProtocol(),
                                                this._rtcServiceManager.rtcGetHostname(),
                                                this._rtcServiceManager.rtcGetRpPort(),"").toString().replaceFirst("^http","ws"));

                                        _logger.debug("open: getting rtc info " + retObj.get("socketURL"));

                                        // it's up to the client to inform the user about the rtc server unreachability
                                    }

                                    retObj.put("dump", dump);
                                    retObj.put("resourcesPerRequest", 40);
                                    retObj.put("trace", trace);
                                }
                            } else {
                                // insufficient permissions
                                retObj.put("error", "Insufficient permissions");
                            }
                        } catch (Exception e) {
                            // Errors inside open are answered here with the exception text, full
                            // stack trace and trace, and the status stays at its default; retObj
                            // is replaced, so fields added before the failure are dropped.
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            String sStackTrace = sw.toString(); // stack trace as a string

                            String errorMessage = (e.getMessage() != null && !e.getMessage().equals("null")) ? e.getMessage() : e.toString();

                            String msg = "TORROVEL WIREFRAMES Unexpected Exception: " + errorMessage;

                            _logger.error(msg);
                            _logger.error("TORROVEL WIREFRAMES Unexpected Exception: " + sStackTrace);

                            retObj = new JSONObject();
                            retObj.put("error", e.toString());
                            retObj.put("stackTrace", sStackTrace);
                            retObj.put("trace", trace);
                        }

                        _logger.debug("open: complete");

                        out = retObj.toJSONString();

                        break;
                    }
                    // Creates a resource in the session's archive and broadcasts its id, branch
                    // and attributes to other clients, without the data. A missing attributes
                    // parameter becomes an empty object. A missing or empty resourceID is answered
                    // with an error whose text points to the server's size limit.
                    case "createResource":
                    {
                        String branchID = request.getParameter("branchID");
                        String resourceID = request.getParameter("resourceID");
                        String data = request.getParameter("data");
                        JSONParser parser = new JSONParser();
                        String strAttributes = request.getParameter("attributes");
                        JSONObject attributes = strAttributes == null ? new JSONObject() : (JSONObject) parser.parse(strAttributes);

                        if (resourceID != null && !resourceID.isEmpty()) {
                            TorrovelArchive torrovelArchive = this.openBar(token);

                            retObj = torrovelArchive.createResource(resourceID, branchID, attributes, data);

                            JSONObject message = new JSONObject();
                            message.put("operation", "createResource");
                            message.put("resourceID", resourceID);
                            message.put("branchID", branchID);
                            message.put("attributes", attributes);

                            this.broadcastRTCMessage(token, torrovelArchive, message);

                        } else {
                            retObj = new JSONObject();
                            retObj.put("error", "Unable to create the resource. Possible error: the resource exceeded the max allowed size from the server. Please contact your administrator.");
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Imports a comment supplied as JSON while dropping its original user ids.
                    // trashedBy, resolvedBy and a non-empty likedBy are each replaced by the
                    // single placeholder IMPORTED_USER_ID, readBy starts empty, and the original
                    // author survives only as a display name. Missing attributes default to an
                    // empty parentID, the current time, not trashed, not resolved and no
                    // timestamps.
                    case "importComment": {
                        String branchID = request.getParameter("branchID");
                        String resourceID = request.getParameter("resourceID");
                        JSONParser parser = new JSONParser();
                        JSONObject commentObj = (JSONObject) parser.parse(request.getParameter("comment"));
                        
                        String commentID = (String) commentObj.get("id");
                        // data is optional; when it is missing, null is passed to importComment
                        // instead of JSON text.
                        JSONObject inputData = (JSONObject) commentObj.get("data");
                        JSONObject inputAttrs = (JSONObject) commentObj.get("attributes");
                        String originalAuthorDisplayName = (String) commentObj.get("originalAuthorDisplayName");

                        JSONObject attributes = new JSONObject();
                        String IMPORTED_USER_ID = "IMPORTED_USER_ID";
                        
                        // When attributes exist but lack parentID, the stored parentID attribute
                        // becomes an empty string, while the null value itself is still passed to
                        // importComment as the parent id.
                        String commentParentID = inputAttrs != null ? (String) inputAttrs.get("parentID") : "";
                        attributes.put("parentID", commentParentID != null ? commentParentID : "");
                        attributes.put("timestamp", inputAttrs != null && inputAttrs.get("timestamp") != null ? inputAttrs.get("timestamp") : System.currentTimeMillis());
                        attributes.put("trashed", inputAttrs != null && inputAttrs.get("trashed") != null ? inputAttrs.get("trashed") : false);
                        
                        Object trashedBy = inputAttrs != null ? inputAttrs.get("trashedBy") : "";
                        // Any non-empty value, not only a user id, becomes the placeholder; null
                        // or empty gives an empty string. resolvedBy below follows the same rule.
                        attributes.put("trashedBy", trashedBy != null && !"".equals(trashedBy) ? IMPORTED_USER_ID : "");
                        
                        attributes.put("resolved", inputAttrs != null && inputAttrs.get("resolved") != null ? inputAttrs.get("resolved") : false);
                        
                        Object resolvedBy = inputAttrs != null ? inputAttrs.get("resolvedBy") : "";
                        attributes.put("resolvedBy", resolvedBy != null && !"".equals(resolvedBy) ? IMPORTED_USER_ID : "");
                        
                        JSONArray originalLikedBy = inputAttrs != null ? (JSONArray) inputAttrs.get("likedBy") : null;
                        JSONArray likedBy = new JSONArray();
                        // For example, a likedBy of three user ids becomes a one-element list with
                        // the placeholder, while an empty or absent list stays empty, so only the
                        // fact that someone liked the comment survives.
                        if (originalLikedBy != null && !originalLikedBy.isEmpty()) {
                            likedBy.add(IMPORTED_USER_ID);
                        }
                        attributes.put("likedBy", likedBy);
                        
                        attributes.put("readBy", new JSONArray());
                        attributes.put("timestamps", inputAttrs != null && inputAttrs.get("timestamps") != null ? inputAttrs.get("timestamps") : new JSONObject());
                        attributes.put("imported", true);
                        attributes.put("originalAuthor", originalAuthorDisplayName);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        // importComment() does the comment creation and all data assignment in one go
                        retObj = torrovelArchive.importComment(commentID, resourceID, branchID, commentParentID, attributes, inputData != null ? inputData.toJSONString() : null);

                        JSONObject message = new JSONObject();
                        message.put("operation", "importComment");
                        message.put("commentID", commentID);
                        message.put("resourceID", resourceID);
                        message.put("branchID", branchID);

                        this.broadcastRTCMessage(token, torrovelArchive, message);
                        out = retObj.toJSONString();

                        break;
                    }
                    // Creates a comment and its data in one archive call and broadcasts the ids to
                    // other clients, without the data. Unlike importComment, no attribute defaults
                    // are prepared here.
                    case "createComment":
                    {
                        String commentID = request.getParameter("commentID");
                        String commentParentID = request.getParameter("commentParentID");
                        String branchID = request.getParameter("branchID");
                        String resourceID = request.getParameter("resourceID");
                        String data = request.getParameter("data");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        // createComment() does the comment creation and all data assignment in one go
                        retObj = torrovelArchive.createComment(commentID, resourceID, branchID, commentParentID, data);

                        JSONObject message = new JSONObject();
                        message.put("operation", "createComment");
                        message.put("commentID", commentID);
                        message.put("commentParentID", commentParentID);
                        message.put("resourceID", resourceID);
                        message.put("branchID", branchID);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Read-only actions such as this one open the archive through the session
                    // token and return the archive's JSON unchanged, with no broadcast.
                    case "getTOC":
                    {
                        String branchID = request.getParameter("branchID");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.getToc(branchID);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "getResourcesData":
                    {
                        String branchID = request.getParameter("branchID");
                        JSONParser parser = new JSONParser();
                        JSONArray resourceIDs = (JSONArray) parser.parse(request.getParameter("resourceIDs"));
                        // The parsed JSON array is copied into a String[]; an id sent as a number
                        // rather than a string makes toArray throw ArrayStoreException and ends in
                        // the generic error reply. The other ID-array actions below follow the
                        // same rule.
                        String[] idsArray = (String[]) resourceIDs.toArray(new String[0]);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.getResourcesData(idsArray, branchID);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "getCommentsData":
                    {
                        JSONParser parser = new JSONParser();
                        JSONArray commentIDs = (JSONArray) parser.parse(request.getParameter("commentIDs"));
                        String[] idsArray = (String[]) commentIDs.toArray(new String[0]);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.getCommentsData(idsArray);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "getResourceData":
                    {
                        String branchID = request.getParameter("branchID");
                        String resourceID = request.getParameter("resourceID");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.getResourceData(resourceID, branchID);

                        out = retObj.toJSONString();

                        break;
                    }
                    // The broadcast carries only the ids, so the resource data itself is not sent
                    // to other clients.
                    case "setResourceData":
                    {
                        String resourceID = request.getParameter("resourceID");
                        String branchID = request.getParameter("branchID");
                        String resourceData = request.getParameter("data");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.setResourceData(resourceID, branchID, resourceData);

                        JSONObject message = new JSONObject();
                        message.put("operation", "setResourceData");
                        message.put("resourceID", resourceID);
                        message.put("branchID", branchID);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Unlike setResourceData, the broadcast includes the comment data and the
                    // attributes returned by the archive, so the archive call must run first to
                    // supply them.
                    case "setCommentData":
                    {
                        String commentID = request.getParameter("commentID");
                        String commentData = request.getParameter("data");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.setCommentData(commentID, commentData);

                        JSONObject message = new JSONObject();
                        message.put("operation", "setCommentData");
                        message.put("commentID", commentID);
                        message.put("data", commentData);
                        message.put("attributes", retObj.get("attributes"));

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // commentIDs and attributes are passed to the archive as two arrays in the
                    // same order, with each attributes object serialised back to JSON text. Only
                    // the attributes returned by the archive are broadcast.
                    case "updateCommentsAttributes":
                    {
                        JSONParser parser = new JSONParser();

                        JSONArray commentIDs = (JSONArray) parser.parse(request.getParameter("commentIDs"));
                        JSONArray attributes = (JSONArray) parser.parse(request.getParameter("attributes"));

                        String[] idsArray = (String[])commentIDs.toArray(new String[commentIDs.size()]);

                        ArrayList<String> tmp = new ArrayList<>();
                        for (Object attr : attributes) {
                            // Each element must be a JSON object; any other type makes the cast
                            // throw and ends in the generic error reply.
                            tmp.add(((JSONObject)attr).toJSONString());
                        }
                        String[] attrArray = tmp.toArray(new String[0]);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.updateCommentsAttributes(idsArray, attrArray);

                        JSONObject message = new JSONObject();
                        message.put("operation", "updateCommentsAttributes");
                        message.put("attributes", retObj.get("attributes"));

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Adds the caller to the archive's user list from updatedUserInfo and
                    // broadcasts the user record returned by the archive, not the raw parameter.
                    case "createMyUser":
                    {
                        String updatedUserInfo = request.getParameter("updatedUserInfo");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.createMyUser(updatedUserInfo);

                        JSONObject message = new JSONObject();
                        message.put("operation", "createMyUser");
                        message.put("updatedUserInfo", retObj);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Same flow as createMyUser for an existing user entry; other clients receive
                    // the archive's returned record.
                    case "updateMyUser":
                    {
                        String updatedUserInfo = request.getParameter("updatedUserInfo");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.updateMyUser(updatedUserInfo);

                        JSONObject message = new JSONObject();
                        message.put("operation", "updateMyUser");
                        message.put("updatedUserInfo", retObj);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // The broadcast carries the attributes as sent by the client rather than the
                    // archive's result.
                    case "setResourceAttributes":
                    {
                        String resourceID = request.getParameter("resourceID");
                        String branchID = request.getParameter("branchID");
                        JSONParser parser = new JSONParser();
                        JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.setResourceAttributes(resourceID, branchID, attributes);

                        JSONObject message = new JSONObject();
                        message.put("operation", "setResourceAttributes");
                        message.put("resourceID", resourceID);
                        message.put("branchID", branchID);
                        message.put("attributes", attributes);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "getResourceAttributes":
                    {
                        String resourceID = request.getParameter("resourceID");
                        String branchID = request.getParameter("branchID");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.getResourceAttributes(resourceID, branchID);

                        out = retObj.toJSONString();

                        break;
                    }
                    // The broadcast carries the id array exactly as it was parsed from the
                    // request.
                    case "deleteResources":
                    {
                        String branchID = request.getParameter("branchID");
                        JSONParser parser = new JSONParser();
                        JSONArray resourceIDs = (JSONArray) parser.parse(request.getParameter("resourceIDs"));
                        String[] idsArray = (String[]) resourceIDs.toArray(new String[0]);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.deleteResources(idsArray, branchID);

                        JSONObject message = new JSONObject();
                        message.put("operation", "deleteResources");
                        message.put("resourceIDs", resourceIDs);
                        message.put("branchID", branchID);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "deleteComments":
                    {
                        JSONParser parser = new JSONParser();
                        JSONArray commentIDs = (JSONArray) parser.parse(request.getParameter("commentIDs"));
                        String[] idsArray = (String[]) commentIDs.toArray(new String[0]);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.deleteComments(idsArray);

                        JSONObject message = new JSONObject();
                        message.put("operation", "deleteComments");
                        message.put("commentIDs", commentIDs);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Creates the branch and broadcasts its id with the attributes as sent by the
                    // client.
                    case "createBranch":
                    {
                        String branchID = request.getParameter("branchID");
                        JSONParser parser = new JSONParser();
                        JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.createBranch(branchID, attributes);

                        JSONObject message = new JSONObject();
                        message.put("operation", "createBranch");
                        message.put("branchID", branchID);
                        message.put("attributes", attributes);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "deleteBranches":
                    {
                        JSONParser parser = new JSONParser();
                        JSONArray branchIDs = (JSONArray) parser.parse(request.getParameter("branchIDs"));
                        String[] idsArray = (String[]) branchIDs.toArray(new String[0]);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.deleteBranches(idsArray);

                        JSONObject message = new JSONObject();
                        message.put("operation", "deleteBranches");
                        message.put("branchIDs", branchIDs);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "getThumbnail":
                    {
                        String thumbnailID = request.getParameter("thumbnailID");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.getThumbnail(thumbnailID);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "setThumbnail":
                    {
                        String thumbnailID = request.getParameter("thumbnailID");
                        JSONParser parser = new JSONParser();
                        JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.setThumbnail(thumbnailID, attributes);

                        JSONObject message = new JSONObject();
                        message.put("operation", "setThumbnail");
                        message.put("thumbnailID", thumbnailID);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Does not open or change the archive: it only broadcasts a touchResource
                    // notice, with thumbnailID when one is given, and echoes that message back.
                    // The revision in the broadcast is empty because no archive is passed.
                    case "touchResource":
                    {
                        String thumbnailID = request.getParameter("thumbnailID");

                        retObj = new JSONObject();

                        retObj.put("operation", "touchResource");

                        if (thumbnailID != null && !thumbnailID.isEmpty()){
                            retObj.put("thumbnailID", thumbnailID);
                        }

                        this.broadcastRTCMessage(token, null, retObj);


                        out = retObj.toJSONString();

                        break;
                    }
                    case "createThumbnail":
                    {
                        String thumbnailID = request.getParameter("thumbnailID");
                        JSONParser parser = new JSONParser();
                        JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.createThumbnail(thumbnailID, attributes);

                        JSONObject message = new JSONObject();
                        message.put("operation", "createThumbnail");
                        message.put("thumbnailID", thumbnailID);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "deleteThumbnails":
                    {
                        JSONParser parser = new JSONParser();
                        JSONArray thumbnailIDs = (JSONArray) parser.parse(request.getParameter("thumbnailIDs"));
                        String[] idsArray = (String[]) thumbnailIDs.toArray(new String[0]);

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.deleteThumbnails(idsArray);

                        JSONObject message = new JSONObject();
                        message.put("operation", "deleteThumbnails");
                        message.put("thumbnailIDs", thumbnailIDs);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // The broadcast is sent before the attributes are saved, so the revision it
                    // carries is the one read before this change.
                    case "setArchiveAttributes":
                    {
                        JSONParser parser = new JSONParser();
                        JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        JSONObject message = new JSONObject();
                        message.put("operation", "setArchiveAttributes");
                        message.put("attributes", attributes);

                        // broadcast before setArchiveAttributes
                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        retObj = torrovelArchive.setArchiveAttributes(attributes);

                        out = retObj.toJSONString();

                        break;
                    }
                    // As with setArchiveAttributes, other clients are notified before the branch
                    // attributes are saved.
                    case "setBranchAttributes":
                    {
                        String branchID = request.getParameter("branchID");
                        JSONParser parser = new JSONParser();
                        JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        JSONObject message = new JSONObject();
                        message.put("operation", "setBranchAttributes");
                        message.put("attributes", attributes);
                        message.put("branchID", branchID);

                        // broadcast before setBranchAttributes
                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        retObj = torrovelArchive.setBranchAttributes(branchID, attributes);

                        out = retObj.toJSONString();

                        break;
                    }
                    case "getArchiveRevision":
                    {
                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = new JSONObject();
                        retObj.put("archiveRevision", torrovelArchive.getArchiveRevision());

                        out = retObj.toJSONString();

                        break;
                    }
                    case "getArchiveUsersList":
                    {
                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.getArchiveUsersList();

                        out = retObj.toJSONString();

                        break;
                    }
                    // Builds the list from live sessions rather than from the archive: for each
                    // active user id it takes that user's session and reports the username,
                    // display name and avatar URL. Users whose session lookup returns null are
                    // skipped.
                    case "getUsersList":
                    {
                        // read the active users from their sessions
                        String archiveId = basSession.getArchiveId();
                        String[] userIds = this.basService.getActiveUsers(archiveId);
                        JSONArray users = new JSONArray();
                        for (String userId : userIds){
                            BasSession session = this.basService.getBasSessionForUser(archiveId, userId);
                            if (session != null){
                                JSONObject userInfo = new JSONObject();
                                userInfo.put("name", session.getUsername());
                                userInfo.put("displayName", this.getDisplayName(session));
                                userInfo.put("avatarURL", this.getAvatarURL(session));
                                JSONObject user = new JSONObject();
                                user.put("userInfo", userInfo);
                                // Owner role by default
                                user.put("role", "4");
                                users.add(user);
                            }
                        }

                        retObj = new JSONObject();
                        retObj.put("users", users);

                        _logger.debug("getUsersList: "+retObj.toJSONString());

                        out = retObj.toJSONString();

                        break;
                    }
                    case "close": {

                        // Any value, even false, counts as present and skips the flush.
                        String noflush = request.getParameter("noflush");

                        retObj = new JSONObject();
                        if (basSession == null) {
                            retObj.put("error", "Unable to delete session " + token);
                        } else {
                            // save to platform before to remove the objects
                            if (noflush != null) {
                                _logger.debug("BAS close OK no flush");
                            } else {
                                // save to the platform
                                retObj = this.saveToPlatform(basSession);
                            }
                        }
                        // Runs on every path and after the save, which matters because
                        // saveToPlatform reopens the archive through this session's token.
                        this.basService.deleteSession(token);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Saves the archive to Confluence and keeps the session open. When contentID
                    // is given, the user must be an editor of that content (in its draft form when
                    // draftStatus is true), and saveToPlatform moves the archive there before
                    // uploading. Without contentID the current content is kept and no role check
                    // is made here.
                    case "flush": {

                        String draftStatusParam = request.getParameter("draftStatus");
                        String contentID = request.getParameter("contentID");

                        retObj = new JSONObject();
                        if (basSession == null) {
                            retObj.put("error", "Unable to flush, session not existing " + token);
                        } else {
                            Boolean draftStatus = false;

                            if (draftStatusParam != null) {
                                try {
                                    // parseBoolean yields false for any value other than a
                                    // case-insensitive true, such as yes or 1.
                                    draftStatus = Boolean.parseBoolean(draftStatusParam);
                                } catch (Exception e) {
                                    draftStatus = false;
                                }
                            }

                            // The role check is tied to contentID; a flush without it uploads to
                            // the content already recorded in platform info.
                            if (contentID != null) {
                                // check permissions on the target page
                                int flushPermissionRequired = BasService.Role.ROLE_EDITOR.getValue();
                                int flushPermissionOnPage = this.basService.getRole(contentID, draftStatus).getValue();

                                if (flushPermissionOnPage < flushPermissionRequired) {
                                    retObj.put("error", "Unauthorized: insufficient permissions on target page");
                                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                                    out = retObj.toJSONString();
                                    break;
                                }
                            }
                            // save to the platform
                            retObj = this.saveToPlatform(basSession, null, contentID, draftStatus);
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    case "refreshSession": {
                        this.basService.refreshSession(token);

                        retObj = new JSONObject();
                        retObj.put("success", "ok");

                        out = retObj.toJSONString();

                        break;
                    }
                    // Deletes the archive's attachment from Confluence after checking editor role
                    // on platformSiteID, then removes the stored archive record and notifies other
                    // clients. A missing platformSiteID becomes an empty string before the role
                    // check and lookup.
                    case "delete": {
                        String platformArchiveId = request.getParameter("platformArchiveID");
                        String platformSiteId = request.getParameter("platformSiteID");
                        platformSiteId = platformSiteId != null ? platformSiteId : "";

                        // check permissions on the target page
                        int deletePermissionRequired = BasService.Role.ROLE_EDITOR.getValue();
                        int deletePermissionOnPage = this.basService.getRole(platformSiteId, false).getValue();

                        if (deletePermissionOnPage < deletePermissionRequired) {
                            retObj = new JSONObject();
                            retObj.put("error", "Unauthorized: insufficient permissions on target page");
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                            out = retObj.toJSONString();
                            break;
                        }

                        // Read before the attachment is deleted, so the stored archive id is
                        // available for the removal and the broadcast afterwards.
                        BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(platformArchiveId, platformSiteId);

                        retObj = this.deleteFromPlatform(platformArchiveId, platformSiteId);

                        if (retObj.get("error") == null){
                            // delete only if platform delete succeed
                            if (basPlatformInfo!=null){
                                this.basService.deletePlatformInfo(basPlatformInfo.getBasArchiveId());

                                // broadcast that the archive has been deleted
                                JSONObject message = new JSONObject();
                                message.put("operation", "archiveDeletedFromPlatform");
                                message.put("platformArchiveID", platformArchiveId);

                                this.broadcastRTCMessage(token, null, message);
                            }
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    case "setResourceBranchID":
                    {
                        String resourceID = request.getParameter("resourceID");
                        String oldBranchID = request.getParameter("oldBranchID");
                        String newBranchID = request.getParameter("newBranchID");

                        TorrovelArchive torrovelArchive = this.openBar(token);

                        retObj = torrovelArchive.setResourceBranchID(resourceID, oldBranchID, newBranchID);

                        JSONObject message = new JSONObject();
                        message.put("operation", "setResourceBranchID");
                        message.put("resourceID", resourceID);
                        message.put("oldBranchID", oldBranchID);
                        message.put("newBranchID", newBranchID);

                        this.broadcastRTCMessage(token, torrovelArchive, message);

                        out = retObj.toJSONString();

                        break;
                    }
                    // Proxies an image for the client. The URL must pass UrlUtils.isSafeUrl;
                    // otherwise 401 is sent. Both paths return without the JSON reply, because
                    // fetch and sendError write the response themselves.
                    case "fetch": {

                        String url = request.getParameter("url");

                        if (UrlUtils.isSafeUrl(url)) {
                            this.fetch(request, response, url);
                            return;
                        }

                        _logger.error("Fetch ERROR: url not safe");

                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);

                        return;
                    }
                    // Streams the whole archive as a .bmpr file. It opens the archive by session
                    // token, or by basArchiveID with empty user info when no token is sent, dumps
                    // it with All, rebuilds it in a temporary SQLite file and pipes that file out.
                    // The method returns directly, so no JSON reply or cache headers are added.
                    case "download": {

                        String basArchiveID = request.getParameter("basArchiveID");

                        TorrovelArchive torrovelArchive;

                        // 1. open the bar
                        if (token != null) {
                            torrovelArchive = this.openBar(token);
                        } else {
                            // no token: open by basArchiveID
                            torrovelArchive = this.openBarFromArchiveID(basArchiveID, new JSONObject());
                        }

                        // 2. create an empty TorrovelArchiveSqlite
                        Class.forName("org.sqlite.JDBC");

                        TempFile tempFile = new TempFile("torrovel_project_", ".bmpr");

                        File toDownload = tempFile.getFile();

                        String dbFilename = toDownload.toString();

                        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename);

                        TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);

                        // 3. get the dump
                        JSONObject dump = torrovelArchive.dump("All");

                        // 4. populate the  torrovelArchive
                        tmpBMPR.createFromDump(dump);

                        String projectName;
                        try {
                            JSONObject archiveAttributes = tmpBMPR.getArchiveAttributes();
                            // For example, a name attribute of Checkout Flow gives Checkout
                            // Flow.bmpr, which pipe sends as Checkout_Flow.bmpr. A missing name
                            // gives null.bmpr, and only missing attributes fall through to the
                            // default name.
                            projectName = ((JSONObject)archiveAttributes.get("attributes")).get("name") + ".bmpr";
                        } catch(Exception e) {
                            projectName = "New Project.bmpr";
                        }

                        // try-with-resources closes the file stream after pipe returns and before
                        // the connection and the temporary file are released.
                        try (InputStream inputStream = new FileInputStream(toDownload)) {
                            this.pipe(response, "application/octet-stream", projectName, inputStream);
                        }

                        connection.close();

                        tempFile.close();

                        return;
                    }
                    // Stores a base64 payload with its filename and mimetype under the session
                    // token through BasService and returns the key the client uses with
                    // downloadTempFile.
                    case "uploadTempFile": {
                        String filename = request.getParameter("filename");
                        String mimetype = request.getParameter("mimetype");
                        String data = request.getParameter("data");

                        BasTempObject tempObject = this.basService.addTempObject(token, filename, mimetype, data);

                        retObj = new JSONObject();
                        retObj.put("key", tempObject.getKey());

                        out = retObj.toJSONString();

                        break;
                    }
                    // Token-free: it needs a login and the key but no session. The object returned
                    // by deleteTempObject is decoded from base64 and streamed as an attachment
                    // download under its stored filename.
                    case "downloadTempFile": {
                        String key = request.getParameter("key");

                        BasTempObject tempObject = this.basService.deleteTempObject(key);

                        String filename = tempObject.getFilename();
                        String base64Data = tempObject.getBase64Data();

                        // Invalid base64 throws IllegalArgumentException before anything is
                        // written, so the client gets the generic JSON error instead of a file.
                        byte[] decoded = Base64.getDecoder().decode(base64Data);
                        InputStream inputStream = new ByteArrayInputStream(decoded);

                        this.pipe(response, "application/octet-stream", filename, inputStream);
                        return;
                    }
                    // In none of the three action lists, so it is gated by the session and role
                    // checks alone. The reply carries the license text when the manager returns
                    // one and an error result when it returns null.
                    case "deleteAtlassianLicense": {
                        String license = this._licenseManager.deleteMarketplaceLicense();

                        // send back the license
                        retObj = new JSONObject();
                        if (license == null) {
                            retObj.put("result", "error, see the log on the server");
                        } else {
                            retObj.put("key", license);
                            retObj.put("result", "success");
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Same gating as deleteAtlassianLicense; it returns the marketplace license
                    // text without changing it.
                    case "getAtlassianLicense": {
                        String license = this._licenseManager.getMarketplaceLicense();

                        retObj = new JSONObject();
                        if (license == null) {
                            retObj.put("result", "error");
                        } else {
                            retObj.put("key", license);
                            retObj.put("result", "success");
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Admin-only and session-bound. After BasService.reset it returns how many
                    // records remain in each collection, so the caller can see the effect of the
                    // reset.
                    case "reset":
                        this.basService.reset();

                        retObj = new JSONObject();

                        retObj.put("success", "ok");
                        retObj.put("platformInfo", this.basService.allPlatformInfo().size());
                        retObj.put("sessions", this.basService.allSession().size());
                        retObj.put("barResources", this.basService.allBarResources().size());
                        retObj.put("barBranches", this.basService.allBarBranches().size());
                        retObj.put("barInfos", this.basService.allBarInfo().size());
                        retObj.put("barThumbnails", this.basService.allBarThumbnails().size());
                        retObj.put("barUsers", this.basService.allBarUsers().size());
                        retObj.put("barComments", this.basService.allBarComments().size());

                        out = retObj.toJSONString();

                        break;
                    // Admin-only dispatcher on the what parameter: session lists every token with
                    // its archive id, dump returns the full dump of the caller's archive, and
                    // projectList lists projects from platform info. An unknown what returns an
                    // empty object, and a missing one makes the string switch throw.
                    case "query": {
                        String what = request.getParameter("what");

                        retObj = new JSONObject();

                        // protected by generic action security model
                        switch (what) {
                            case "session": {
                                JSONArray list = new JSONArray();

                                // Covers every stored session, not just the caller's, which is why
                                // query is limited to admins.
                                for (BasSession session : this.basService.allSession()) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("token", session.getToken());
                                    obj.put("archiveID", session.getArchiveId());
                                    list.add(obj);
                                }
                                retObj.put("sessions", list);

                                break;
                            }
                            case "dump": {
                                // Needs a valid token even though query itself is token-free;
                                // without a session openBar throws and the generic error is
                                // returned.
                                TorrovelArchive torrovelArchive = this.openBar(token);

                                retObj = torrovelArchive.dump("All");

                                break;
                            }
                            case "projectList": {
                                String filterUserBy = request.getParameter("createdBy");
                                JSONArray list = new JSONArray();

                                if (userAuthenticated == null) {
                                    retObj.put("error", "User not logged");
                                } else {
                                    String name = userAuthenticated.getName();

                                    // Each record's platformInfo JSON is parsed to read createdBy;
                                    // a record without JSON is treated as having no creator.
                                    for (BasPlatformInfo platformInfo : this.basService.allPlatformInfo()) {
                                        JSONObject info;
                                        if (platformInfo.getPlatformInfo() != null) {
                                            info = (JSONObject) new JSONParser().parse(platformInfo.getPlatformInfo());
                                        } else {
                                            info = new JSONObject();
                                        }

                                        String createdBy = (String) info.get("createdBy");

                                        // For admins, createdBy=null (the literal string) lists
                                        // every record and createdBy=user1 lists only records
                                        // whose platform info names user1. A missing createdBy
                                        // parameter makes equals throw.
                                        if ((isAdmin && (filterUserBy.equals("null") || filterUserBy.equals(createdBy))) || (!isAdmin && (createdBy != null && createdBy.equals(name)))) {
                                            // an admin can see all the project created by everyone or
                                            // a filter by user has been set
                                            // an user can see only his projects

                                            JSONObject obj = new JSONObject();
                                            obj.put("basArchiveID", platformInfo.getBasArchiveId());
                                            obj.put("platformArchiveID", platformInfo.getPlatformArchiveId());
                                            obj.put("platformArchiveName", platformInfo.getPlatformArchiveName());
                                            obj.put("platformInfo", info);
                                            obj.put("platformSiteID", platformInfo.getPlatformSiteId());

                                            list.add(obj);
                                        }
                                    }
                                }

                                retObj.put("list", list);

                                break;
                            }
                        }

                        out = retObj.toJSONString();

                        break;
                    }
                    // Unknown actions are logged and answered with an error JSON; the status stays
                    // at its default.
                    default:
                        retObj = new JSONObject();
                        String msg = "Unexpected API: " + action;
                        _logger.error(msg);
                        retObj.put("error", msg);
                        out = retObj.toJSONString();
                }
            } else {
                // checkValidUser refused the session's role; the reply is identical to the
                // missing-session gate, so clients cannot tell the two apart.
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized session");
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            }
        } catch (Exception e) {
            // Any exception from a branch ends here. The error is added to whatever retObj already
            // held, so partial results such as diagnosis progress come back with it, and the
            // status stays as the branch set it.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string

            if (retObj == null) {
                retObj = new JSONObject();
            }

            // Falls back to toString when the message is null or the string null, so a
            // NullPointerException still reports its class name.
            String errorMessage = (e.getMessage() != null && !e.getMessage().equals("null")) ? e.getMessage() : e.toString();

            String msg = "TORROVEL WIREFRAMES Unexpected Exception: " + errorMessage;

            _logger.error(msg);
            _logger.error("TORROVEL WIREFRAMES Unexpected Exception: " + sStackTrace);

            retObj.put("error", msg);

            out = retObj.toJSONString();
        }

        // Cache headers and text/json are applied to every JSON reply, replacing the
        // application/json type set at the start.
        response.addHeader("Cache-Control", "no-cache, no-store");
        response.addHeader("Expires", "-1");
        response.setContentType("text/json");
        response.getWriter().write(out);
        response.getWriter().flush();
    }

    /**
     * Records the archive's current revision as the ArchiveRevision field of the platform info
     * JSON while keeping the other fields. A null or empty stored JSON starts from an empty
     * object, and nothing is written when the record is missing or the archive reports no
     * revision. saveToPlatform later compares its revision against this value.
     */
    private void _updatePlatformInfoArchiveRevision(String platformArchiveID, String platformSiteId, TorrovelArchiveAO torrovelArchive) throws Exception {
        JSONParser parser = new JSONParser();
        BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(platformArchiveID, platformSiteId);
        if (basPlatformInfo != null) {
            String platformInfo = basPlatformInfo.getPlatformInfo();
            JSONObject archivePlatformInfo = platformInfo != null && !platformInfo.isEmpty() ? (JSONObject) parser.parse(basPlatformInfo.getPlatformInfo()) : new JSONObject();
            if (archivePlatformInfo != null) {
                Long archiveRevision = torrovelArchive.getArchiveRevision();
                if (archiveRevision != null) {
                    archivePlatformInfo.put("ArchiveRevision", archiveRevision.toString());
                    this.basService.updatePlatformInfo(basPlatformInfo, archivePlatformInfo.toJSONString());
                }
            }
        }
    }

    /**
     * Opens a session's archive as a SQLite database, using the session's archive id directly as
     * the file path and attaching the session's parsed user info.
     */
    private TorrovelArchiveSqlite openBarSqlite(String token) throws Exception {
        Class.forName("org.sqlite.JDBC");

        BasSession basSession = this.basService.findSession(token);

        String dbFilename = basSession.getArchiveId();

        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename);

        JSONParser parser = new JSONParser(); // JSONParser is not thread safe, we need one for each token
        JSONObject userInfo = (JSONObject)parser.parse(basSession.getUserInfo());

        return new TorrovelArchiveSqlite(connection, userInfo);
    }

    /**
     * Builds the BasService-backed archive for the session's archive id with the session's parsed
     * user info. The token must resolve to a session; otherwise getUserInfo is called on null and
     * throws.
     */
    private TorrovelArchive openBarAO(String token) throws Exception {

        BasSession basSession = this.basService.findSession(token);

        JSONParser parser = new JSONParser(); // JSONParser is not thread safe, we need one for each token
        JSONObject userInfo = (JSONObject) parser.parse(basSession.getUserInfo());

        String basArchiveId = basSession.getArchiveId();

        return new TorrovelArchiveAO(this.basService, basArchiveId, userInfo);
    }

    /**
     * Every archive action in service() opens archives through this method, which returns the
     * BasService-backed form from openBarAO.
     */
    private TorrovelArchive openBar(String token) throws Exception {
        return this.openBarAO(token);
    }

    /**
     * Opens by stored archive id rather than by session; download uses it when no token is sent.
     */
    private TorrovelArchive openBarFromArchiveID(String basArchiveId, JSONObject userInfo) throws Exception {
        return new TorrovelArchiveAO(this.basService, basArchiveId, userInfo);
    }

    /**
     * Deletes the .bmpr attachment named after the platform info record from that record's
     * content. The content id comes from the stored record, not from the platformSiteId argument,
     * which is only echoed back with the archive id. The record must exist; a missing one makes
     * the first getter throw.
     */
    private JSONObject deleteFromPlatform(String platformArchiveId, String platformSiteId) throws Exception {
        BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(platformArchiveId, platformSiteId);

        String contentID = basPlatformInfo.getPlatformSiteId();
        String filename = basPlatformInfo.getPlatformArchiveName() + ".bmpr";

        ContentEntityObject ceo = this.basService.getContentObject(contentID,null);

        this.basService.deleteAttachment(ceo, filename);

        JSONObject ret = new JSONObject();
        ret.put("platformArchiveID", platformArchiveId);
        ret.put("platformSiteID", platformSiteId);

        return ret;
    }

    /**
     * Plain save used by close: it keeps the current name and content and uploads to published
     * content rather than a draft.
     */
    private JSONObject saveToPlatform(BasSession basSession) throws Exception {
        return this.saveToPlatform(basSession, null, null, false);
    }

    /**
     * Writes the session's archive back to Confluence. It dumps the stored archive into a
     * temporary SQLite file, then compares the archive's ArchiveRevision with the one recorded in
     * platform info. Equal rounded values, or both missing, mean nothing changed and no upload
     * happens. Otherwise it notifies clients, uploads the file to the current or newly given
     * content, records the new revision and notifies again.
     */
    private JSONObject saveToPlatform(BasSession basSession, String newPlatformArchiveName, String newContentID, Boolean draftStatus) throws Exception {
        TorrovelArchive torrovelArchive = null;
        JSONObject ret = new JSONObject();

        TempFile tempFile = null;
        File toUpload = null;
        boolean error = false;

        String archiveId =  basSession.getArchiveId();

        // find the basPlatformInfo
        BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(archiveId);

        // Without platform info for the archive, nothing is dumped or uploaded and an empty object
        // is returned.
        if (basPlatformInfo != null) {
            // A different non-empty content id moves the record to that content first, so
            // contentID below and the upload both use the new one.
            if (newContentID != null && !newContentID.isEmpty() && !newContentID.equals(basPlatformInfo.getPlatformSiteId())) {
                this.basService.updatePlatformSiteID(basPlatformInfo, newContentID);
            }

            String contentID = basPlatformInfo.getPlatformSiteId();
            // Both callers in this class pass null for the name, so the stored platform archive
            // name is used.
            String filename = (newPlatformArchiveName != null ? newPlatformArchiveName : basPlatformInfo.getPlatformArchiveName()) + ".bmpr";
            String prevPlatformArchiveID = basPlatformInfo.getPlatformArchiveId();

            Connection connection = null;
            try {
                // create a temporary TorrovelArchiveSqlite
                Class.forName("org.sqlite.JDBC");

                tempFile = new TempFile("torrovel_project_", ".bmpr");
                toUpload = tempFile.getFile();
                String dbFilename = toUpload.toString();

                connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename);

                TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);

                // Reopens the archive through the session token, so the session must still exist
                // when this runs; close deletes it only afterwards.
                torrovelArchive = this.openBarAO(basSession.getToken());

                // get the dump
                JSONObject dump = torrovelArchive.dump("All");

                // populate the temporary TorrovelArchiveSqlite
                tmpBMPR.createFromDump(dump);

                // close the connection
                connection.close();
            } catch (Exception e) {
                // An error skips the upload and notifications, but the temporary file is still
                // released in finally and the error text is returned to the caller.
                error = true;
                ret.put("error", e.toString());
                if (connection != null) {
                    connection.close();
                }
            } finally {
                // The upload and notifications run in finally but are guarded by the error flag,
                // so they happen only after a successful dump; an exception thrown here propagates
                // to the caller.
                String archiveRevision = null;
                String prevArchiveRevision = null;

                if (error) {
                    _logger.error("Unexpected error: " + ret.toJSONString());
                } else {
                    // the temporary archive has been created without errors

                    String displayName = this.getDisplayName(basSession);

                    JSONObject archivePlatformInfo = null;

                    String platformArchiveID = basPlatformInfo.getPlatformArchiveId();

                    // check here archiveRevision
                    String platformInfo = basPlatformInfo.getPlatformInfo();

                    // Revisions are read only when platform info JSON exists; with none, both stay
                    // null and the save is treated as unchanged.
                    if (platformInfo != null && !platformInfo.isEmpty()) {
                        archivePlatformInfo = (JSONObject) new JSONParser().parse(basPlatformInfo.getPlatformInfo());
                        // ArchiveRevision tracks the previous saved archiveRevision
                        prevArchiveRevision = (String) archivePlatformInfo.get("ArchiveRevision");
                        // Get the archiveRevision from the attributes of the torrovelArchive
                        archiveRevision = torrovelArchive.getArchiveAttributes().get("ArchiveRevision").toString();
                    }

                    // Example: a stored 12 and a current 12.4 both round to 12, so nothing is
                    // uploaded, while a current 12.6 rounds to 13 and triggers the upload. A
                    // stored revision without a current one, or the reverse, also uploads. A value
                    // that is not numeric makes parseDouble throw out of this method.
                    _logger.debug("platformArchiveID: "+platformArchiveID+ " prevArchiveRevision: "+prevArchiveRevision+ " archiveRevision: "+archiveRevision);

                    // revisions are compared after rounding, the fractional part doesn't matter
                    if ((prevArchiveRevision != null && archiveRevision != null && Math.round(Double.parseDouble(archiveRevision)) == Math.round(Double.parseDouble(prevArchiveRevision))) || (prevArchiveRevision == null && archiveRevision == null)) {
                        // nothing changed
                        ret.put("message", "archiveRevision not changed");
                        ret.put("archiveRevision", archiveRevision);
                        ret.put("platformArchiveID", platformArchiveID);
                    } else {
                        if (torrovelArchive!=null) {
                            JSONObject message = new JSONObject();
                            message.put("operation", "archiveIsGoingToBeFlushedOnPlatform");

                            // Clients are warned before the upload starts and told again with
                            // archiveHasBeenFlushedOnPlatform once the new revision has been
                            // recorded.
                            this._rtcServiceManager.rtcBroadcast(basSession.getArchiveId(), archiveRevision, basSession.getUserId(), basSession.getUsername(), displayName, message);
                        }

                        if (toUpload != null) {
                            // draftStatus is a Boolean that is unboxed here; both callers pass a
                            // non-null value.
                            if (draftStatus) {
                                this.basService.addAttachment(null, contentID, toUpload, filename, this.basService.getConfluenceUserInfoName(basSession.getArchiveId()));
                            } else {
                                this.basService.addAttachment(contentID, null, toUpload, filename, this.basService.getConfluenceUserInfoName(basSession.getArchiveId()));
                            }
                        }

                        // The new revision is stored only when platform info JSON existed, which
                        // is also the only case in which a revision was read.
                        if (archiveRevision != null && archivePlatformInfo != null) {
                            // set the archiveRevision in the platformInfo
                            archivePlatformInfo.put("ArchiveRevision", archiveRevision);

                            this.basService.updatePlatformInfo(basPlatformInfo, archivePlatformInfo.toJSONString());

                            JSONObject message = new JSONObject();
                            message.put("operation", "archiveHasBeenFlushedOnPlatform");
                            message.put("archiveRevision", archiveRevision);
                            message.put("platformArchiveID", platformArchiveID);

                            this._rtcServiceManager.rtcBroadcast(basSession.getArchiveId(), archiveRevision, basSession.getUserId(), basSession.getUsername(), displayName, message);

                        }

                        if (prevPlatformArchiveID != null && !platformArchiveID.equals(prevPlatformArchiveID)) {
                            // platformArchiveID has changed

                            JSONObject message = new JSONObject();
                            message.put("operation", "'platformArchiveIDChanged'");
                            message.put("platformArchiveID", platformArchiveID);

                            this._rtcServiceManager.rtcBroadcast(basSession.getArchiveId(), archiveRevision, basSession.getUserId(), basSession.getUsername(), displayName, message);
                        }

                        ret.put("platformArchiveID", platformArchiveID);
                    }
                }

                // Released on both the success and the error path, after any upload has used the
                // file.
                if (tempFile != null) {
                    // close tempFile
                    tempFile.close();
                }
            }
        }

        return ret;
    }

    /**
     * Downloads a URL to a local file after UrlUtils.resolveAndValidate accepts it, connecting to
     * the resolved address while sending the original host name. Redirects are not followed.
     */
    private void downloadFile(String fileURL, File destFile) throws IOException {
        // SSRF protection: resolve and validate URL
        UrlUtils.ResolvedUrl resolved = UrlUtils.resolveAndValidate(fileURL);
        if (resolved == null) {
            _logger.error("downloadFile ERROR: url not safe: " + fileURL);
            throw new IOException("URL not safe: " + fileURL);
        }

        // open connection to the resolved URL, keeping the original Host header
        HttpURLConnection httpConn = (HttpURLConnection) resolved.getUrl().openConnection();
        if (resolved.getOriginalHost() != null) {
            httpConn.setRequestProperty("Host", resolved.getOriginalHost());
        }
        httpConn.setInstanceFollowRedirects(false); // prevent redirects

        // With redirects disabled, a 3xx reply lands in the else branch and is only logged, like
        // any status other than 200, and destFile is not touched.
        int responseCode = httpConn.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {

            InputStream inputStream = httpConn.getInputStream();

            // Any existing content of destFile is replaced, because FileOutputStream truncates the
            // file when it opens it.
            FileOutputStream outputStream = new FileOutputStream(destFile);

            int bytesRead;

            byte[] buffer = new byte[BUFFER_SIZE];

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();

            _logger.debug("File downloaded: " + fileURL);
        } else {
            _logger.error("No file to download. Server replied HTTP code: " + responseCode);
        }
        httpConn.disconnect();
    }

    /**
     * Compares the authority part of both URLs (user info, host and any explicit port). For
     * example, host h with port 8090 on both sides matches, while h without a port against h:8090
     * does not, which is why fetch also tries a server URL without the port. A malformed URL
     * counts as a different domain.
     */
    private boolean isFromSameDomain(String urlA, String urlB) {
        try {
            URL aURL = new URL(urlA);
            URL bURL = new URL(urlB);

            return aURL.getAuthority().equals(bURL.getAuthority());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Picks an image type by substring search on the lowercased path, in a fixed order. For
     * example, photo.JPEG gives image/jpeg, scan.tiff matches .tif, and a.png.txt still gives
     * image/png. A path with none of these extensions gives mime-type/unknown, and a null path
     * gives the empty string.
     */
    private static String getMimeType(String path) {
        String mimeType = "";
        if (path != null) {
            path = path.toLowerCase();
            if (path.contains(".png")) {
                mimeType = "image/png";
            } else if (path.contains(".jpg")) {
                mimeType = "image/jpeg";
            } else if (path.contains(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (path.contains(".gif")) {
                mimeType = "image/gif";
            } else if (path.contains(".bmp")) {
                mimeType = "image/bmp";
            } else if (path.contains(".tif")) {
                mimeType = "image/tiff";
            } else {
                mimeType = "mime-type/unknown";
            }
        }

        return mimeType;
    }

    /**
     * Resolves a same-server URL to a Confluence attachment and reads its bytes. If the first
     * lookup or read throws, the lookup is tried once more, with ?api=v2 appended when the URL has
     * no query string. An exception on that second try propagates to fetch, which answers 404.
     */
    private byte[] getImageAttachmentFromImageURL(String imageURL)
            throws Exception {
        byte[] imgBytes;
        Attachment attachment;
        try {
            // If we throw here that's expected when it's not a regular attachment link.
            // We'll add ?api=v2 and try again to just make sure we're not using a wrong URL format.
            Optional<Attachment> maybe = this._attachmentManager.findAttachmentForDownloadPath(imageURL);
            // Optional.get throws NoSuchElementException when no attachment matches, which sends
            // control to the retry.
            attachment = maybe.get();
            // could throw here
            imgBytes = this.getBytesAttachmentContent(attachment, this._logger);
        } catch (Exception e) {
            URL url = new URL(imageURL);
            // A URL that already has a query string is tried a second time unchanged.
            if (url.getQuery() == null || url.getQuery().isEmpty()) {
                imageURL += "?api=v2";
            }
            Optional<Attachment> maybe = this._attachmentManager.findAttachmentForDownloadPath(imageURL);
            attachment = maybe.get();
            imgBytes = this.getBytesAttachmentContent(attachment, this._logger);
        }

        return imgBytes;
    }

    /**
     * Returns image bytes for a URL. URLs on another host are fetched over HTTP after
     * UrlUtils.resolveAndValidate accepts them, with redirects refused and only jpeg, png or gif
     * content types taken; same-server URLs are read as Confluence attachments instead. The bytes
     * are written only if their first four bytes match a known signature; otherwise the response
     * is sent with no body.
     */
    private void fetch(
            HttpServletRequest p_request,
            HttpServletResponse response,
            String imageURL)
            throws Exception {

        byte[] contentBytes = null;

        // Two forms of the server URL are built, with and without the request's port, because
        // isFromSameDomain compares authorities exactly.
        URL serverURL = new URL(p_request.getScheme(),
                p_request.getServerName(),
                p_request.getServerPort(),
                p_request.getContextPath());

        URL serverURL_NoPort = new URL(p_request.getScheme(),
                p_request.getServerName(),
                p_request.getContextPath());

        _logger.debug("p_request.getServerName(): " + p_request.getServerName());
        _logger.debug("p_request.getServerPort(): " + p_request.getServerPort());
        _logger.debug("p_request.getContextPath(): " + p_request.getContextPath());
        _logger.debug("serverURL: " + serverURL);
        _logger.debug("imageURL: " + imageURL);

        HttpURLConnection contentCon = null;
        try {
            if (!isFromSameDomain(imageURL, serverURL.toString())
                    && !isFromSameDomain(imageURL, serverURL_NoPort.toString())) {
                // not attachment
                _logger.debug("imageURL is not from the same domain");

                // SSRF protection: resolve and validate URL
                UrlUtils.ResolvedUrl resolvedFetch = UrlUtils.resolveAndValidate(imageURL);
                if (resolvedFetch == null) {
                    _logger.error("Fetch ERROR: URL blocked by SSRF protection");
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                contentCon = (HttpURLConnection) resolvedFetch.getUrl().openConnection();
                if (resolvedFetch.getOriginalHost() != null) {
                    contentCon.setRequestProperty("Host", resolvedFetch.getOriginalHost());
                }
                contentCon.setInstanceFollowRedirects(false);

                // getResponseCode sends the request, and the status is checked before any body is
                // read, so a redirect reply is refused without reading its content.
                int fetchResponseCode = contentCon.getResponseCode();

                // disallow redirects to prevent SSRF bypass via open redirects
                if (fetchResponseCode >= 300 && fetchResponseCode < 400) {
                    _logger.error("Fetch ERROR: redirect not allowed");
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

                String contentType = contentCon.getContentType();

                // The comparison is exact, so a type with parameters such as image/png; charset=x,
                // or a type like image/webp, leaves contentBytes null and nothing is sent.
                if (contentType != null && (contentType.equals("image/jpeg")
                        || contentType.equals("image/png")
                        || contentType.equals("image/gif"))) {

                    response.setContentType(contentType);

                    // get content
                    InputStream in = contentCon.getInputStream();
                    ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];

                    // Read bytes from the input stream and store them in buffer
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        contentStream.write(buffer, 0, n);
                    }
                    in.close();

                    contentBytes = contentStream.toByteArray();
                }
            } else {
                _logger.debug("imageURL is from the same domain");

                // Same-server URLs are never fetched over HTTP; a failed lookup propagates to the
                // catch below and becomes 404.
                contentBytes = this.getImageAttachmentFromImageURL(imageURL);

                URL url = new URL(imageURL);
                String path = url.getPath();

                // The type is guessed from the URL path, so an attachment whose path has no image
                // extension is served as mime-type/unknown.
                response.setContentType(getMimeType(path));
            }

            // Applies to attachment bytes as well, so a same-server file whose first bytes are not
            // in the signature list produces an empty response; a null result from the attachment
            // read also writes nothing.
            if (contentBytes != null && this._checkValidSignature(contentBytes)) {
                OutputStream outS = response.getOutputStream();

                outS.write(contentBytes, 0, contentBytes.length);
                outS.flush();
                outS.close();
            }
        } catch (Exception e) {
            _logger.error("Fetch ERROR: " + e.getMessage());

            // Any failure in this method, from a lookup error to a write error, is answered with
            // 404.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } finally {
            if (contentCon != null) {
                contentCon.disconnect();
            }
        }
    }

    // checks the file signature (first 4 bytes)
    private boolean _checkValidSignature(byte[] bytes) {
        boolean bRet = false;

        // copyOfRange pads with zero bytes when the array is shorter than four, so short input is
        // compared rather than throwing; the hex string is uppercased to match the constants.
        byte[] slice = Arrays.copyOfRange(bytes, 0, 4);

        String hex = Hex.encodeHexString(slice).toUpperCase();

        if (
                hex.equals("89504E47") // PNG
                        || hex.equals("47494638") // GIF
                        || hex.equals("25504446") // PDF
                        || hex.equals("FFD8FFDB") // JPG
                        || hex.equals("FFD8FFE0") // JPG
                        || hex.equals("FFD8FFE1") // JPG
                        || hex.equals("504B0304") // Microsoft Office Open XML Formats
                        || hex.equals("53514C69") // SQLite
        ) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Keeps only ASCII letters, digits, dots and hyphens. CR, LF and tab are removed outright and
     * every other character becomes an underscore; for example, my file(1).bmpr becomes
     * my_file_1_.bmpr. A null input gives an empty string.
     */
    private String sanitizeFilename(String input) {
        if (input == null) {
            return "";
        }
        // first remove CR/LF/tab to prevent HTTP header injection
        String sanitized = input.replaceAll("[\\r\\n\\t]", "");
        return sanitized.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    /**
     * Buffers the whole input in memory, then writes it as one block with the given content type
     * and, when a filename is given, an attachment Content-Disposition header. Closing the input
     * stream is left to the caller. Errors while reading or writing are logged and answered with
     * 404.
     */
    private void pipe(
            HttpServletResponse response,
            String contentType,
            String filename,
            InputStream in) throws Exception {

        try {
            response.setContentType(contentType);

            if (filename != null && !filename.isEmpty()) {
                // sanitize filename to prevent HTTP header injection via \r\n in Content-Disposition
                String sanitizedFilename = sanitizeFilename(filename);
                response.setHeader("Content-Disposition", "attachment;" + "filename=\"" + sanitizedFilename + "\"");
            }

            // get content
            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];

            // Read bytes from the input stream and store them in buffer
            int n;
            while ((n = in.read(buffer)) >= 0) {
                contentStream.write(buffer, 0, n);
            }

            byte[] contentBytes = contentStream.toByteArray();

            OutputStream outS = response.getOutputStream();

            outS.write(contentBytes, 0, contentBytes.length);
            outS.flush();
            outS.close();
        } catch (Exception e) {
            _logger.error("pipe ERROR: " + e.getMessage());
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Returns null when the attachment manager supplies no stream; a non-null stream is closed by
     * try-with-resources after it has been read.
     */
    private byte[] getBytesAttachmentContent(Attachment attachment, org.slf4j.Logger _logger) throws Exception {
        byte[] imgBytes = null;

        try (InputStream input = this._attachmentManager.getAttachmentData(attachment)) {
            if (input != null) {
                imgBytes = this.slurpByteData(input, _logger);
            }
        }
        return imgBytes;
    }

    /**
     * Copies the stream into the caller's buffer in 16384-byte chunks until end of stream; an
     * IOException is logged at debug level and rethrown unchanged.
     */
    private void slurpByteData(
            final InputStream     in,
            final ByteArrayOutputStream buffer,
            org.slf4j.Logger       _logger)
            throws IOException {
        try {
            {
                final byte[]      rawData = new byte[16384];
                int           nRead;

                while((nRead = in.read( rawData, 0, rawData.length )) != -1) {
                    buffer.write(rawData, 0, nRead);
                }

                // since this is a byte stream, flush() is a waste of time.
                buffer.flush();
            }
        } catch (IOException e) {
            _logger.debug("slurpByteData exception: "+e);
            throw e;
        }
    }

    /**
     * Convenience form that allocates the buffer, fills it through the three-argument overload and
     * returns its bytes; the stream is left open for the caller to close.
     */
    private byte[] slurpByteData(
            final InputStream in, org.slf4j.Logger _logger)
            throws IOException {

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        this.slurpByteData(in, buffer, _logger);

        return buffer.toByteArray();
    }
}
