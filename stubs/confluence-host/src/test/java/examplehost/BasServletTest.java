package examplehost;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.StubAttachmentManager;
import com.atlassian.confluence.pages.StubPageManager;
import com.torrovel.confluence.plugins.mockups.ao.BasService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The project archive API (BasServlet) over HTTP on the example host, job by job, then its refusals. */
class BasServletTest {
    private static final String BAS = "/plugins/servlet/bas", PI = "{\"draftStatus\":false}", M = "Master";
    private static final String RES = "2278E287-509B-183B-1098-2EC38DDDB7D8", THUMB = "88CF5842-BCBA-D75C-0469-2EC39A4BAA60";
    private static HostRunner h;

    @BeforeAll
    static void start() throws Exception {
        h = new HostRunner();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    private static HttpResponse<String> call(String user, String method, String... kv) throws Exception {
        return h.call(user, method, BAS, HostRunner.pairs(kv));
    }

    /** POST as the user; the JSON answer. */
    private static JSONObject bas(String user, String... kv) throws Exception {
        return h.bas(user, kv);
    }

    /** POST of an action with the session token. */
    private static JSONObject op(String user, String token, String action, String... kv) throws Exception {
        return bas(user, Stream.concat(Stream.of("action", action, "token", token), Arrays.stream(kv)).toArray(String[]::new));
    }

    /** GET of the servlet as the user; the raw bytes of the answer. */
    private static byte[] bytes(String user, String... kv) throws Exception {
        StringBuilder q = new StringBuilder(BAS + "?");
        for (int i = 0; i < kv.length; i += 2) {
            q.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        return download(user, h.url(q.toString()));
    }

    private static byte[] download(String user, String url) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
        return h.client(user).send(r, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** Creates project "name" on page 1001 (as alice) and opens it as the user with the role; {platformArchiveID, name, token}. */
    private static String[] project(String user, String name, String role) throws Exception {
        String id = (String) bas("alice", "action", "create", "platformSiteID", "1001", "platformArchiveName", name, "platformInfo", PI)
                .get("platformArchiveID");
        return new String[]{id, name, open(user, id, name, role)};
    }

    private static String open(String user, String id, String name, String role) throws Exception {
        return (String) bas(user, "action", "open", "platformSiteID", "1001", "platformArchiveID", id, "platformArchiveName", name,
                "platformInfo", PI, "userInfo", "{\"name\":\"" + user + "\"}", "permissions", role).get("token");
    }

    private static Attachment attachment(long page, String file) {
        return h.host.get(StubAttachmentManager.class).getAttachment(h.host.get(StubPageManager.class).getById(page), file);
    }

    private static Object at(Object json, Object... path) {
        for (Object k : path) {
            json = k instanceof Integer ? ((JSONArray) json).get((Integer) k) : ((JSONObject) json).get(k);
        }
        return json;
    }

    private static int count(String user, String token, String branch, String what) throws Exception {
        return ((JSONArray) op(user, token, "getTOC", "branchID", branch).get(what)).size();
    }

    private static String list(String... ids) {
        return "[\"" + String.join("\",\"", ids) + "\"]";
    }

    private static String id() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    @Test
    void createPutsAProjectFileOnThePageAndOpenLoadsIt() throws Exception {
        JSONObject c = bas("alice", "action", "create", "platformSiteID", "1001", "platformInfo", PI);
        assertEquals("TorrovelProject_1001", c.get("platformArchiveName"));
        String id = (String) c.get("platformArchiveID");
        assertEquals(id, Long.toString(attachment(1001, "TorrovelProject_1001.bmpr").getId()));
        JSONObject o = bas("alice", "action", "open", "platformSiteID", "1001", "platformArchiveID", id,
                "platformArchiveName", "TorrovelProject_1001", "platformInfo", PI, "userInfo", "{\"name\":\"alice\"}", "permissions", "4");
        assertNotNull(o.get("token"), o.toJSONString());
        assertEquals(RES, at(o, "dump", "Resources", 0, "ID"));
        assertNotNull(h.host.get(BasService.class).findPlatformInfo(id, "1001"));
    }

    @Test
    void openGivesTheSessionToTheLoggedInUserNotTheOneUserInfoNames() throws Exception {
        String id = (String) bas("alice", "action", "create", "platformSiteID", "1001", "platformArchiveName", "Claimed", "platformInfo", PI)
                .get("platformArchiveID");
        String t = (String) bas("alice", "action", "open", "platformSiteID", "1001", "platformArchiveID", id, "platformArchiveName", "Claimed",
                "platformInfo", PI, "userInfo", "{\"name\":\"bob\"}", "permissions", "4").get("token");
        op("alice", t, "logUserEvent", "userEvent", "{\"kind\":\"claimed\"}");
        assertEquals(List.of("alice"), h.host.get(BasService.class).getUserEvents("confluence-server", false).stream()
                .map(e -> (JSONObject) e.get("event")).filter(e -> "claimed".equals(e.get("kind"))).map(e -> e.get("userId")).toList());
    }

    @Test
    void refreshAndCloseASession() throws Exception {
        String t = project("alice", "Sessions", "4")[2];
        assertEquals("ok", op("alice", t, "refreshSession").get("success"));
        assertEquals(t, op("alice", t, "health").get("token"));
        assertNull(op("alice", t, "close").get("error"));
        assertNull(h.host.get(BasService.class).findSession(t));
    }

    @Test
    void flushSavesANewVersionOnlyWhenTheRevisionChanged() throws Exception {
        String t = project("alice", "Flush", "4")[2];
        op("alice", t, "setArchiveAttributes", "attributes", "{\"name\":\"Flushed\"}");
        assertNull(op("alice", t, "flush").get("message"));
        assertEquals(2, attachment(1001, "Flush.bmpr").getVersion());
        assertEquals("archiveRevision not changed", op("alice", t, "flush").get("message"));
        assertEquals(2, attachment(1001, "Flush.bmpr").getVersion());
    }

    @Test
    void deleteRemovesTheProjectFromItsPage() throws Exception {
        String[] p = project("alice", "Doomed", "4");
        JSONObject d = op("alice", p[2], "delete", "platformArchiveID", p[0], "platformSiteID", "1001");
        assertNull(d.get("error"), d.toJSONString());
        assertNull(attachment(1001, "Doomed.bmpr"));
        assertNull(h.host.get(BasService.class).findPlatformInfo(p[0], "1001"));
    }

    @Test
    void deleteIsRefusedWithoutEditRightOnTheProjectsPage() throws Exception {
        String[] p = project("alice", "Kept", "4");
        refused("insufficient permissions on target page", call("viewer", "POST", "action", "delete", "token", p[2],
                "platformArchiveID", p[0], "platformSiteID", "1001"));
        assertNotNull(attachment(1001, "Kept.bmpr"));
    }

    @Test
    void readsProjectContent() throws Exception {
        String t = project("bob", "Read", "4")[2];
        JSONObject toc = op("bob", t, "getTOC", "branchID", M);
        assertEquals("New Wireframe 1", at(toc, "Resources", 0, "ATTRIBUTES", "name"));
        String data = (String) op("bob", t, "getResourceData", "branchID", M, "resourceID", RES).get("data");
        assertTrue(data.contains("\"mockup\""), data);
        assertEquals(data, at(op("bob", t, "getResourcesData", "branchID", M, "resourceIDs", list(RES)), "data", RES + "|" + M));
        assertEquals("mockup", at(op("bob", t, "getResourceAttributes", "branchID", M, "resourceID", RES), "attributes", "kind"));
        assertEquals(at(toc, "Info", "ArchiveRevision"), op("bob", t, "getArchiveRevision").get("archiveRevision"));
    }

    @Test
    void editsResourcesAndArchiveAttributes() throws Exception {
        String t = project("alice", "Edit", "4")[2], r = id();
        assertNull(op("alice", t, "createResource", "branchID", M, "resourceID", r, "attributes", "{\"name\":\"A\"}", "data", "{}").get("error"));
        op("alice", t, "setResourceData", "branchID", M, "resourceID", r, "data", "{\"x\":1}");
        op("alice", t, "setResourceAttributes", "branchID", M, "resourceID", r, "attributes", "{\"name\":\"B\"}");
        assertEquals("{\"x\":1}", op("alice", t, "getResourceData", "branchID", M, "resourceID", r).get("data"));
        assertEquals("B", at(op("alice", t, "getResourceAttributes", "branchID", M, "resourceID", r), "attributes", "name"));
        assertNull(op("alice", t, "deleteResources", "branchID", M, "resourceIDs", list(r)).get("error"));
        assertEquals(1, count("alice", t, M, "Resources"));
        op("alice", t, "setArchiveAttributes", "attributes", "{\"name\":\"Renamed\"}");
        assertEquals("Renamed", at(op("alice", t, "getTOC", "branchID", M), "Info", "ArchiveAttributes", "name"));
    }

    @Test
    void branches() throws Exception {
        String t = project("alice", "Branches", "4")[2], b = id(), r = id();
        assertNull(op("alice", t, "createBranch", "branchID", b, "attributes", "{\"branchName\":\"b1\"}").get("error"));
        assertNull(op("alice", t, "setBranchAttributes", "branchID", b, "attributes", "{\"branchName\":\"b2\"}").get("error"));
        assertTrue(op("alice", t, "getTOC", "branchID", "All").get("Branch").toString().contains("b2"));
        op("alice", t, "createResource", "branchID", b, "resourceID", r, "attributes", "{}", "data", "{}");
        assertNull(op("alice", t, "setResourceBranchID", "resourceID", r, "oldBranchID", b, "newBranchID", M).get("error"));
        assertEquals(2, count("alice", t, M, "Resources"));
        assertNull(op("alice", t, "deleteBranches", "branchIDs", list(b)).get("error"));
        assertEquals(1, count("alice", t, "All", "Branch"));
    }

    @Test
    void thumbnails() throws Exception {
        String t = project("alice", "Thumbs", "4")[2], th = id();
        assertNull(op("alice", t, "createThumbnail", "thumbnailID", th, "attributes", "{\"image\":\"AAA\"}").get("error"));
        assertNull(op("alice", t, "setThumbnail", "thumbnailID", th, "attributes", "{\"image\":\"BBB\"}").get("error"));
        assertEquals("BBB", at(op("alice", t, "getThumbnail", "thumbnailID", th), "ATTRIBUTES", "image"));
        assertEquals(th, op("alice", t, "touchResource", "thumbnailID", th).get("thumbnailID"));
        assertNull(op("alice", t, "deleteThumbnails", "thumbnailIDs", list(th)).get("error"));
        assertEquals(1, count("alice", t, M, "Thumbnails"));
    }

    @Test
    void comments() throws Exception {
        String t = project("alice", "Comments", "4")[2], c1 = id(), c2 = id();
        op("alice", t, "createMyUser", "updatedUserInfo", "{}");
        assertNull(op("alice", t, "createComment", "commentID", c1, "commentParentID", "", "branchID", M, "resourceID", RES, "data", "first")
                .get("error"));
        assertNull(op("alice", t, "importComment", "branchID", M, "resourceID", RES,
                "comment", "{\"id\":\"" + c2 + "\",\"data\":{\"t\":1},\"attributes\":{},\"originalAuthorDisplayName\":\"Zed\"}").get("error"));
        op("alice", t, "setCommentData", "commentID", c1, "data", "edited");
        op("alice", t, "updateCommentsAttributes", "commentIDs", list(c1), "attributes", "[{\"setResolvedStatus\":true}]");
        JSONArray all = (JSONArray) op("alice", t, "getCommentsData", "commentIDs", list(c1, c2)).get("comments");
        assertEquals(2, all.size(), all.toJSONString());
        JSONObject first = (JSONObject) all.get(c1.equals(at(all, 0, "ID")) ? 0 : 1);
        assertEquals("edited", first.get("DATA"));
        assertEquals("alice", at(first, "ATTRIBUTES", "resolvedBy"));
        assertNull(op("alice", t, "deleteComments", "commentIDs", list(c2)).get("error"));
        assertEquals(1, count("alice", t, M, "Comments"));
    }

    @Test
    void projectUsersAndPageMembers() throws Exception {
        String t = project("alice", "Users", "4")[2];
        assertNull(op("alice", t, "createMyUser", "updatedUserInfo", "{\"displayName\":\"Al\"}").get("error"));
        assertEquals("Ally", op("alice", t, "updateMyUser", "updatedUserInfo", "{\"displayName\":\"Ally\"}").get("displayName"));
        JSONObject users = op("alice", t, "getArchiveUsersList");
        assertEquals("alice", at(users, "users", 0, "ID"));
        assertEquals("Ally", at(users, "users", 0, "ATTRIBUTES", "displayName"));
        JSONArray members = (JSONArray) op("alice", t, "getProjectMembers").get("users");
        assertEquals(1, members.size());
        assertEquals("bob", at(members, 0, "userName"));
    }

    @Test
    void downloadGivesTheSavedProjectAsSqlite() throws Exception {
        String t = project("alice", "Download", "4")[2], r = id();
        op("alice", t, "createResource", "branchID", M, "resourceID", r, "attributes", "{}", "data", "{\"kept\":1}");
        File f = File.createTempFile("download", ".bmpr");
        Files.write(f.toPath(), bytes("alice", "action", "download", "token", t));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f);
             ResultSet rs = c.createStatement().executeQuery("SELECT DATA FROM RESOURCES WHERE ID = '" + r + "'")) {
            assertTrue(rs.next());
            assertEquals("{\"kept\":1}", rs.getString(1));
        }
    }

    @Test
    void tempFileDownloadsOnce() throws Exception {
        String t = project("alice", "Temp", "4")[2];
        String key = (String) op("alice", t, "uploadTempFile", "filename", "a.txt", "mimetype", "text/plain",
                "data", Base64.getEncoder().encodeToString("hello".getBytes())).get("key");
        assertEquals("hello", new String(bytes("alice", "action", "downloadTempFile", "key", key)));
        assertNotNull(bas("alice", "action", "downloadTempFile", "key", key).get("error"));
    }

    @Test
    void fetchGivesASameSiteAttachmentAndRefusesAnUnsafeUrl() throws Exception {
        String t = project("alice", "Fetched", "4")[2];
        byte[] file = h.host.get(StubAttachmentManager.class).getAttachmentData(attachment(1001, "Fetched.bmpr")).readAllBytes();
        assertArrayEquals(file, bytes("alice", "action", "fetch", "token", t, "url", h.url("/download/attachments/1001/Fetched.bmpr")));
        assertEquals(401, call("alice", "POST", "action", "fetch", "token", t, "url", "file:///etc/passwd").statusCode());
        assertEquals(403, call("alice", "POST", "action", "fetch", "token", t, "url", "http://169.254.169.254/latest").statusCode());
    }

    @Test
    void licenseIsActiveDuringTheTrial() throws Exception {
        assertEquals("active", bas("bob", "action", "license", "userID", "bob").get("status"));
    }

    @Test
    void logUserEventStoresTheEvent() throws Exception {
        String t = project("alice", "Events", "4")[2];
        assertEquals("true", op("alice", t, "logUserEvent", "userEvent", "{\"kind\":\"opened\"}").get("success"));
        String events = h.host.get(BasService.class).getUserEvents("confluence-server", false).toString();
        assertTrue(events.contains("opened") && events.contains("Events"), events);
    }

    private static void attach(String name, String type, String content) throws Exception {
        Attachment a = new Attachment();
        a.setFileName(name);
        a.setMediaType(type);
        a.setContainer(h.host.get(StubPageManager.class).getById(1002));
        h.host.get(StubAttachmentManager.class).saveAttachment(a, null, new ByteArrayInputStream(content.getBytes()));
    }

    @Test
    void migratePacksTheOldMockupsIntoNewProjectZip() throws Exception {
        attach("logo.png", "image/png", "PNG");
        attach("mockup_Home.bmml", "application/octet-stream", "<src>" + h.url("/download/attachments/1002/logo.png?version=1") + "</src>");
        String page = h.get("bob", "/pages/viewpage.action?pageId=1002").body();
        Matcher m = Pattern.compile("name=\"ajs-atl-token\" content=\"(\\w+)\"").matcher(page);
        assertTrue(m.find(), page);
        assertEquals(403, call("bob", "POST", "action", "migrate", "contentID", "1002", "atl_token", "wrong").statusCode());
        JSONObject r = bas("bob", "action", "migrate", "contentID", "1002", "atl_token", m.group(1));
        assertNull(r.get("error"), r.toJSONString());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download("bob", (String) r.get("url"))))) {
            assertEquals("Home.bmml", zip.getNextEntry().getName());
            assertEquals("<src>./assets/logo.png</src>", new String(zip.readAllBytes()));
            assertEquals("assets/logo.png", zip.getNextEntry().getName());
        }
    }

    @Test
    void adminDiagnosisRunsAllFiveSteps() throws Exception {
        JSONObject d = bas("admin", "action", "diagnosis", "testAction", "create", "testStep", "5", "platformSiteID", "1001");
        assertEquals(5L, d.get("stepsRun"), d.toJSONString());
        assertEquals(RES, at(d, "dumpFromOpen", "Resources", 0, "ID"));
        assertNotNull(attachment(1001, "TorrovelWireframes_1001.bmpr"));
    }

    @Test
    void adminQueryAndReset() throws Exception {
        String[] p = project("admin", "Admin", "4");
        assertTrue(bas("admin", "action", "query", "what", "session").toJSONString().contains(p[2]));
        assertEquals(THUMB, at(op("admin", p[2], "query", "what", "dump"), "Thumbnails", 0, "ID"));
        assertTrue(bas("admin", "action", "query", "what", "projectList", "createdBy", "null").toJSONString().contains("\"Admin\""));
        JSONObject r = op("admin", p[2], "reset");
        assertEquals("ok", r.get("success"), r.toJSONString());
        assertEquals(0L, r.get("sessions"));
        assertEquals(0L, r.get("platformInfo"));
    }

    private static void refused(String message, HttpResponse<String> r) {
        assertEquals(403, r.statusCode(), r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    @Test
    void refusals() throws Exception {
        String[] p = project("alice", "Refused", "4");
        refused("User is not logged", call(null, "POST", "action", "getTOC", "token", p[2]));
        refused("Unauthorized session", call("alice", "POST", "action", "getTOC", "token", "no-such-token"));
        refused("Unauthorized session", call("alice", "POST", "action", "getTOC"));
        refused("Unauthorized method", call("alice", "GET", "action", "create", "platformSiteID", "1001", "platformInfo", PI));
        refused("Unauthorized admin user", call("alice", "POST", "action", "query", "what", "session"));
        refused("Unauthorized admin user", call("alice", "POST", "action", "reset", "token", p[2]));
        assertNull(open("viewer", p[0], p[1], "4"));
        String v = open("viewer", p[0], p[1], "1");
        assertEquals(1, count("viewer", v, M, "Resources"));
        refused("Unauthorized session", call("viewer", "POST", "action", "createComment", "token", v, "commentID", id(), "branchID", M,
                "resourceID", RES, "data", "x"));
        refused("Unauthorized session", call("viewer", "POST", "action", "setResourceData", "token", v, "branchID", M, "resourceID", RES, "data", "{}"));
        assertEquals("Insufficient permissions", bas("viewer", "action", "create", "platformSiteID", "1001", "platformInfo", PI).get("error"));
    }
}
