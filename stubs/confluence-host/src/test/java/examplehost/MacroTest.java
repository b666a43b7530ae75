package examplehost;

import com.atlassian.confluence.content.service.StubDraftService;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.StubAttachmentManager;
import com.atlassian.confluence.pages.StubPageManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MacroTest {
    static final String VIEW = "/pages/viewpage.action?pageId=";
    static HostRunner h;

    @BeforeAll
    static void start() throws Exception {
        h = new HostRunner();
        pages(h);
    }

    /** Page 2001: a configured macro (archive att7, resource r1) with its exported PNG; page 1002: two versions of mockup_login.png. */
    static void pages(HostRunner h) throws Exception {
        h.host.get(StubPageManager.class).addPage(2001, "DEMO", "Configured", "<ac:structured-macro ac:name=\"mockup\">"
                + "<ac:parameter ac:name=\"platformArchiveID\">att7</ac:parameter><ac:parameter ac:name=\"initialResourceID\">r1</ac:parameter>"
                + "<ac:parameter ac:name=\"Width\">300</ac:parameter><ac:parameter ac:name=\"Alignment\">right</ac:parameter></ac:structured-macro>");
        png(h, 2001, "torrovel_wireframe_r1_Master.png");
        png(h, 1002, "mockup_login.png");
        png(h, 1002, "mockup_login.png");
    }

    static void png(HostRunner h, long pageId, String name) throws Exception {
        Attachment a = new Attachment();
        a.setFileName(name);
        a.setMediaType("image/png");
        a.setContainer(h.host.get(StubPageManager.class).getById(pageId));
        h.host.get(StubAttachmentManager.class).saveAttachment(a, null, new ByteArrayInputStream("PNG".getBytes()));
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    static String view(String user, String page) throws Exception {
        var r = h.get(user, VIEW + page);
        assertEquals(200, r.statusCode());
        return r.body();
    }

    /** The src of the first img whose src contains part, as a path under the base URL. */
    static String src(String body, String part) {
        Matcher m = Pattern.compile("src=\"/confluence([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(body);
        assertTrue(m.find(), body);
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    void unconfiguredMacroShowsTheConfigureIconAndMessage() throws Exception {
        String body = view("alice", "1001");
        assertTrue(body.contains("Please configure the Torrovel Wireframes macro"), body);
        var icon = h.get("alice", src(body, "icon_144x144.png"));
        assertEquals(200, icon.statusCode());
        for (String name : new String[]{"icon_24x24.png", "error.png", "broken_link.png", "newmockup.png"}) {
            assertEquals(200, h.get("alice", "/download/resources/" + ExampleHost.PLUGIN_KEY + "/" + name).statusCode(), name);
        }
    }

    @Test
    void configuredMacroShowsThePreviewIframeWithWidthAndAlignment() throws Exception {
        String body = view("alice", "2001");
        assertTrue(body.contains("<iframe"), body);
        assertTrue(body.contains("/confluence/plugins/servlet/com.torrovel.mockups.macro.preview?platformArchiveID=att7&"), body);
        assertTrue(body.contains("&initialResourceID=r1&") && body.contains("&Alignment=right&") && body.contains("&Width=300&"), body);
        assertTrue(body.contains("pngURL=%2Fconfluence%2Fdownload%2Fattachments%2F2001%2Ftorrovel_wireframe_r1_Master.png"), body);
    }

    @Test
    void legacyMacroShowsItsPngWithTheMigratedWidth() throws Exception {
        String body = view("alice", "1002");
        assertTrue(body.contains("<div class=\"torrovel_mockup\" align=\"left\"><a class=\"torrovel_mockup\" name=\"mockup_login\">"), body);
        assertTrue(body.contains("\" width=\"400\"/>"), body);
        assertEquals("PNG", h.get("alice", src(body, "mockup_login.png?version=2")).body());
    }

    @Test
    void pdfAndWordOutputGiveAnImg() throws Exception {
        for (String type : new String[]{"pdf", "word"}) {
            String body = view("alice", "2001&outputType=" + type);
            assertFalse(body.contains("<iframe"), body);
            assertTrue(body.contains("<div class=\"torrovel_mockup\" align=\"right\"><img class=\"torrovel_mockup\" src=\"/confluence/download/attachments/2001/torrovel_wireframe_r1_Master.png?version=1"), body);
            assertTrue(body.contains("\" width=\"300\"/>"), body);
        }
    }

    @Test
    void editorPlaceholderIsTheExportedPngElseTheIcon() throws Exception {
        assertTrue(h.get("alice", "/pages/editpage.action?pageId=1001").body()
                .contains("src=\"/download/resources/" + ExampleHost.PLUGIN_KEY + "/icon_144x144.png\""));
        assertTrue(h.get("alice", "/pages/editpage.action?pageId=2001").body()
                .contains("src=\"/download/attachments/2001/torrovel_wireframe_r1_Master.png?torrovelRandomUUID="));
    }

    @Test
    void editorPlaceholderTakesAnEmptyOrNonNumericVersionAsTheLatest() throws Exception {
        String[] versions = {"", "v2"};
        for (int i = 0; i < versions.length; i++) {
            h.host.get(StubPageManager.class).addPage(2002 + i, "DEMO", "Version " + i, "<ac:structured-macro ac:name=\"mockup\">"
                    + "<ac:parameter ac:name=\"Name\">login</ac:parameter><ac:parameter ac:name=\"Version\">" + versions[i] + "</ac:parameter></ac:structured-macro>");
            png(h, 2002 + i, "mockup_login.png");
            String body = h.get("alice", "/pages/editpage.action?pageId=" + (2002 + i)).body();
            assertTrue(body.contains("src=\"/download/attachments/" + (2002 + i) + "/mockup_login.png?version=1"), body);
        }
    }

    @Test
    void pageHelperFindsADraftThroughTheDraftService() throws Exception {
        Draft draft = h.host.get(StubDraftService.class).getDraft(1501);
        var r = h.call("alice", "POST", "/plugins/servlet/bas", Map.of("action", "create", "platformSiteID", "1501",
                "platformInfo", "{\"draftStatus\":true}"));
        assertFalse(r.body().contains("error"), r.body());
        assertTrue(h.host.get(StubAttachmentManager.class).getAttachment(draft, "TorrovelProject_1501.bmpr") != null);
        assertEquals("~alice", draft.getDraftSpaceKey());
    }

    @Test
    void menuItemsFollowTheBuildNumber() throws Exception {
        String body = view("alice", "1001");
        assertTrue(body.contains("id=\"mockups-insert-menu\"") && body.contains("id=\"mockups-blueprint\""), body);
        assertFalse(body.contains("id=\"mockups-add-menu\""), body);
        System.setProperty("confluence.buildNumber", "3046");
        try {
            body = view("alice", "1001");
            assertTrue(body.contains("id=\"mockups-add-menu\""), body);
            assertFalse(body.contains("id=\"mockups-insert-menu\""), body);
            assertFalse(view("viewer", "1001").contains("id=\"mockups-add-menu\""));
        } finally {
            System.clearProperty("confluence.buildNumber");
        }
    }

    @Test
    void aViewerMayNotCreateOrEditButTheLicenceLetsHimSeeTheBlueprint() throws Exception {
        String body = view("viewer", "2001");
        assertFalse(body.contains("id=\"mockups-insert-menu\""), body);
        assertTrue(body.contains("id=\"mockups-blueprint\""), body);
        assertTrue(body.contains("&lic=active&") && body.contains("&hasPermission=false&") && body.contains("&licenseMessage=\""), body);
        assertTrue(view("alice", "2001").contains("&hasPermission=true&"));
        assertTrue(view("alice", "1002").contains("<b>EVALUATION LICENSE</b>"));
    }
}
