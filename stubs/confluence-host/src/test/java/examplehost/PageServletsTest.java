package examplehost;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PageServletsTest {
    private static final String S = "/plugins/servlet/com.torrovel.mockups.";
    private static HostRunner h;

    @BeforeAll
    static void start() throws Exception {
        h = new HostRunner();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    private static String page(String user, String path) throws Exception {
        HttpResponse<String> r = h.get(user, path);
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    private static String find(String regex, String body) {
        Matcher m = Pattern.compile(regex).matcher(body);
        assertTrue(m.find(), body);
        return m.group(1);
    }

    /** Checks the page's base path and returns its XSRF token. */
    private static String token(String body, String cp) {
        assertTrue(body.contains("<meta name=\"ajs-context-path\" content=\"" + cp + "\">"), body);
        return find("<meta name=\"atlassian-token\" content=\"([0-9a-f]+)\">", body);
    }

    private static String migrate(String user, String token) throws Exception {
        return h.call(user, "POST", "/plugins/servlet/bas", Map.of("action", "migrate", "contentID", "1001", "atl_token", token)).body();
    }

    private static void editorPage(String user, String name) throws Exception {
        String token = token(page(user, S + name), "/confluence");
        assertTrue(migrate(user, "x").contains("XSRF validation failed"));
        String ok = migrate(user, token);
        assertFalse(ok.contains("XSRF"), ok);
    }

    @Test
    void editorCarriesBasePathAndAnAcceptedToken() throws Exception {
        editorPage("alice", "editor");
    }

    @Test
    void macroEditorCarriesBasePathAndAnAcceptedToken() throws Exception {
        editorPage("bob", "macro.editor");
    }

    @Test
    void macroPreviewShowsImagesUnderTheSiteOnly() throws Exception {
        String p = S + "macro.preview?pngURL=";
        assertTrue(page("alice", p + "/confluence/download/attachments/1001/a.png").contains("src=\"/confluence/download/attachments/1001/a.png\""));
        assertTrue(page("alice", p + "http://example.org/a.png")
                .contains("src=\"/confluence/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png\""));
        assertTrue(page("alice", p + "/confluence/a.png%22%3E%3Cb%3E").contains("src=\"/confluence/a.png&quot;&gt;&lt;b&gt;\""));
    }

    @Test
    void projectListWrapperFramesTheListWithTheCallersQuery() throws Exception {
        String base = h.url("");
        String url = find("<iframe [^>]*src=\"([^\"]+)\"", page("alice", S + "project.list.wrapper?createdBy=bob%20b"));
        assertEquals(base + S + "project.list?view=project-list&action=project-list&baseURL=" + base + "&user_id=alice&createdBy=bob+b", url);
        String list = page("alice", url.substring(base.length()));
        token(list, base);
        HostRunner.form(list, "get", base + "/plugins/servlet/bas", "action=query", "what=projectList", "createdBy=null");
    }

    @Test
    void diagnosisWrapperFramesTheDiagnosisWithSpaceAndCreator() throws Exception {
        String base = h.url("");
        String url = find("<iframe [^>]*src=\"([^\"]+)\"", page("admin", S + "diagnosis.wrapper?spaceKey=DS&createdBy=bob"));
        assertEquals(base + S + "diagnosis?view=diagnosis&action=diagnosis&baseURL=" + base + "&spaceKey=DS&user_id=admin&createdBy=bob", url);
        String diagnosis = page("admin", url.substring(base.length()));
        token(diagnosis, "/confluence");
        String form = HostRunner.form(diagnosis, "post", "/confluence/plugins/servlet/bas", "action=diagnosis", "testAction=create",
                "testStep", "platformSiteID", "platformInfo={&quot;draftStatus&quot;:false}");
        assertTrue(form.contains("<option value=\"1\">") && form.contains("<option value=\"5\">"), form);
    }
}
