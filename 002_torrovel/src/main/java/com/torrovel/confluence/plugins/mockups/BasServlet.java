/*
 * Serves a JSON API over project archives that are attached to Confluence pages. Each request
 * names an operation in the "action" parameter; service() runs it through a chain of access checks
 * and then a large switch dispatches it. Project data lives in archives kept by BasService. open
 * creates a session token bound to one archive, and later calls pass that token so openBar can
 * rebuild an archive object, apply a read or write, and broadcast each write on the archive's RTC
 * channel. create, download and the flush paths write archives into temporary SQLite files that
 * are stored as, or served from, Confluence attachments. afterPropertiesSet must run before any
 * request or destroy, because it creates the RTC manager those paths use.
 */
package com.torrovel.confluence.plugins.mockups;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.config.bootstrap.AtlassianBootstrapManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.fugue.Maybe;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.torrovel.bmpr.TorrovelArchive;
import com.torrovel.bmpr.TorrovelArchiveAO;
import com.torrovel.bmpr.TorrovelArchiveSqlite;
import com.torrovel.confluence.plugins.mockups.ao.BasPlatformInfo;
import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.confluence.plugins.mockups.ao.BasSession;
import com.torrovel.confluence.plugins.mockups.ao.BasTempObject;
import com.torrovel.confluence.plugins.mockups.mail.MailService;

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
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring builds the servlet through the constructor and then calls afterPropertiesSet, which is
 * the only place _rtcServiceManager is assigned. Request handling and destroy both dereference
 * that manager, so they depend on this order. No archive state is held in fields: every call
 * rebuilds what it needs from BasService using the session token.
 */
public class BasServlet extends HttpServlet implements InitializingBean {
    private static final boolean LOCAL_SQLITE = false;
    private static final long serialVersionUID = 1L;
    /**
     * Chunk size for the copy loops in fetch and pipe; each read moves at most 4096 bytes into the
     * in-memory buffer before the whole result is written out.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Central collaborator for sessions, platform info, page roles, attachments, Redis settings
     * and temporary objects; almost every action reads or writes through it.
     */
    private final BasService basService;
    private MailService mailService;
    final static private Logger _logger = LoggerFactory.getLogger(BasServlet.class);

        
    private AttachmentManager       _attachmentManager;
    private MockupsLicenseManager   _licenseManager;
    private BandanaManager          _bandanaManager;
    private PermissionManager       _permissionManager;
    /**
     * Not injected: it is created in afterPropertiesSet with the canonical base URL, and it stays
     * null until that method has run.
     */
    private RtcServiceManager       _rtcServiceManager;
    private ApplicationProperties   _appProps;    
    private AtlassianBootstrapManager   _atlassianBootstrapManager;    
    private BootstrapManager        _bootstrapManager;
    
    /**
     * Actions that may run without a session token. Both the token gate in service and the first
     * test in checkValidUser read this list, so adding an action here removes the session
     * requirement and also skips the role check. Several admin actions are listed here; their
     * protection comes only from actionsOnlyForAdmin.
     */
    String[] actionsThatDoesNotNeedSessionToken = new String[] {"create", "open", "health", "downloadTempFile", "deleteTorrovelLicense", "query", "notify", "getUsersInfoAndSettings", "migrate", 
    "setRtcConfig", "setRtcEnabledStatus", "setRtcEnabled", "getRtcConfig", "resetRtcConfig", "diagnosis", "license", "getRTCAuthToken"};
    /**
     * Actions that need the Confluence ADMINISTER permission, checked in service before the token
     * gate. "reset" is not in the no-token list, so it needs both admin rights and a valid
     * session.
     */
    String[] actionsOnlyForAdmin = new String[] {"setRtcConfig", "setRtcEnabledStatus", "setRtcEnabled", "resetRtcConfig", "deleteTorrovelLicense", "query", "diagnosis", "reset"};
    /**
     * Actions rejected unless the HTTP method is POST. Each of them also compares the "atl_token"
     * parameter with a generated XSRF token before changing anything.
     */
    String[] actionsPOST = new String[] { "setRtcConfig", "setRtcEnabledStatus", "setRtcEnabled", "resetRtcConfig", "deleteTorrovelLicense"};

    

    /**
     * Only stores the collaborators. The RTC manager needs the base URL and stored flags, so it is
     * built later in afterPropertiesSet.
     */
    public BasServlet(BasService basService, ApplicationProperties applicationProperties, 
            MockupsLicenseManager licenseManager, 
            AttachmentManager attachmentManager, 
            BandanaManager bandanaManager,
            PermissionManager permissionManager,
            AtlassianBootstrapManager atlassianBootstrapManager,
            BootstrapManager bootstrapManager,
            MailService mailService) {
        this.mailService = mailService;
        this.basService = basService;
        _appProps = applicationProperties;
        _licenseManager =   licenseManager;
        _attachmentManager =   attachmentManager;
        _bandanaManager =   bandanaManager;
        _permissionManager =   permissionManager;
        _atlassianBootstrapManager =   atlassianBootstrapManager;  
        _bootstrapManager =   bootstrapManager; 
    }

    public void afterPropertiesSet() {
        _logger.debug("BasServlet: afterPropertiesSet");
        // The manager reads its stored configuration through the Bandana manager and the canonical
        // base URL, so it cannot be created earlier, in the constructor.
        _rtcServiceManager = new RtcServiceManager(this.basService, _bandanaManager, _appProps.getBaseUrl(UrlMode.CANONICAL));
        
        // RTC runs only when two separately stored flags are both true: the enabled status (set by
        // setRtcEnabledStatus) and the enabled flag (set by setRtcEnabled).
        boolean enabledStatus = _rtcServiceManager.rtcGetEnabledStatus() && _rtcServiceManager.rtcGetEnabled();
        
        boolean isRtcDisabledInServerXmlFile = _rtcServiceManager.isRtcDisabledInServerXmlFile();

        // For example, with both flags true and server.xml not disabling RTC, the service starts.
        // With both flags true but server.xml disabling it, the service is stopped and the stored
        // enabled status is cleared below.
        if (enabledStatus && !isRtcDisabledInServerXmlFile) {
            _logger.debug("Torrovel Wireframes RTC service is starting");
            _rtcServiceManager.rtcStart();            
        } else {
            _logger.debug("Torrovel Wireframes RTC service is disabled");
            _rtcServiceManager.rtcStop();
            
            // Clearing the stored status keeps getRtcConfig from reporting RTC as enabled when
            // server.xml has turned it off. Only the status flag changes; the enabled flag is left
            // as it was.
            if (enabledStatus) {
                //disable the parameter if the server.xml disable the rtc server
                _rtcServiceManager.rtcSetEnabledStatus(false);
            }            
        }
    }
        
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
    }

    /**
     * Stops the RTC service on servlet shutdown. This relies on afterPropertiesSet having created
     * the manager.
     */
    @Override
    public void destroy() {        
        _rtcServiceManager.rtcStop();
    }
    
    
    /**
     * invia un messaggio ai client attraverso RTC  
     * @param token
     * @param torrovelArchive
     * @param message
     * @throws Exception
     */
    private void broadcastRTCMessage(String token, TorrovelArchive torrovelArchive, JSONObject message) throws Exception {        
        // The token must resolve to a session: the session's archive id is the broadcast channel,
        // and its user id, username and display name identify the sender. service's token gate
        // guarantees this for every action that calls here.
        BasSession session = this.basService.findSession(token);
        // Callers that pass no archive (broadcastMessage, delete) send an empty revision string.
        String archiveRevision = "";
        
        if (torrovelArchive != null) {
            // Most callers broadcast after their write, so the revision read here already includes
            // the change. setArchiveAttributes and setBranchAttributes broadcast before writing,
            // so they send the revision from before the change.
            archiveRevision = torrovelArchive.getArchiveAttributes().get("ArchiveRevision").toString();
        }

        String displayName = getDisplayName(session);
        
        _rtcServiceManager.rtcBroadcast(session.getArchiveId(), 
                archiveRevision, 
                session.getUserId(), 
                session.getUsername(),
                displayName,
                message
        );
    }
    
    /**
     * restituisce il display name di un utente
     * @param session
     * @return display name
     */
    private String getDisplayName(BasSession session) {
        // Starts from the username and replaces it with the "displayName" of the stored user info
        // JSON. The username survives only when parsing or the cast throws. If the JSON parses but
        // has no "displayName" key, the result is null.
        String displayName = session.getUsername();
                
        try {            
            JSONObject userInfo = (JSONObject) new JSONParser().parse(session.getUserInfo());
            displayName = (String)userInfo.get("displayName");
        } catch (Exception e) {
            _logger.info("Unable to get display name " + session.getUserInfo());
        }
        
        return displayName;
    }

    /**
     * restituisce l'avatar URL di un utente
     * @param session
     * @return avatarURL
     */
    private String getAvatarURL(BasSession session) {
        // Same lookup as getDisplayName for "avatarURL": the result is an empty string when the
        // user info cannot be parsed, and null when it parses but lacks the key.
        String avatarURL = "";
                
        try {            
            JSONObject userInfo = (JSONObject) new JSONParser().parse(session.getUserInfo());
            avatarURL = (String) userInfo.get("avatarURL");
        } catch (Exception e) {
            _logger.info("Unable to get avatar URL " + session.getUserInfo());
        }
        
        return avatarURL;
    }
    
    /**
     * crea un file temporaneo da usare in locale da TorrovelArchiveSqlite
     * @param prefix
     * @param suffix
     * @return the File
     * @throws Exception
     */
    private File createTempFile(String prefix, String suffix) throws Exception {       
        // The first attempt uses Confluence's configured multipart save directory. The second uses
        // <application home>/temp. Each file name is the prefix plus a random UUID, then digits
        // chosen by File.createTempFile, then the suffix. Callers own the returned file and delete
        // it themselves.
        File tempDirectory;
        String parsedConfiguredTempDirectory = "";
        
        try {
            // If the property is missing, replace is called on null and throws. That exception,
            // like a missing or unwritable directory, sends control to the fallback below.
            String configuredTempDirectory = (String)_bootstrapManager.getProperty("webwork.multipart.saveDir");
            // Placeholders are expanded textually. For example, "${localHome}/temp" with a local
            // home of /srv/conf becomes /srv/conf/temp.
            parsedConfiguredTempDirectory = configuredTempDirectory.replace("${localHome}", _bootstrapManager.getLocalHome().getPath());
            parsedConfiguredTempDirectory = parsedConfiguredTempDirectory.replace("${confluenceHome}", _bootstrapManager.getConfiguredApplicationHome());
            tempDirectory = new File(parsedConfiguredTempDirectory);
            return File.createTempFile(prefix + UUID.randomUUID(), suffix, tempDirectory);
        } catch (Exception e) {
            
            // Any failure in the fallback directory is not caught here. It propagates to the
            // caller and ends up in service's outer catch as a JSON error.
            tempDirectory = new File(_atlassianBootstrapManager.getConfiguredApplicationHome(), "temp");   
            _logger.debug("WARNING: Unable to write on temporary directory: " + parsedConfiguredTempDirectory);
            _logger.debug("WARNING: Try to use the default temporary directory: " + tempDirectory.getPath());
            
            return File.createTempFile(prefix + UUID.randomUUID(), suffix, tempDirectory);            
        }        
    }
    
    /**
     * controlla il permesso degli utenti a modificare una risorsa
     * @param userSession
     * @param action
     * @return
     */
    boolean checkValidUser(BasSession userSession, String action) {
        
        if (ArrayUtils.contains(actionsThatDoesNotNeedSessionToken, action)) {
            return true;
        }

        if (userSession == null) {
            return false;
        }
    
        int minRole = basService.getMinimumRoleForAction(action).getValue();
        
        // A session without a stored role passes every action. A non-numeric role makes parseInt
        // throw, which service reports as a JSON error.
        if (userSession.getRole() == null) return true;
        int user_permission = Integer.parseInt(userSession.getRole());        
    
        // For example, a minimum of 2 and a session role of "3" gives 2 <= 3, which is allowed. A
        // role of "1" is refused, and service answers 403 "Unauthorized session".
        return minRole <= user_permission;
    }
    
        

    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject retObj = null;

        // Rejected with a bare 405 and no JSON body, before the action is even read. This applies
        // to every action, including health.
        if (basService.isReadOnlyAccessModeEnabled()) {
            //send error read-only mode
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        String out;
        try {            
            // This value is replaced by "text/json" just before the JSON is written. The paths
            // that return binary data set their own type instead.
            response.setContentType("application/json; charset=utf-8");

            // A request without "action" fails on the equals call below. The outer catch then
            // turns it into a JSON error.
            String action = request.getParameter("action");         
            if (!action.equals("health")) {
                _logger.debug("action:" + action);
            }
            
            // Holds the Confluence user for the current request thread, or null for an anonymous
            // request.
            User userAuthenticated = AuthenticatedUserThreadLocal.get();
            Boolean isAdmin = false;
            
            // isAdmin stays false when there is no permission manager or no logged-in user.
            if (_permissionManager != null && userAuthenticated != null) {
                isAdmin = _permissionManager.hasPermission(userAuthenticated, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
            }            
            
            String token = request.getParameter("token");
            // The session is looked up before any check so that later gates and the action cases
            // can share it. It is null when the token is absent or unknown.
            BasSession basSession = basService.findSession(token);
            String method = request.getMethod();
            
            // Every action, including those in the no-token list, requires a logged-in Confluence
            // user.
            if (userAuthenticated == null) {
                retObj = new JSONObject();
                retObj.put("error", "User is not logged");
                
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else
            if (ArrayUtils.contains(this.actionsPOST, action) && !method.equals("POST")) {
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized method");                
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else
            if (ArrayUtils.contains(this.actionsOnlyForAdmin, action) && !isAdmin) {
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized admin user");                
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else
            if (!ArrayUtils.contains(this.actionsThatDoesNotNeedSessionToken, action) && (token == null || basSession == null)) {
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized session");
                
                out = retObj.toJSONString();

                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else
            if (!checkValidUser(basSession, action)) {
                retObj = new JSONObject();
                retObj.put("error", "Unauthorized session");
                                
                out = retObj.toJSONString();
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);                
            } else {                
                switch (action) {

                // Takes a client-built event JSON and adds the archive and page identifiers from
                // the session's platform info, plus the token and user name. It stores the event
                // with the current time and the source tag "confluence-server". Keys added here
                // overwrite client keys with the same names.
                case "logUserEvent": {
                    String platformArchiveID = "";
                    String platformSiteID    = "";
                    String platformArchiveName = "";
                    String userId = "";
                    
                    if (basSession != null) {
                        userId = basService.getUserInfoName(basSession);
                        BasPlatformInfo basPlatformInfo = basService.findPlatformInfo(basSession.getArchiveId());
                        if (basPlatformInfo != null) {
                            platformArchiveID = basPlatformInfo.getPlatformArchiveId();
                            platformSiteID = basPlatformInfo.getPlatformSiteId();
                            platformArchiveName = basPlatformInfo.getPlatformArchiveName();
                        }
                    }
                                        
                    JSONParser parser = new JSONParser();
                    // A missing or malformed "userEvent" parameter makes the parse fail, and the
                    // outer catch reports the error.
                    JSONObject userEvent = (JSONObject) parser.parse(request.getParameter("userEvent"));
                    
                    userEvent.put("platformArchiveID", platformArchiveID);
                    userEvent.put("platformSiteID",    platformSiteID);                    
                    userEvent.put("platformArchiveName", platformArchiveName);                                        
                    userEvent.put("token", token);
                    userEvent.put("userId", userId);
                    // userName carries the same value as userId; both come from getUserInfoName.
                    userEvent.put("userName", userId);
                    
                    basService.addUserEvent(userEvent.toJSONString(),
                            System.currentTimeMillis(), 
                            "confluence-server");

                    retObj = new JSONObject();
                    retObj.put("success", "true");
                    
                    out = retObj.toJSONString();                    
                    break;
                }

                // Lists the watchers of the page recorded in the session's platform info (its
                // platform site id is used as the page id). It leaves out the caller by comparing
                // user names, and returns each remaining watcher as a JSON object built by
                // BasService.
                case "getProjectMembers": {
                    ArrayList<JSONObject> users = new ArrayList<JSONObject>();

                    String pageID = null;
                    String userId = "";
                    
                    if (basSession != null) {
                        userId = basService.getUserInfoName(basSession);
                        BasPlatformInfo basPlatformInfo = basService.findPlatformInfo(basSession.getArchiveId());
                        if (basPlatformInfo != null) {
                            pageID = basPlatformInfo.getPlatformSiteId();
                        }
                    }
                                        
                    Set<ConfluenceUser> watchers = basService.getWatchers(pageID, null);
                    
                    for (ConfluenceUser watcher : watchers) {                        
                        if (!userId.equals(watcher.getName())) {
                            users.add(basService.getUserJsonObject(watcher));
                        }
                    }

                    retObj = new JSONObject();
                    retObj.put("users", users);

                    out = retObj.toJSONString();
                    break;
                }

                // Staged self-test of the create-and-open pipeline. When testAction is "create",
                // testStep N runs the first N stages: temp file, SQLite connection, empty template
                // dump, attachment to the page, and open through BAS with its TOC. stepsRun counts
                // the stages completed, and "result" holds the last stage's output. Any other
                // testAction returns only the plugin version data with stepsRun 0.
                case "diagnosis": {
                    String testAction = request.getParameter("testAction");                                        
                    PluginVersionInfo pluginVersionInfo = new PluginVersionInfo();
                    long stepsRun = 0;
                    long testStep;
                    
                    try {
                        // A missing or non-numeric testStep falls back to 1, which runs only the
                        // temp-file stage.
                        testStep = Long.parseLong(request.getParameter("testStep"));
                    } catch (Exception e) {
                        //set the default starting from 1
                        testStep = 1;
                    }
                    
                    retObj = new JSONObject();
                    retObj.put("stepsRun", stepsRun);
                    retObj.put("result", pluginVersionInfo.version);
                    retObj.put("pluginProductName", pluginVersionInfo.productName);
                    retObj.put("pluginVersion", pluginVersionInfo.version);
                    retObj.put("pluginBuildDate", pluginVersionInfo.buildDate);
                    
                    // A missing testAction makes equals throw. Because retObj is already set, the
                    // outer catch adds "error" to it, and the version fields are still returned. A
                    // failure in a later stage works the same way, so stepsRun shows how far the
                    // test got.
                    if (testAction.equals("create")) {                        
                        _logger.debug("diagnosis: creating temporary file");
                        // Loads the SQLite JDBC driver so that DriverManager can resolve the
                        // jdbc:sqlite: URL below.
                        Class.forName("org.sqlite.JDBC");
                        File tempBarFile = createTempFile("torrovel_project_", ".bmpr");                        
                        String dbFilename = tempBarFile.toString();

                        _logger.debug("diagnosis: temporary file created " + dbFilename);
                        stepsRun ++;
                        retObj.put("dbFilename", dbFilename);
                        retObj.replace("result", dbFilename);
                        retObj.replace("stepsRun", stepsRun);
                        // For example, testStep=3 stops after the template dump: stepsRun is 3,
                        // "result" is the dump, and the file stays empty because the dump is only
                        // written in stage 4.
                        if (testStep > 1) {                            
                            _logger.debug("diagnosis: creating SQLite connection ");

                            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename)) {
                            TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);
                            stepsRun ++;
                            retObj.replace("stepsRun", stepsRun);
                            retObj.replace("result", "SQLite connection created");

                            if (testStep > 2) {                                
                                _logger.debug("diagnosis: getting empty dump");
                                JSONObject dump = TorrovelArchive.getEmptyTemplateDump();
                                _logger.debug("diagnosis: creating temporary TorrovelArchiveSqlite from dump");
                                stepsRun ++;
                                retObj.put("dump", dump);
                                retObj.replace("stepsRun", stepsRun);
                                retObj.replace("result", dump);

                                if (testStep > 3) {
                                    String platformSiteId = request.getParameter("platformSiteID");
                                    // The attachment is named "TorrovelWireframes_" plus the page
                                    // id, with ".bmpr" added when it is attached.
                                    String platformArchiveName = "TorrovelWireframes_" + platformSiteId;
                                    String platformInfo = request.getParameter("platformInfo");                                                                        
                                    _logger.debug("diagnosis: adding attachment to content " + platformArchiveName);
                                    // The template is written into the file just before attaching,
                                    // so the attachment holds an empty project, not a zero-length
                                    // file.
                                    tmpBMPR.createFromDump(dump);                                    
                                    String platformArchiveId = basService.addAttachment(platformSiteId, null, tempBarFile, platformArchiveName + ".bmpr", "");                                                                                                                                                                                                
                                    _logger.debug("diagnosis: attachment added");
                                    retObj.put("platformArchiveID", platformArchiveId);
                                    retObj.put("platformArchiveName", platformArchiveName);
                                    stepsRun ++;
                                    retObj.replace("stepsRun", stepsRun);
                                    retObj.replace("result", platformArchiveId);
                                                                        
                                    if (testStep > 4) {                                        
                                        _logger.debug("diagnosis: open");

                                        BasPlatformInfo basPlatformInfo;
                                        try {
                                            // A lookup failure counts the same as "not loaded yet"
                                            // and leads to a fresh load from the platform.
                                            basPlatformInfo = basService.findPlatformInfo(platformArchiveId, platformSiteId);
                                        } catch (Exception e) {
                                            basPlatformInfo = null;
                                        }
                                        String basArchiveID;
                                        if (basPlatformInfo == null) {
                                            _logger.debug("diagnosis: loading from platform");
                                            if(platformInfo == null) {
                                                platformInfo = "{}";
                                            }                                            
                                            // The page id is passed both as the content id and as
                                            // the site id, matching how open calls the same
                                            // method.
                                            basArchiveID = basService.loadBmprFromPlatform(platformSiteId, platformArchiveId, platformSiteId, platformArchiveName, platformInfo);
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
                                            // Reads the TOC of the default branch (null branch id)
                                            // from the BAS copy, confirming that the attachment
                                            // round-trips.
                                            dump = torrovelArchive.getToc(null);

                                            retObj.put("dumpFromOpen", dump);
                                            stepsRun ++;
                                            retObj.replace("stepsRun", stepsRun);
                                            retObj.replace("result", dump);
                                        }
                                        
                                        _logger.debug("diagnosis: complete");
                                    }
                                }
                            } 
                            }
                        }

                    }
                    out = retObj.toJSONString();

                    break;
                }

                // Reports licensing for the user named by the "userID" parameter, not for the
                // logged-in user. The status is "active" when no license manager is present, or
                // when that user may add or edit, maintenance has not expired and the licensed
                // user count is not exceeded. Otherwise it is "cannot edit", with the manager's
                // message.
                case "license": {
                    retObj = new JSONObject();
                    
                    String userID = request.getParameter("userID");
                    UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
                    User user = userAccessor.getUserByName(userID);
                    
                    boolean status = _licenseManager == null || (_licenseManager.canAddOrEdit(user) && 
                            !_licenseManager.isMaintenanceExpired() && !_licenseManager.isViolatingLicensedUsersNumber());
                
                    if (status) {
                        retObj.put("status", "active");
                    } else {                        
                        String licenseMessage = _licenseManager.getLicenceMessage(user);
                        
                        retObj.put("status", "cannot edit");
                        retObj.put("licenseMessage", licenseMessage);
                    }

                    out = retObj.toJSONString();                    
                    break;
                }     
                
                // Relays an arbitrary client JSON message to the caller's archive channel, wrapped
                // with operation "broadcastMessage" and an empty revision, and echoes the same
                // wrapper back as the response.
                case "broadcastMessage": {
                    JSONParser parser = new JSONParser();                    
                    String message = request.getParameter("message");                    
                    JSONObject objToBroadcast = (JSONObject) parser.parse(message);
                    
                    retObj = new JSONObject();
                    retObj.put("operation", "broadcastMessage");
                    retObj.put("message", objToBroadcast);
                    
                    broadcastRTCMessage(token, null, retObj);
                                     
                    out = retObj.toJSONString();
                    break;
                }

                case "migrate": {
                     String pageID = request.getParameter("contentID");
                     // The base URL is rebuilt from the request's scheme, host, port and context
                     // path, so migration sees the address the client used.
                     URL serverURL = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath());
                     
                     retObj = this.basService.migrate(serverURL, pageID, null);
                     out = retObj.toJSONString();
                     break;
                }

                // Admin-only, POST-only and XSRF-checked. The RTC service is always stopped first,
                // and the new settings are applied and the service restarted only when the enabled
                // flag is set. A request while RTC is disabled therefore leaves the service
                // stopped. port and rpPort are parsed before the token check, so a missing or
                // non-numeric value ends in a JSON error.
                case "setRtcConfig": {
                    String protocol = request.getParameter("protocol");
                    String hostname = request.getParameter("hostname");
                    String path     = request.getParameter("path");
                    int port = Integer.parseInt(request.getParameter("port"));
                    int rpPort =  Integer.parseInt(request.getParameter("rpPort"));
                    String redisEnabled = request.getParameter("redisEnabled");
                    String redisPort = request.getParameter("redisPort");
                    String redisSingleServer = request.getParameter("redisSingleServer");

                    retObj = new JSONObject();
                        
                    String atl_token = request.getParameter("atl_token");                    
                    XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                    String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : ""; 
                    // SimpleXsrfTokenGenerator derives the expected token from the request, so the
                    // check passes only when the caller sends back the atl_token that Confluence
                    // issued for the same session.
                    if (xsrfToken.equals(atl_token)) {
                        _rtcServiceManager.rtcStop();
                        
                        if (_rtcServiceManager.rtcGetEnabled()) {
                            _rtcServiceManager.rtcSetConfig(protocol, hostname, path, port, rpPort);
                            
                            // Each Redis setting is changed only when its parameter is present and
                            // non-empty. Omitted values keep their stored settings.
                            if (redisSingleServer != null && !redisSingleServer.isEmpty()) {
                                basService.setRedisHost(redisSingleServer);
                            }
    
                            if (redisPort != null && !redisPort.isEmpty()) {
                                basService.setRedisPort(redisPort);
                            }
    
                            if (redisEnabled != null && !redisEnabled.isEmpty()) {
                                basService.setRedisEnabled(Boolean.parseBoolean(redisEnabled));
                            }
    
                            // The response reports success only if the restart succeeds. The new
                            // configuration stays stored either way.
                            if (_rtcServiceManager.rtcStart()) {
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

                // Stores the enabled-status flag. Setting it to false also stops RTC at once.
                // Setting it to true does not start anything; the service runs again only after
                // setRtcConfig or a restart that runs afterPropertiesSet, and only if the enabled
                // flag is also true.
                case "setRtcEnabledStatus": {
                    boolean status = Boolean.parseBoolean(request.getParameter("status"));

                    retObj = new JSONObject();

                    String atl_token = request.getParameter("atl_token");                    
                    XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                    String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : ""; 
                    if (xsrfToken.equals(atl_token)) {

                        _rtcServiceManager.rtcSetEnabledStatus(status);                                                    

                        if (!status) {
                            _rtcServiceManager.rtcStop();
                        } 
                        retObj.put("success", "ok");
                    } else {
                        retObj.put("error", "request not valid");
                    }

                    out = retObj.toJSONString();
                    break;
                }
                    
                // Same handling as setRtcEnabledStatus, but for the second flag. Both flags must
                // be true for RTC to start.
                case "setRtcEnabled": {
                    boolean status = Boolean.parseBoolean(request.getParameter("status"));

                    retObj = new JSONObject();

                    String atl_token = request.getParameter("atl_token");                    
                    XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                    String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : ""; 
                    if (xsrfToken.equals(atl_token)) {

                        _rtcServiceManager.rtcSetEnabled(status);                                                    

                        if (!status) {
                            _rtcServiceManager.rtcStop();
                        } 
                        retObj.put("success", "ok");
                    } else {
                        retObj.put("error", "request not valid");
                    }

                    out = retObj.toJSONString();
                    break;
                }
                    
                    
                // Needs neither admin rights nor a session token, since clients read it to decide
                // whether to connect. The socket URL is returned only when both flags are on and
                // protocol and hostname are set. enabledStatus, maxPostSize and rtcPath are always
                // included.
                case "getRtcConfig": {
                    boolean enabledStatus = _rtcServiceManager.rtcGetEnabledStatus() && _rtcServiceManager.rtcGetEnabled();

                    retObj = new JSONObject();
                    
                    if (enabledStatus) {
                        String protocol = _rtcServiceManager.rtcGetProtocol();
                        String hostname = _rtcServiceManager.rtcGetHostname();
                        int port = _rtcServiceManager.rtcGetRpPort();
    
                        if (protocol == null || protocol.isEmpty() || hostname == null || hostname.isEmpty()) {
                            retObj.put("error", "Malformed configuration " + 
                                    "protocol: " + protocol +
                                    " hostname: " + hostname +
                                    " port: " + port);
                            
                        } else {
                            retObj.put("socketURL", new URL(protocol, hostname, port, "").toString().replaceFirst("^http", "ws"));
                        }                    
                    }                    
                    
                    retObj.put("enabledStatus", enabledStatus);                    
                    retObj.put("maxPostSize", _rtcServiceManager.getMaxPostSize());                                        
                    retObj.put("rtcPath", _rtcServiceManager.rtcGetPath());
                    
                    out = retObj.toJSONString();
                    break;
                }

                // Admin-only, POST-only and XSRF-checked. Deletes the stored RTC configuration and
                // resets Redis to its defaults, then returns whatever the manager and BasService
                // report afterwards. The RTC service is not stopped or restarted here.
                case "resetRtcConfig": {
                    retObj = new JSONObject();

                    String atl_token = request.getParameter("atl_token");                    
                    XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                    String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : ""; 
                    if (xsrfToken.equals(atl_token)) {
                        
                        _rtcServiceManager.rtcDeleteRtcConfig();
                        basService.setRedisSettingsToDefault();
                        
                        // The protocol is returned already converted, "http" to "ws" or "https" to
                        // "wss", unlike setRtcConfig, which takes the http form.
                        String protocol = _rtcServiceManager.rtcGetProtocol().replaceFirst("^http", "ws");
                        String hostname = _rtcServiceManager.rtcGetHostname();
                        String path = _rtcServiceManager.rtcGetPath();
                        int port = _rtcServiceManager.rtcGetPort();
                        int rtcRpPort = _rtcServiceManager.rtcGetRpPort();

                        retObj.put("protocol", protocol);
                        retObj.put("hostname", hostname);
                        retObj.put("path", path);
                        retObj.put("port", Integer.toString(port));
                        retObj.put("rtcRpPort", Integer.toString(rtcRpPort));
                        retObj.put("redisPort", basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisPort"));
                        retObj.put("redisSingleServer", basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisSingleServer"));
                        // The stored value is compared case-insensitively with "true", so "TRUE"
                        // gives true. If the setting is missing, the cast value is null and the
                        // call throws, which ends in a JSON error.
                        retObj.put("redisEnabled", ((String) basService.getRedisSetting("TORROVEL_REDIS_SETTING").get("redisEnabled")).toLowerCase().equals("true"));
                    } else {
                        retObj.put("error", "request not valid");
                    }

                    out = retObj.toJSONString();
                    break;
                }

                // Liveness probe that needs no session. It returns the server time in milliseconds
                // and echoes any token sent, without checking it.
                case "health": {
                    retObj = new JSONObject();

                    long now = System.currentTimeMillis();

                    retObj.put("status", "ok");
                    retObj.put("now", now);
                    
                    if (token != null) {
                        retObj.put("token", token);
                    }
                    
                    out = retObj.toJSONString();
                    break;
                }

                // Returns constant values; nothing is looked up or generated for the caller.
                case "getRTCAuthToken": {
                    retObj = new JSONObject();
                    
                    retObj.put("token", "ok");
                    retObj.put("expirationInSec", 100000);
                    retObj.put("heartbeatDurationInSec", 10);
                    out = retObj.toJSONString();
                    break;                
                }

                // Creates a new empty project attachment on a page or on its draft. The caller
                // needs at least the editor role on the content, checked on the draft when
                // platformInfo.draftStatus is true. An existing platform info record for the given
                // archive and page id yields ER_DUP_ENTRY. Otherwise an SQLite file is built from
                // the template dump and attached, and the new attachment id is returned as
                // platformArchiveID.
                case "create": {
                    String platformArchiveId = request.getParameter("platformArchiveID");
                    String platformSiteId = request.getParameter("platformSiteID");
                    String platformArchiveName = request.getParameter("platformArchiveName");
                    String platformInfoString = request.getParameter("platformInfo");
                    
                    JSONParser parser = new JSONParser();
                    JSONObject platformInfo = (JSONObject) parser.parse(platformInfoString);
                    // platformInfo must contain a boolean "draftStatus". If it is missing,
                    // unboxing null throws and the outer catch reports the error.
                    boolean draftStatus = (boolean) platformInfo.get("draftStatus");
                    String contentID = platformSiteId;
                    
                    retObj = new JSONObject();

                    _logger.debug("create: got parameters, draftStatus " + draftStatus);
                    
                    int permissionRequested = BasService.Role.ROLE_EDITOR.getValue();
                    int permissionOnPage = basService.getRole(contentID, draftStatus).getValue();

                    // The duplicate check runs only when the client supplies platformArchiveID;
                    // without it, creation goes ahead directly.
                    if (permissionOnPage >= permissionRequested) {
                        if (platformArchiveId != null) {
                            BasPlatformInfo basPlatformInfo = basService.findPlatformInfo(platformArchiveId, platformSiteId);
    
                            if (basPlatformInfo != null) {
                                retObj.put("error", "ER_DUP_ENTRY");
                            }
                        }
                        // The "error" key is the only link between the duplicate check and
                        // creation; any earlier error skips file creation.
                        if (retObj.get("error") == null) {
                            if (platformArchiveName == null) {
                                // For example, a page id of 123456 with no name given yields
                                // TorrovelProject_123456.bmpr.
                                platformArchiveName = "TorrovelProject_" + contentID;
                            }
                            
                            _logger.debug("create: creating temporary file");
                            Class.forName("org.sqlite.JDBC");
                            File tempBarFile = createTempFile("torrovel_project_", ".bmpr");                        
                            String dbFilename = tempBarFile.toString();                            

                            _logger.debug("create: temporary file created " + dbFilename);

                            _logger.debug("create: creating SQlite connection ");
                            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename)) {
                            TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);
                            
                            _logger.debug("create: getting empty dump");
                            JSONObject dump = TorrovelArchive.getEmptyTemplateDump();
                            _logger.debug("create: creating temporary TorrovelArchiveSqlite from dump");
                            tmpBMPR.createFromDump(dump);
                            // An empty client-supplied name is detected only after the file has
                            // been built. The file is still deleted below, and no attachment is
                            // added.
                            if (platformArchiveName.isEmpty()) {
                                retObj.put("error", "Unexpected empty platform archive name");
                            } else {
                                // addAttachment takes the page id as its first argument and the
                                // draft id as its second. The unused slot is null, and
                                // saveToPlatform follows the same rule.
                                if (draftStatus) {
                                    _logger.debug("create: adding attachment to draft");
                                    platformArchiveId = basService.addAttachment(null, contentID, tempBarFile, platformArchiveName + ".bmpr", "");
                                } else {
                                    _logger.debug("create: adding attachment to content");
                                    platformArchiveId = basService.addAttachment(contentID, null, tempBarFile, platformArchiveName + ".bmpr", "");
                                }                                        
                                _logger.debug("create: attachment added");
                                retObj.put("platformArchiveID", platformArchiveId);
                                retObj.put("platformArchiveName", platformArchiveName);
                            }
                            }
                            // Runs after the try-with-resources block has closed the SQLite
                            // connection, so the file is no longer open when it is deleted.
                            tempBarFile.delete();
                        }                        
                    } else {
                        retObj.put("error", "Insufficient permissions");
                    }
                    _logger.debug("create: completed");
                    out = retObj.toJSONString();
                    break;
                }

                // Loads an archive for editing and opens a session on it. Any exception is caught
                // here rather than by the outer catch, and the response then carries the exception
                // text, its stack trace and the "trace" breadcrumb. The breadcrumb shows how far
                // the request got: for example, "Start, Got basic parameters …, User info parsed"
                // means the failure came before the permission check.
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
                        boolean draftStatus;
                        
                        // draftStatus defaults to false when platformInfo is missing, unparseable
                        // or lacks the key, so a bad value opens the page content, not the draft.
                        try {
                            JSONObject platformInfoObj = (JSONObject) new JSONParser().parse(platformInfo);
                            if (platformInfoObj != null && platformInfoObj.get("draftStatus") != null) {
                                draftStatus = (boolean) platformInfoObj.get("draftStatus");
                            } else {
                                draftStatus = false;
                            }
                        } catch (Exception e) {
                            draftStatus = false;
                        }
                        
                        
                        // Both a missing parameter and the literal string "null" fall back to a
                        // user named "unknown". The name is then replaced by the logged-in user
                        // below.
                        if (userInfo == null || userInfo.equals("null")) {                            
                            userInfo = "{\"name\": \"unknown\"}";
                        }
                        
                        trace = trace + ", Got basic parameters " + platformArchiveID + " " + platformSiteId;                            
                                                                        
                        JSONParser parser = new JSONParser();
                        JSONObject userInfoObj;
                        try {
                            userInfoObj = (JSONObject) parser.parse(userInfo);
                            trace = trace + ", User info parsed";
                        } catch (Exception e) {
                            _logger.error("TORROVEL WIREFRAMES: unexpected exception while parsing userInfo, using the default one " + userInfo);
                            trace = trace + ", User info parsed with error";
                            userInfo = "{\"name\": \"unknown\"}";
                            userInfoObj = (JSONObject) parser.parse(userInfo);
                        }                                                                            
                        
                        _logger.debug("open: got parameters");
                        retObj = new JSONObject();
    
                        // The caller asks for a role level in "permissions". It is allowed only if
                        // the user's role on the page is at least that high, and it becomes the
                        // session's stored role, which checkValidUser compares with later. A
                        // missing or non-numeric value throws and is reported through this case's
                        // catch.
                        int permissionRequested = Integer.parseInt(permissions);
                        int permissionOnPage = basService.getRole(contentID, platformArchiveID, draftStatus).getValue();
    
                        if (permissionOnPage >= permissionRequested) {                        
                                                            
                            BasPlatformInfo basPlatformInfo;
                            try {                                
                                basPlatformInfo = basService.findPlatformInfo(platformArchiveID, platformSiteId);                                
                            } catch (Exception e) {
                                basPlatformInfo = null;
                            }
                            trace = trace + ", findPlatformInfo";                      
                            
                            String basArchiveID;
                            // The first open of an archive copies the attachment into BAS storage.
                            // Later opens reuse that copy and refresh its record through
                            // touchPlatformInfo, so all sessions on one archive share its data.
                            if (basPlatformInfo == null) {                                
                                _logger.debug("open: loading from platform");                                
                                basArchiveID = basService.loadBmprFromPlatform(contentID, platformArchiveID, platformSiteId, platformArchiveName, platformInfo);
                            } else {                                
                                _logger.debug("open: already loaded");
                                basService.touchPlatformInfo(basPlatformInfo);                                                            
                                basArchiveID = basPlatformInfo.getBasArchiveId();
                            }

                            if (basArchiveID == null) {
                                retObj.put("error", "BAS db not consistent, basArchiveID is null");
                            } else {                                                                
                                _logger.debug("open: loading from javaBAS");
                                TorrovelArchiveAO torrovelArchive = new TorrovelArchiveAO(this.basService, basArchiveID);
                                
                                _logger.debug("open: getting dump");
                                JSONObject dump = torrovelArchive.getToc(branchID);
                                trace = trace + ", getToc";
                                
                                String username = (String)userInfoObj.get("name");
                                // the session is the logged-in user's, whatever name userInfo claims
                                if (username == null || !username.replace("confluenceServerUserId-", "").equals(userAuthenticated.getName())) {
                                    username = userAuthenticated.getName();
                                    userInfoObj.put("name", username);
                                    userInfo = userInfoObj.toJSONString();
                                }
                                // Each open creates a new session and token, even for a user who
                                // already has one on the same archive.
                                BasSession newBasSession = basService.addSession(username, userInfo, basArchiveID, permissions);                               
                                
                                _logger.debug("open: create session " + username);
                                trace = trace + ", addSession";    
                                
                                if (basPlatformInfo == null) {
                                    // Records the archive revision only after a fresh load. A
                                    // later flush compares the stored revision with the current
                                    // one to decide whether to upload.
                                    this._updatePlatformInfoArchiveRevision(platformArchiveID, platformSiteId, torrovelArchive);
                                }
                                long timestamp = System.currentTimeMillis();
                                                               
                                retObj.put("token", newBasSession.getToken());
                                retObj.put("userID", newBasSession.getUserId());
                                // The channel is the BAS archive id, the same id
                                // broadcastRTCMessage takes from the session, so this client
                                // receives every write broadcast on this archive.
                                retObj.put("rtcChannel", basArchiveID);
                                retObj.put("rtcThirdPartyCookieDanceDisabled", true);
                                retObj.put("timestamp", timestamp);

                                // socketURL is sent only when an RTC hostname is configured, and
                                // is built from protocol, hostname and rpPort exactly as in
                                // getRtcConfig. It is sent whether or not the enabled flags are
                                // set.
                                if (_rtcServiceManager.rtcGetHostname() != null && !_rtcServiceManager.rtcGetHostname().equals("")) {
                                    retObj.put("socketURL", new URL(_rtcServiceManager.rtcGetProtocol(), _rtcServiceManager.rtcGetHostname(), _rtcServiceManager.rtcGetRpPort(), "").toString().replaceFirst("^http", "ws"));
                                    
                                    _logger.debug("open: getting rtc info " + retObj.get("socketURL"));
                                }                                    
                                retObj.put("dump", dump);
                                retObj.put("resourcesPerRequest", 40);                                    
                                retObj.put("trace", trace);
                            }
                        } else {
                            retObj.put("error", "Insufficient permissions");
                        }
                    } catch (Exception e) {
                        //create the error
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        String sStackTrace = sw.toString();
                        // Some exceptions report the literal message "null"; in that case the
                        // exception's toString is used instead.
                        String errorMessage = e.getMessage() != null && !e.getMessage().equals("null") ? e.getMessage() : e.toString();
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
                    
                // Adds a resource to a branch of the session's archive and broadcasts the id,
                // branch and attributes after the write. Missing attributes are treated as an
                // empty object. The response is whatever the archive returns.
                case "createResource": {
                    String branchID = request.getParameter("branchID");
                    String resourceID = request.getParameter("resourceID");
                    String data = request.getParameter("data");
                    JSONParser parser = new JSONParser();
                    String strAttributes = request.getParameter("attributes");
                    JSONObject attributes = strAttributes == null ? new JSONObject() : (JSONObject) parser.parse(strAttributes);

                    // An empty resource id is reported as a likely size-limit rejection rather
                    // than passed to the archive.
                    if (resourceID == null || resourceID.isEmpty()) {
                        retObj = new JSONObject();
                        retObj.put("error", "Unable to create the resource. Possible error: the resource exceeded the max allowed size from the server. Please contact your administrator.");
                        out = retObj.toJSONString();
                        break;
                    }

                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.createResource(resourceID, branchID, attributes, data);                    
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "createResource");
                    message.put("resourceID", resourceID);
                    message.put("branchID", branchID);
                    message.put("attributes", attributes);
                                        
                    broadcastRTCMessage(token, torrovelArchive, message);
                    out = retObj.toJSONString();
                    break;
                }
                    
                // Accepts the call and returns an empty object; nothing is read or stored.
                case "importComment": {
                    retObj = new JSONObject();
                    out = retObj.toJSONString();
                    break;
                }
                    
                // Creates a comment, optionally under a parent comment, and broadcasts its ids.
                // The comment data itself is not included in the message.
                case "createComment": {
                    String commentID = request.getParameter("commentID");
                    String commentParentID = request.getParameter("commentParentID");
                    String branchID = request.getParameter("branchID");
                    String resourceID = request.getParameter("resourceID");
                    String data = request.getParameter("data");
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.createComment(commentID, resourceID, branchID, commentParentID, data);
                                        
                    JSONObject message = new JSONObject();
                    message.put("operation", "createComment");
                    message.put("commentID", commentID);
                    message.put("commentParentID", commentParentID);
                    message.put("resourceID", resourceID);
                    message.put("branchID", branchID);
                                        
                    broadcastRTCMessage(token, torrovelArchive, message);
                    out = retObj.toJSONString();

                    break;
                }
                    
                // Read-only: returns the archive's table of contents for one branch and sends no
                // broadcast.
                case "getTOC": {
                    String branchID = request.getParameter("branchID");
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.getToc(branchID);
                    
                    out = retObj.toJSONString();

                    break;
                }                    

                case "getResourcesData": {
                    String branchID = request.getParameter("branchID");                    
                    JSONParser parser = new JSONParser();
                    JSONArray resourceIDs = (JSONArray) parser.parse(request.getParameter("resourceIDs"));
                    // JSONArray is a List, so toArray fills a String[]. Any non-string id in the
                    // array throws ArrayStoreException, which the outer catch reports.
                    String[] idsArray = (String[]) resourceIDs.toArray(new String[0]);
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.getResourcesData(idsArray, branchID);
                    
                    out = retObj.toJSONString();

                    break;
                }    

                case "getCommentsData": {
                    JSONParser parser = new JSONParser();
                    // Same conversion as for resource ids; every element must be a JSON string.
                    JSONArray commentIDs = (JSONArray) parser.parse(request.getParameter("commentIDs"));                    
                    String[] idsArray = (String[]) commentIDs.toArray(new String[0]);
                                        
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.getCommentsData(idsArray);
                    
                    out = retObj.toJSONString();

                    break;
                }                                        
                    
                // Read-only lookup of one resource in one branch.
                case "getResourceData": {                    
                    String branchID = request.getParameter("branchID");
                    String resourceID = request.getParameter("resourceID");
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.getResourceData(resourceID, branchID);
                    
                    out = retObj.toJSONString();

                    break;
                }      

                // Replaces a resource's data and broadcasts only its id and branch, so other
                // clients must fetch the new data themselves.
                case "setResourceData": {
                    String resourceID = request.getParameter("resourceID");
                    String branchID = request.getParameter("branchID");
                    String resourceData = request.getParameter("data");
                                          
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.setResourceData(resourceID, branchID, resourceData);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "setResourceData");
                    message.put("resourceID", resourceID);
                    message.put("branchID", branchID);
                                        
                    broadcastRTCMessage(token, torrovelArchive, message);
                                        
                    out = retObj.toJSONString();

                    break;
                }                        

                // Unlike resource updates, this broadcast carries the new comment data and the
                // attributes returned by the archive, so clients can update without fetching
                // again.
                case "setCommentData": {
                    String commentID = request.getParameter("commentID");                    
                    String commentData = request.getParameter("data");
                                          
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.setCommentData(commentID, commentData);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "setCommentData");
                    message.put("commentID", commentID);
                    message.put("data", commentData);
                    message.put("attributes", retObj.get("attributes"));
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                    
                    out = retObj.toJSONString();

                    break;
                }
                

                // Each element of "attributes" must be a JSON object. Each is re-serialized to a
                // string and passed in the same order as the comment ids.
                case "updateCommentsAttributes": {
                    JSONParser parser = new JSONParser();
                    JSONArray commentIDs = (JSONArray) parser.parse(request.getParameter("commentIDs"));
                    JSONArray attributes = (JSONArray) parser.parse(request.getParameter("attributes"));

                    String[] idsArray = (String[]) commentIDs.toArray(new String[0]);

                    ArrayList<String> tmp = new ArrayList<String>();
                    for (Object attr : attributes) {
                        tmp.add(((JSONObject) attr).toJSONString());
                    }
                    String[] attrArray = tmp.toArray(new String[0]);
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.updateCommentsAttributes(idsArray, attrArray);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "updateCommentsAttributes");
                    // Broadcasts the attributes returned by the archive, not those the client
                    // sent.
                    message.put("attributes", retObj.get("attributes"));
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                                        
                    out = retObj.toJSONString();

                    break;
                }

                // Both createMyUser and updateMyUser broadcast the archive's resulting user record
                // under "updatedUserInfo".
                case "createMyUser": {
                    String updatedUserInfo = request.getParameter("updatedUserInfo");
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.createMyUser(updatedUserInfo);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "createMyUser");
                    message.put("updatedUserInfo", retObj);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                    out = retObj.toJSONString();

                    break;
                }                
                    
                case "updateMyUser": {
                    String updatedUserInfo = request.getParameter("updatedUserInfo");
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.updateMyUser(updatedUserInfo);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "updateMyUser");
                    message.put("updatedUserInfo", retObj);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                    out = retObj.toJSONString();

                    break;
                }
                    
                // Applies the parsed attributes to one resource and broadcasts them after the
                // write.
                case "setResourceAttributes": {
                    String resourceID = request.getParameter("resourceID");
                    String branchID = request.getParameter("branchID");                                        
                    JSONParser parser = new JSONParser();
                    JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));
                    
                    TorrovelArchive  torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.setResourceAttributes(resourceID, branchID, attributes);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "setResourceAttributes");
                    message.put("resourceID", resourceID);
                    message.put("branchID", branchID);
                    message.put("attributes", attributes);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                                        
                    out = retObj.toJSONString();

                    break;
                } 

                // Read-only attribute lookup; no broadcast.
                case "getResourceAttributes": {
                    String resourceID = request.getParameter("resourceID");
                    String branchID = request.getParameter("branchID");

                    TorrovelArchive  torrovelArchive = this.openBar(token);                    
                    retObj = torrovelArchive.getResourceAttributes(resourceID, branchID);
                    
                    out = retObj.toJSONString();
                    break;
                }
                
                case "deleteResources": {
                    String branchID = request.getParameter("branchID");
                    
                    JSONParser parser = new JSONParser();
                    // The original JSON array is broadcast unchanged, while the archive receives
                    // the converted String[].
                    JSONArray resourceIDs = (JSONArray) parser.parse(request.getParameter("resourceIDs"));
                    String[] idsArray = (String[]) resourceIDs.toArray(new String[0]);
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.deleteResources(idsArray, branchID);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "deleteResources");
                    message.put("resourceIDs", resourceIDs);
                    message.put("branchID", branchID);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                                        
                    out = retObj.toJSONString();
                    break;                                    
                }  

                case "deleteComments": {                    
                    JSONParser parser = new JSONParser();
                    // Deletes comments by id and broadcasts the id array after the delete.
                    JSONArray commentIDs = (JSONArray) parser.parse(request.getParameter("commentIDs"));
                    
                    String[] idsArray = (String[]) commentIDs.toArray(new String[0]);
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.deleteComments(idsArray);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "deleteComments");
                    message.put("commentIDs", commentIDs);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                    out = retObj.toJSONString();
                    break;                                    
                }    
                    
                // Creates a branch with the given attributes and broadcasts both after the write.
                case "createBranch": {
                    String branchID = request.getParameter("branchID");
                    
                    JSONParser parser = new JSONParser();
                    JSONObject attributes = (JSONObject)parser.parse(request.getParameter("attributes"));
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.createBranch(branchID, attributes);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "createBranch");
                    message.put("branchID", branchID);
                    message.put("attributes", attributes);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                                        
                    out = retObj.toJSONString();

                    break;
                }    

                case "deleteBranches": {
                    JSONParser parser = new JSONParser();
                    // Deletes whole branches; the message lists the ids that were requested.
                    JSONArray branchIDs = (JSONArray) parser.parse(request.getParameter("branchIDs"));
                    
                    String[] idsArray = (String[]) branchIDs.toArray(new String[0]);

                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.deleteBranches(idsArray);
                                        
                    JSONObject message = new JSONObject();
                    message.put("operation", "deleteBranches");
                    message.put("branchIDs", branchIDs);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);
                                        
                    out = retObj.toJSONString();

                    break;
                }
                    
                // Read-only thumbnail lookup by id.
                case "getThumbnail": {
                    String thumbnailID = request.getParameter("thumbnailID");
                    
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.getThumbnail(thumbnailID);
                    
                    out = retObj.toJSONString();

                    break;
                }
                    
                // setThumbnail and createThumbnail broadcast only the thumbnail id; the attributes
                // stay out of the message.
                case "setThumbnail": {
                    String thumbnailID = request.getParameter("thumbnailID");
                    
                    JSONParser parser = new JSONParser();
                    JSONObject attributes = (JSONObject)parser.parse(request.getParameter("attributes"));
                                        
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.setThumbnail(thumbnailID, attributes);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "setThumbnail");
                    message.put("thumbnailID", thumbnailID);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);

                    out = retObj.toJSONString();

                    break;
                }    

                case "createThumbnail": {
                    String thumbnailID = request.getParameter("thumbnailID");
                    
                    JSONParser parser = new JSONParser();
                    JSONObject attributes = (JSONObject)parser.parse(request.getParameter("attributes"));
                                        
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.createThumbnail(thumbnailID, attributes);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "createThumbnail");
                    message.put("thumbnailID", thumbnailID);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);

                    out = retObj.toJSONString();

                    break;
                } 

                // Deletes thumbnails and broadcasts the requested ids.
                case "deleteThumbnails": {
                    JSONParser parser = new JSONParser();                    
                    JSONArray thumbnailIDs = (JSONArray) parser.parse(request.getParameter("thumbnailIDs"));
                    
                    String[] idsArray = (String[]) thumbnailIDs.toArray(new String[0]);
                                        
                    TorrovelArchive torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.deleteThumbnails(idsArray);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "deleteThumbnails");
                    message.put("thumbnailIDs", thumbnailIDs);
                     
                    broadcastRTCMessage(token, torrovelArchive, message);

                    out = retObj.toJSONString();
                    break;
                }
                    
                // The broadcast is sent before setArchiveAttributes runs, so the revision it
                // carries is the one from before this change.
                case "setArchiveAttributes": {
                    JSONParser parser = new JSONParser();
                    JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));

                    TorrovelArchive  torrovelArchive = this.openBar(token);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "setArchiveAttributes");
                    message.put("attributes", attributes);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);

                    retObj = torrovelArchive.setArchiveAttributes(attributes);

                    out = retObj.toJSONString();
                    break;
                }    

                // As with archive attributes, the broadcast precedes the write and carries the
                // earlier revision.
                case "setBranchAttributes": {
                    String branchID = request.getParameter("branchID");
                    
                    JSONParser parser = new JSONParser();
                    JSONObject attributes = (JSONObject) parser.parse(request.getParameter("attributes"));
                                        
                    TorrovelArchive  torrovelArchive = this.openBar(token);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "setBranchAttributes");
                    message.put("attributes", attributes);
                    message.put("branchID", branchID);
                    
                    broadcastRTCMessage(token, torrovelArchive, message);

                    retObj = torrovelArchive.setBranchAttributes(branchID, attributes);

                    out = retObj.toJSONString();

                    break;                
                }

                // Returns only the revision number, which clients can compare with revisions
                // received in broadcasts.
                case "getArchiveRevision": {
                    TorrovelArchive  torrovelArchive = this.openBar(token);

                    retObj = new JSONObject();
                    retObj.put("archiveRevision",  torrovelArchive.getArchiveRevision());

                    out = retObj.toJSONString();

                    break;
                }

                // Users recorded inside the archive itself, as opposed to getUsersList, which
                // lists current sessions.
                case "getArchiveUsersList": {
                    TorrovelArchive  torrovelArchive = this.openBar(token);

                    retObj = torrovelArchive.getArchiveUsersList();

                    out = retObj.toJSONString();

                    break;
                }
                
                // Builds the list of users active on the caller's archive. An id reported active
                // but without a session for this archive is skipped. The role field is always the
                // string "4".
                case "getUsersList": {
                    String archiveId = basSession.getArchiveId();

                    String[] userIds = basService.getActiveUsers(archiveId);
                    
                    JSONArray users = new JSONArray();
                    JSONObject user;
                    JSONObject userInfo;
                    
                    for (String userId : userIds) {
                        BasSession session = basService.getBasSessionForUser(archiveId, userId);
                        
                        if (session != null) {
                            userInfo = new JSONObject();
                            userInfo.put("name", session.getUsername());
                            userInfo.put("displayName", getDisplayName(session));
                            userInfo.put("avatarURL", getAvatarURL(session));
                        
                            user = new JSONObject();
                            user.put("userInfo", userInfo);
                            user.put("role", "4");
                            users.add(user);
                        }
                    }
                    
                    retObj = new JSONObject();
                    retObj.put("users", users);
                    
                    _logger.debug("getUsersList: " + retObj.toJSONString());
                    
                    out = retObj.toJSONString();
                    break;
                }

                // Ends a session. Without "noflush" the archive is first written back to its page
                // attachment through saveToPlatform. Then the session is deleted, so its token
                // fails the session gate on any later call.
                case "close": {
                    String noflush = request.getParameter("noflush");

                    retObj = new JSONObject();

                    if (basSession == null) {
                        retObj.put("error", "Unable to delete session " + token);
                    } else
                    if (noflush != null) {
                        _logger.debug("BAS close OK no flush");
                    } else {
                        retObj = saveToPlatform(basSession);
                    }                    
                    basService.deleteSession(token);

                    out = retObj.toJSONString();

                    break;
                }                

                // Writes the archive back to Confluence without ending the session. A non-empty
                // contentID moves the archive's platform record to that page first. draftStatus
                // chooses the draft or the page attachment; any value other than "true"
                // (case-insensitive) means the page.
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
                                draftStatus = Boolean.parseBoolean(draftStatusParam);
                            } catch (Exception e) {
                                draftStatus = false;
                            }
                        }
                        
                        retObj = saveToPlatform(basSession, null, contentID, draftStatus);
                    }

                    out = retObj.toJSONString();

                    break;
                }  

                // Keeps the session alive; the response does not say whether the token was found.
                case "refreshSession": {
                    basService.refreshSession(token);

                    retObj = new JSONObject();
                    retObj.put("success", "ok");
                
                    out = retObj.toJSONString();
                    break;
                }               
                    
                // Deletes an archive's attachment. The caller needs the editor role on the page
                // recorded in the archive's platform info, not on any page named in the request.
                // On success the platform info record is removed and the archive channel is told
                // with archiveDeletedFromPlatform.
                case "delete": {
                    String platformArchiveId = request.getParameter("platformArchiveID");
                    String platformSiteId = request.getParameter("platformSiteID");      
                    // A missing site id becomes an empty string for the lookup.
                    platformSiteId = platformSiteId != null ? platformSiteId : "";
                    
                    BasPlatformInfo basPlatformInfo = basService.findPlatformInfo(platformArchiveId, platformSiteId);

                    int deletePermissionRequired = BasService.Role.ROLE_EDITOR.getValue();
                    int deletePermissionOnPage = basService.getRole(basPlatformInfo.getPlatformSiteId(), false).getValue();

                    if (deletePermissionOnPage < deletePermissionRequired) {
                        retObj = new JSONObject();
                        retObj.put("error", "Unauthorized: insufficient permissions on target page");
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        out = retObj.toJSONString();
                        break;
                    }
                    
                    retObj = deleteFromPlatform(platformArchiveId, platformSiteId);
                                        
                    if (retObj.get("error") == null) {
                        if (basPlatformInfo != null) {
                            basService.deletePlatformInfo(basPlatformInfo.getBasArchiveId());
                                                        
                            JSONObject message = new JSONObject();
                            message.put("operation", "archiveDeletedFromPlatform");
                            message.put("platformArchiveID", platformArchiveId);
                                                                               
                            broadcastRTCMessage(token, null, message);
                        }
                    }
                    out = retObj.toJSONString();
                    break;
                }                
                
                // Moves a resource from one branch to another and broadcasts the old and new
                // branch ids.
                case "setResourceBranchID": {
                    String resourceID = request.getParameter("resourceID");
                    String oldBranchID = request.getParameter("oldBranchID");
                    String newBranchID = request.getParameter("newBranchID");
                    
                    TorrovelArchive  torrovelArchive = this.openBar(token);
                    retObj = torrovelArchive.setResourceBranchID(resourceID, oldBranchID, newBranchID);
                    
                    JSONObject message = new JSONObject();
                    message.put("operation", "setResourceBranchID");
                    message.put("resourceID", resourceID);
                    message.put("oldBranchID",oldBranchID);
                    message.put("newBranchID", newBranchID);
                                        
                    broadcastRTCMessage(token, torrovelArchive, message);
                                        
                    out = retObj.toJSONString();
                                        
                    break;
                }  

                // Streams an image back instead of JSON and returns before the shared writer code.
                // A URL rejected by UrlUtils.isSafeUrl gets a bare 401.
                case "fetch": {
                    String url = request.getParameter("url");
                                    
                    if(UrlUtils.isSafeUrl(url)) {                                               
                        fetch(request, response, url);
                        return;                                    
                    } else {                   
                        _logger.error("Fetch ERROR: url not safe");
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                }                

                // Returns the whole archive as a downloadable SQLite file. A full dump is written
                // into a temporary file, the file is streamed through pipe, and it is deleted
                // after the connection closes. The method returns early, so no JSON is written.
                case "download": {
                    String basArchiveID = request.getParameter("basArchiveID");
                    TorrovelArchive torrovelArchive;
                    
                    if (token != null) {
                        torrovelArchive = this.openBar(token);
                    } else {
                        torrovelArchive = this.openBarFromArchiveID(basArchiveID, new JSONObject());
                    }                   
                    
                    Class.forName("org.sqlite.JDBC");
                    
                    File toDownload = createTempFile("torrovel_project_", ".bmpr");                        
                    String dbFilename = toDownload.toString();                        

                    try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename)) {
                    TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);
                    JSONObject dump = torrovelArchive.dump("All");
                    tmpBMPR.createFromDump(dump);
                    
                    String projectName;
                    try {
                        JSONObject archiveAttributes = tmpBMPR.getArchiveAttributes();
                        // The download name comes from the "name" in the archive's attributes plus
                        // ".bmpr". If the attributes object is missing, the fallback is "New
                        // Project.bmpr". If only "name" is absent, string concatenation gives
                        // "null.bmpr".
                        projectName = ((JSONObject) archiveAttributes.get("attributes")).get("name") + ".bmpr";
                    } catch (Exception e) {
                        projectName = "New Project.bmpr";
                    }
                    
                    // The input stream is closed before the SQLite connection, and the file is
                    // deleted only after both are closed.
                    try (InputStream inputStream = new FileInputStream(toDownload)) {
                    pipe(response, "application/octet-stream", projectName, inputStream);
                    }
                    }
                    toDownload.delete();

                    return;
                }

                // Stores client-supplied base64 data with its name and MIME type under the session
                // token and returns the key that downloadTempFile accepts.
                case "uploadTempFile": {
                    String filename = request.getParameter("filename");
                    String mimetype = request.getParameter("mimetype");
                    String data = request.getParameter("data");

                    BasTempObject tempObject = basService.addTempObject(token, filename, mimetype, data);
                    
                    retObj = new JSONObject();
                    retObj.put("key", tempObject.getKey());

                    out = retObj.toJSONString();
                    break;                    
                }

                // Needs no session token, only a logged-in user and the key. The object is
                // obtained through deleteTempObject and its base64 data decoded. Bad base64 or an
                // unknown key throws, and the outer catch answers with JSON instead of a file.
                case "downloadTempFile": {
                    String key = request.getParameter("key");

                    BasTempObject tempObject = basService.deleteTempObject(key);

                    String filename = tempObject.getFilename();
                    String base64Data = tempObject.getBase64Data();
                    byte[] decoded = Base64.getDecoder().decode(base64Data);

                    final ByteArrayInputStream inputStream = new ByteArrayInputStream(decoded);
                    this.pipe(response, "application/octet-stream", filename, inputStream);

                    return;
                }
                    
                // Admin-only, POST-only and XSRF-checked. Removes the stored key information, then
                // returns the key and company name the manager reports afterwards.
                case "deleteTorrovelLicense": {
                    retObj = new JSONObject();
                    
                    String atl_token = request.getParameter("atl_token");                    
                    XsrfTokenGenerator xsrfTokenGenerator = new SimpleXsrfTokenGenerator();
                    String xsrfToken = xsrfTokenGenerator != null ? xsrfTokenGenerator.generateToken(request) : "";
                    if (xsrfToken.equals(atl_token)) {
                            _licenseManager.deleteKeyInfo();
    
                            retObj.put("key", _licenseManager.getKey());
                            retObj.put("comapanyName",  _licenseManager.getTorrovelKeyCompanyName());
                    } else {
                        retObj.put("error", "request not valid");
                    }
                    
                    out = retObj.toJSONString();                    
                    break;    
                }

                // Asks the license manager to remove the marketplace license. A null result is
                // reported as an error and any other value is returned as the key.
                case "deleteAtlassianLicense": {
                    String license = _licenseManager.deleteMarketplaceLicense();
                    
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

                // Read-only counterpart: returns the marketplace license key, or "error" when the
                // manager returns null.
                case "getAtlassianLicense": {
                    String license =  _licenseManager.getMarketplaceLicense();
                    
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

                // Resets BAS storage through BasService and returns how many records remain in
                // each store, so the caller can see the result of the reset.
                case "reset": {
                    basService.reset();

                    retObj = new JSONObject();
                    retObj.put("success", "ok");
                    retObj.put("platformInfo", basService.allPlatformInfo().size());
                    retObj.put("sessions", basService.allSession().size());
                    retObj.put("barResources", basService.allBarResources().size());
                    retObj.put("barBranches", basService.allBarBranches().size());
                    retObj.put("barInfos", basService.allBarInfo().size());
                    retObj.put("barThumbnails", basService.allBarThumbnails().size());
                    retObj.put("barUsers", basService.allBarUsers().size());
                    retObj.put("barComments", basService.allBarComments().size());

                    out = retObj.toJSONString();
                    break;
                }

                // Admin diagnostic listing selected by "what". "session" lists every session token
                // with its archive id. "dump" returns the full dump of the archive for the given
                // token. "projectList" lists projects from platform info. Any other value returns
                // an empty object, and a missing "what" makes the switch throw.
                case "query": {
                    String what = request.getParameter("what");
                    retObj = new JSONObject();

                    switch (what) {
                    case "session":
                        JSONArray list = new JSONArray();
                        for (BasSession session:basService.allSession()) {
                            JSONObject obj = new JSONObject();
                            obj.put("token", session.getToken());
                            obj.put("archiveID", session.getArchiveId());
                            list.add(obj);
                        }
                        retObj.put("sessions", list);
                        break;

                    case "dump":
                        TorrovelArchive torrovelArchive = this.openBar(token);
                        retObj = torrovelArchive.dump("All");
                        break;

                    case "projectList":
                        // For an admin, "createdBy" must be present: the literal string "null"
                        // lists all projects, and any other value lists only projects with that
                        // creator. A missing parameter throws on the equals call.
                        String filterUserBy = request.getParameter("createdBy");

                        list = new JSONArray();
                        if (userAuthenticated == null) {
                            retObj.put("error", "User not logged");
                        } else {

                            String name = userAuthenticated.getName();

                            for (BasPlatformInfo platformInfo:basService.allPlatformInfo()) {
                                JSONObject info;
                                if (platformInfo.getPlatformInfo() != null) {
                                    // Each record's stored platformInfo JSON provides the
                                    // "createdBy" used for filtering and is returned parsed. A
                                    // record without one is treated as an empty object and matches
                                    // only the admin's "null" filter.
                                    info = (JSONObject) new JSONParser().parse(platformInfo.getPlatformInfo());
                                } else {
                                    info = new JSONObject();
                                }

                                String createdBy = (String) info.get("createdBy");
                                // For example, an admin with createdBy=u1 gets only projects whose
                                // createdBy is "u1". A non-admin always gets only their own
                                // projects, whatever filter they send.
                                if (
                                        (isAdmin && (filterUserBy.equals("null" ) || filterUserBy.equals(createdBy))) ||
                                        (!isAdmin && (createdBy != null && createdBy.equals(name)))
                                ) {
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

                    out = retObj.toJSONString();
                    break;
                }                

                // Unknown actions are logged and answered with an "error" JSON with status 200,
                // since no status is set here.
                default:
                    retObj = new JSONObject();

                    String msg = "Unexpected API: " + action;
                    _logger.error(msg);
                    retObj.put("error", msg);                    
                    out = retObj.toJSONString();
                    break;
                }
            }
        } catch (Exception e) {
            //create the error
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            // Any field already placed in retObj by the failing case is kept, and the message is
            // added under "error". The status stays as set before the exception, 200 unless a gate
            // had changed it.
            if (retObj == null) retObj = new JSONObject();
            String errorMessage = e.getMessage() != null && !e.getMessage().equals("null") ? e.getMessage() : e.toString();
            String msg = "TORROVEL WIREFRAMES Unexpected Exception: " + errorMessage;
            _logger.error(msg);
            _logger.error("TORROVEL WIREFRAMES Unexpected Exception: " + sStackTrace);

            retObj.put("error", msg);
            
            out = retObj.toJSONString();
        }
        
        // Shared exit for JSON responses. Caching is disabled and the content type set earlier is
        // replaced with "text/json" before the body is written.
        response.addHeader("Cache-Control", "no-cache, no-store");
        response.addHeader("Expires", "-1");
        response.setContentType("text/json");        
        response.getWriter().write(out);
        response.getWriter().flush();
    }    
    
    /**
     * Re-reads the platform info that loadBmprFromPlatform just created and stores the archive's
     * revision as the string "ArchiveRevision" inside its platformInfo JSON, keeping the other
     * keys. For example, revision 12 is stored as "12". Storing a string matters because
     * saveToPlatform reads the value back with a (String) cast.
     */
    private void _updatePlatformInfoArchiveRevision(String platformArchiveID, String platformSiteId, TorrovelArchiveAO torrovelArchive) throws Exception {
        JSONParser parser = new JSONParser();
        BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(platformArchiveID, platformSiteId);

        if (basPlatformInfo != null) {
            String platformInfo = basPlatformInfo.getPlatformInfo();
            // A null or empty stored platformInfo starts from an empty object, so the revision
            // becomes its only key.
            JSONObject archivePlatformInfo = platformInfo != null && !platformInfo.isEmpty()? (JSONObject) parser.parse(basPlatformInfo.getPlatformInfo()) : new JSONObject();

            if (archivePlatformInfo != null) {
                Long archiveRevision = torrovelArchive.getArchiveRevision();
                if (archiveRevision != null) {
                    archivePlatformInfo.put("ArchiveRevision",  archiveRevision.toString());
                    this.basService.updatePlatformInfo(basPlatformInfo, archivePlatformInfo.toJSONString());
                }
            }
        }
    }

    private TorrovelArchiveSqlite openBarSqlite(String token) throws Exception {                
        Class.forName("org.sqlite.JDBC");        
        BasSession basSession = this.basService.findSession(token);
        
        String dbFilename = basSession.getArchiveId();
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename);
        
        JSONParser parser = new JSONParser();
        JSONObject userInfo = (JSONObject) parser.parse(basSession.getUserInfo());        
        return new TorrovelArchiveSqlite(connection, userInfo);
    }
    
    /**
     * Builds a new archive object for each call from the session's archive id and parsed user
     * info. Nothing is cached in the servlet, so all archive state lives in BasService. The token
     * must match a session, or dereferencing the lookup result throws.
     */
    private TorrovelArchive openBarAO(String token) throws Exception {                                
        BasSession basSession = this.basService.findSession(token);
        
        JSONParser parser = new JSONParser();
        JSONObject userInfo = (JSONObject) parser.parse(basSession.getUserInfo());

        String basArchiveId = basSession.getArchiveId();
        
        return new TorrovelArchiveAO(this.basService, basArchiveId, userInfo);
    }

    /**
     * Every token-based action opens archives through this method, so it is the single place that
     * decides which archive implementation serves requests.
     */
    private TorrovelArchive openBar(String token) throws Exception {                         
        return this.openBarAO(token);
    }

    /**
     * Opens an archive by BAS id with caller-supplied user info instead of a session.
     */
    private TorrovelArchive openBarFromArchiveID(String basArchiveId, JSONObject userInfo) throws Exception {                                
        return new TorrovelArchiveAO(this.basService, basArchiveId, userInfo);
    }    
    
    /**
     * Finds the page and file name (stored archive name plus ".bmpr") from the platform info
     * record and deletes that attachment from the page content; draft content is not used here.
     * The returned object never carries an "error" key.
     */
    private JSONObject deleteFromPlatform(String platformArchiveId, String platformSiteId) throws Exception {
        BasPlatformInfo basPlatformInfo = this.basService.findPlatformInfo(platformArchiveId, platformSiteId);
        String contentID = basPlatformInfo.getPlatformSiteId();
        String filename = basPlatformInfo.getPlatformArchiveName() + ".bmpr";
        ContentEntityObject ceo = this.basService.getContentObject(contentID, null);        
        this.basService.deleteAttachment(ceo, filename);
        
        JSONObject ret = new JSONObject();
        ret.put("platformArchiveID", platformArchiveId);
        ret.put("platformSiteID", platformSiteId);
        
        return ret;
    }
    
    /**
     * Used by close: keeps the stored page and archive name and writes to the page, not a draft.
     */
    private JSONObject saveToPlatform(BasSession basSession) throws Exception {
        return saveToPlatform(basSession, null, null, false);
    }
     
    /**
     * Writes the BAS archive back to its Confluence attachment, but only when the revision has
     * changed since the last upload. If the archive has no platform info, an empty object is
     * returned and nothing is written. The steps are: optionally move to a new page, dump into a
     * temporary SQLite file, compare revisions, then broadcast, upload, record the new revision
     * and broadcast again. The temporary file is deleted at the end either way.
     */
    private JSONObject saveToPlatform(BasSession basSession, String newPlatformArchiveName, String newContentID, Boolean draftStatus) throws Exception {
        TorrovelArchive torrovelArchive = null;        
        JSONObject ret = new JSONObject();
        File toUpload = null;
        boolean error = false;
        
        String archiveId = basSession.getArchiveId();
        BasPlatformInfo basPlatformInfo = basService.findPlatformInfo(archiveId);
       
        if (basPlatformInfo != null) {
            // The platform record is re-pointed only when a non-empty content id differs from the
            // stored one. The move is permanent even if the upload below is skipped or fails.
            if (newContentID != null && !newContentID.isEmpty()) {
                if (!newContentID.equals(basPlatformInfo.getPlatformSiteId())) {
                    basService.updatePlatformSiteID(basPlatformInfo, newContentID);
                }
            }

            String contentID = basPlatformInfo.getPlatformSiteId();
            // No caller in this class passes a new name, so the stored archive name plus ".bmpr"
            // is used and the existing attachment name is kept.
            String filename = (newPlatformArchiveName != null ? newPlatformArchiveName : basPlatformInfo.getPlatformArchiveName()) + ".bmpr";
            String prevPlatformArchiveID = basPlatformInfo.getPlatformArchiveId();

            try {            
                Class.forName("org.sqlite.JDBC");
                
                toUpload = createTempFile("torrovel_project_", ".bmpr");                  
                String dbFilename = toUpload.toString();                        

                // The connection closes at the end of this block, so the SQLite file is complete
                // on disk before it is uploaded.
                try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilename)) {
                TorrovelArchiveSqlite tmpBMPR = new TorrovelArchiveSqlite(connection);

                torrovelArchive = this.openBarAO(basSession.getToken());
                
                JSONObject dump = torrovelArchive.dump("All");
                tmpBMPR.createFromDump(dump);    
                }
            } catch (Exception e) {
                error = true;
                ret.put("error", e.toString());
            } finally {
                if (error) {
                    _logger.error("Unexpected error: " + ret.toJSONString());
                } else {
                    String displayName = getDisplayName(basSession);
                                            
                    JSONObject archivePlatformInfo = null;
                    String prevArchiveRevision = null;
                    String archiveRevision = null;
                    String platformArchiveID = basPlatformInfo.getPlatformArchiveId();
                    String platformInfo = basPlatformInfo.getPlatformInfo();
                                            
                    // Both revisions are read only when the record has stored platformInfo. With
                    // null or empty platformInfo both stay null, and the test below takes the "not
                    // changed" branch, so nothing is uploaded.
                    if (platformInfo != null && !platformInfo.isEmpty()) {                
                        archivePlatformInfo = (JSONObject) new JSONParser().parse(basPlatformInfo.getPlatformInfo());
                        prevArchiveRevision = (String) archivePlatformInfo.get("ArchiveRevision");
                        archiveRevision = torrovelArchive.getArchiveAttributes().get("ArchiveRevision").toString();
                    }

                    _logger.debug("platformArchiveID: " + platformArchiveID + " prevArchiveRevision: " + prevArchiveRevision + " archiveRevision: " + archiveRevision);
                                            
                    // The revisions are compared as numbers. For example, stored "12" and current
                    // 12 skip the upload, while stored "12" and current 13 upload. A stored
                    // revision with no current one (or the reverse) also uploads.
                    if ((prevArchiveRevision != null && archiveRevision != null && Long.parseLong(archiveRevision) == Long.parseLong(prevArchiveRevision)) ||
                            (prevArchiveRevision == null && archiveRevision == null)) {
                        ret.put("message", "archiveRevision not changed");
                        ret.put("archiveRevision", archiveRevision);
                        ret.put("platformArchiveID", platformArchiveID);

                        //no need to update anything
                    } else {
                        if (torrovelArchive != null) {
                            JSONObject message = new JSONObject();
                            message.put("operation", "archiveIsGoingToBeFlushedOnPlatform");
                                                
                            // Clients on the archive channel are warned before the attachment is
                            // replaced.
                            _rtcServiceManager.rtcBroadcast(basSession.getArchiveId(), 
                                archiveRevision, 
                                basSession.getUserId(), 
                                basSession.getUsername(), 
                                displayName, 
                                message);
                        }
                        
                        if (toUpload != null) {                
                            if (draftStatus) {
                                // The uploader name comes from getConfluenceUserInfoName for the
                                // archive, not from the session's username.
                                basService.addAttachment(null, contentID, toUpload, filename, basService.getConfluenceUserInfoName(basSession.getArchiveId()));                                
                            } else {
                                basService.addAttachment(contentID, null, toUpload, filename, basService.getConfluenceUserInfoName(basSession.getArchiveId()));
                            }                            
                        }

                        // The stored revision is updated only after the upload, so the next flush
                        // compares against what was actually uploaded. The "has been flushed"
                        // broadcast is sent only when a revision was recorded.
                        if (archiveRevision != null && archivePlatformInfo != null) {                                                        
                            archivePlatformInfo.put("ArchiveRevision", archiveRevision);
                            this.basService.updatePlatformInfo(basPlatformInfo, archivePlatformInfo.toJSONString());

                            JSONObject message = new JSONObject();
                            message.put("operation", "archiveHasBeenFlushedOnPlatform");
                            message.put("archiveRevision", archiveRevision);
                            message.put("platformArchiveID", platformArchiveID);
                                                
                            _rtcServiceManager.rtcBroadcast(basSession.getArchiveId(), 
                                archiveRevision,
                                basSession.getUserId(),
                                basSession.getUsername(), 
                                displayName, 
                                message);                            
                        }
                      
                        if (prevPlatformArchiveID != null && !platformArchiveID.equals(prevPlatformArchiveID)) {
                            //notify the clients that the platform archive ID changed
                            JSONObject message = new JSONObject();
                            message.put("operation", "'platformArchiveIDChanged'");
                            message.put("platformArchiveID", platformArchiveID);
                                                
                            _rtcServiceManager.rtcBroadcast(basSession.getArchiveId(), 
                                archiveRevision, 
                                basSession.getUserId(), 
                                basSession.getUsername(), 
                                displayName, 
                               message);
                        }
                        ret.put("platformArchiveID", platformArchiveID);
                    }
                }
                if (toUpload != null) {
                    toUpload.delete();
                }
            }
        }
        
        return ret;
     }
    
    private void downloadFile(String fileURL, File destFile) throws IOException {
        URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        int responseCode = httpConn.getResponseCode();

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = httpConn.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(destFile);

            int bytesRead = -1;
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
    

    private boolean isFromSameDomain(String urlA, String urlB) {
        try {
            URL aURL ;
            URL bURL ;
            aURL = new URL(urlA);
            bURL = new URL(urlB);
            return aURL.getAuthority().equals(bURL.getAuthority());
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    /**
     * Picks a type from substrings of the lowercased path, checked in the listed order.
     * "a.png.gif" yields image/png, and ".tif" also matches ".tiff". A null path gives an empty
     * string, and anything unmatched gives "mime-type/unknown".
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
            } else  {
                mimeType = "mime-type/unknown";
            }
        }
        return mimeType;
    }

    /**
     * Resolves an attachment on this server from its download URL and returns its bytes. If the
     * first lookup throws (including maybe.get on an empty result), the lookup is retried once.
     * The retry appends "?api=v2" only when the URL has no query; otherwise it uses the same URL.
     * A failure on the retry propagates to fetch, which answers 404.
     */
    private byte[] getImageAttachmentFromImageURL(String imageURL) throws Exception {        
        byte[] imgBytes;
        try {
            Maybe<Attachment> maybe = _attachmentManager.getAttachmentForDownloadPath(imageURL);
            Attachment attachment = maybe.get();
            imgBytes =  getBytesAttachmentContent(attachment, _logger);                 
        } catch (Exception e) {            
            URL url = new URL(imageURL);
            if (url.getQuery() == null || url.getQuery().isEmpty()) {
                imageURL += "?api=v2"; //retry with the api=v2 query parameter
            }
            Maybe<Attachment> maybe = _attachmentManager.getAttachmentForDownloadPath(imageURL);
            Attachment attachment = maybe.get();
            imgBytes =  getBytesAttachmentContent(attachment, _logger);                
        }
        
        return imgBytes;
    }
    
    /**
     * Sends image bytes for the editor, choosing the source by host. A URL from another authority
     * is read over HTTP, but only for the content types image/jpeg, image/png or image/gif. A URL
     * on this server is resolved as a Confluence attachment, with its type guessed from the path.
     * In both cases the bytes are written only if _checkValidSignature accepts them; otherwise the
     * response is left empty. Any exception answers 404.
     */
    private void fetch(HttpServletRequest request, HttpServletResponse response, String imageURL) throws Exception {         
        byte[] contentBytes = null;
        URL serverURL = new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath());
        URL serverURL_NoPort = new URL(request.getScheme(), request.getServerName(), request.getContextPath());
        
        _logger.debug("p_request.getServerName(): " + request.getServerName());
        _logger.debug("p_request.getServerPort(): " + request.getServerPort());
        _logger.debug("p_request.getContextPath(): " + request.getContextPath());
        _logger.debug("serverURL: " + serverURL);
        _logger.debug("imageURL: " + imageURL);
        
        try {
            if (!isFromSameDomain(imageURL, serverURL.toString()) && !isFromSameDomain(imageURL, serverURL_NoPort.toString())) {                
                _logger.debug("imageURL is not from the same domain");
                URL content = new URL(imageURL);
                URLConnection contentCon = content.openConnection();                
                String contentType = contentCon.getContentType();  
                // A null content type makes equals throw, which ends in 404. Other types leave
                // contentBytes null, so nothing is written.
                if (contentType.equals("image/jpeg") || contentType.equals("image/png") || contentType.equals("image/gif")) {
                    response.setContentType(contentType);  
                    
                    try (InputStream in = contentCon.getInputStream()) {
                    ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
    
                    while ((n = in.read(buffer)) >= 0) {
                      contentStream.write(buffer, 0, n);
                    }
    
                    contentBytes = contentStream.toByteArray();
                    }
                }
            } else {
                _logger.debug("imageURL is from the same domain");

                contentBytes = getImageAttachmentFromImageURL(imageURL);

                URL url = new URL(imageURL);
                String path = url.getPath();

                response.setContentType(getMimeType(path));
            }

            // Both branches must pass the byte-signature test, whichever Content-Type was set.
            if (contentBytes != null && _checkValidSignature(contentBytes)) {
                OutputStream outS = response.getOutputStream();

                outS.write(contentBytes, 0, contentBytes.length);
                outS.flush();
                outS.close();        
            }
        } catch (Exception e) {
            _logger.error("Fetch ERROR: " + e.getMessage());
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }        
    }
    
    /**
     * Accepts content whose first four bytes, as upper-case hex, match one of the listed
     * signatures. copyOfRange pads short input with zeros, so content of zero to three bytes gives
     * a value such as "00000000", which matches nothing and is refused.
     */
    private boolean _checkValidSignature(byte[] bytes) {
        boolean bRet = false;
        byte[] slice = Arrays.copyOfRange(bytes, 0, 4);
        String hex = Hex.encodeHexString(slice).toUpperCase();
        
        if (hex.equals("89504E47") ||    /* 'PNG' */
                hex.equals("47494638") || /* 'GIF' */
                hex.equals("25504446") ||  /* 'PDF' */
                hex.equals("FFD8FFDB") ||  /* 'JPEG' */
                hex.equals("FFD8FFE0") ||  /* 'JFIF' */
                hex.equals("FFD8FFE1") ||  /* 'EXIF' */
                hex.equals("504B0304") ||  /* 'ZIP' */
                hex.equals("53514C69") ) {
            bRet = true;
        }

        return bRet;
    }
    
    /**
     * Reads the whole stream into memory before writing, then closes the response output. The
     * filename is placed in Content-Disposition as given, without quoting. The caller still owns
     * the input stream and closes it. A failure while reading or writing is logged and answered
     * with 404.
     */
    private void pipe(HttpServletResponse response, String contentType, String filename, InputStream in) throws Exception {
        try {
            response.setContentType(contentType);
            if (filename != null && !filename.isEmpty()) {
                response.setHeader("Content-Disposition", "attachment;filename=" + filename);
            }
            
            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;

            while ((n = in.read(buffer)) >= 0) {
              contentStream.write(buffer, 0, n);
            }

            byte[] contentBytes = contentStream.toByteArray();

            OutputStream outS = response.getOutputStream();
            outS.write(contentBytes, 0, contentBytes.length);
            outS.flush();
            outS.close();        
        } catch(Exception e) {        
            _logger.error("pipe ERROR: " + e.getMessage());            
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Reads the attachment's data stream fully and closes it. A null stream from the attachment
     * manager gives null, which fetch then treats as nothing to write.
     */
    private byte[] getBytesAttachmentContent(Attachment attachment, Logger _logger) throws Exception {
        byte[] imgBytes = null;
        try (InputStream input = this._attachmentManager.getAttachmentData(attachment)) {
        if (input != null) {
            imgBytes = slurpByteData(input, _logger);
        }
        }
        return imgBytes;
    }
    
    /**
     * Copies the stream in 16384-byte chunks until end of stream. An IOException is logged at
     * debug level and rethrown unchanged, so callers still see the failure.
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
     * Convenience form that collects the stream into a new byte array.
     */
    private byte[] slurpByteData(InputStream in, Logger _logger) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        slurpByteData(in, buffer, _logger);
        return buffer.toByteArray();
    }

}
