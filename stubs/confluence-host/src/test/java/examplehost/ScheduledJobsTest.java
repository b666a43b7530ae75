package examplehost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.StubSchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;
import com.torrovel.confluence.plugins.mockups.ao.AppSettings;
import com.torrovel.confluence.plugins.mockups.ao.BasPlatformInfo;
import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.dispatcher.NotificationFlusherManager;
import com.torrovel.scheduler.JobRunnerNotification;
import com.torrovel.scheduler.JobRunner_BAS_Gardening;
import com.torrovel.scheduler.Launcher;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScheduledJobsTest {
    static final long MIN = 60_000, DAY = 1440 * MIN;
    static final JobId NOTIFY = JobId.of(Launcher.PLUGIN_KEY + "_1"), GARDEN = JobId.of(Launcher.PLUGIN_KEY + "_2");
    static HostRunner h;
    static BasService bas;
    static StubSchedulerService sched;
    static long started;
    static final Map<JobId, JobConfig> atStartUp = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        started = System.currentTimeMillis();
        h = new HostRunner();
        bas = h.host.get(BasService.class);
        sched = h.host.get(StubSchedulerService.class);
        // Keep the start-up schedules for the scheduling test, then move the first runs a day away: the tests run the jobs with runNow.
        for (JobId id : List.of(NOTIFY, GARDEN)) {
            JobConfig config = ((JobRunnerRequest) sched.getJobDetails(id)).getJobConfig();
            atStartUp.put(id, config);
            sched.scheduleJob(id, config.withSchedule(Schedule.forInterval(DAY, new Date(System.currentTimeMillis() + DAY))));
        }
    }

    @AfterAll
    static void stop() {
        if (h != null) {
            h.close();
        }
    }

    static JSONObject bas(String user, String... params) throws Exception {
        return h.bas(user, params);
    }

    /** Opens the project on page 1001 as the user; the session token. */
    static String open(String user, String projectId, String name) throws Exception {
        JSONObject o = bas(user, "action", "open", "platformArchiveID", projectId, "platformSiteID", "1001", "platformArchiveName", name,
                "branchID", "Master", "platformInfo", "{\"draftStatus\":false}", "userInfo", "{\"name\":\"" + user + "\"}", "permissions", "3");
        assertNotNull(o.get("token"), o.toJSONString());
        return (String) o.get("token");
    }

    /** Creates a project on page 1001 as the user and opens it: [project id, session token]. */
    static String[] project(String user, String name) throws Exception {
        String id = (String) bas(user, "action", "create", "platformSiteID", "1001", "platformArchiveName", name,
                "platformInfo", "{\"draftStatus\":false}").get("platformArchiveID");
        return new String[]{id, open(user, id, name)};
    }

    static void comment(String user, String token, String text, String mentions) throws Exception {
        assertEquals("true", bas(user, "action", "logUserEvent", "token", token, "userEvent",
                "{\"type\":\"addComment\",\"mentions\":" + mentions + ",\"ast\":[\"" + text + "\"]}").get("success"));
    }

    /** The mails written since the last call (their files are removed). */
    static List<String> mails() throws Exception {
        List<String> list = new ArrayList<>();
        File[] files = new File(h.host.home, "mail").listFiles();
        for (File f : files == null ? new File[0] : files) {
            list.add(Files.readString(f.toPath()));
            f.delete();
        }
        return list;
    }

    static List<String> mailsTo(List<String> mails, String user) {
        return mails.stream().filter(m -> m.startsWith("To: " + user + "@example.com\n")).toList();
    }

    /** Alice comments with the AST on a new project of page 1001; the notification mail to bob. */
    static String mailOfAst(String ast) throws Exception {
        String[] p = project("alice", "Styled");
        assertEquals("true", bas("alice", "action", "logUserEvent", "token", p[1], "userEvent",
                "{\"type\":\"addComment\",\"mentions\":null,\"ast\":" + ast + "}").get("success"));
        assertTrue(sched.runNow(NOTIFY).isSuccess());
        return mailsTo(mails(), "bob").get(0);
    }

    @Test
    @Order(1)
    void commentEventsBecomeOneHtmlMailPerOtherWatcher() throws Exception {
        String[] p = project("alice", "Home plan");
        comment("alice", p[1], "Move the <logo> left", "null");
        assertEquals(1, bas.getUserEvents("confluence-server", false).size());
        assertTrue(sched.runNow(NOTIFY).isSuccess());
        List<String> mails = mails();
        assertEquals(1, mails.size(), mails.toString());
        String mail = mailsTo(mails, "bob").get(0);
        assertTrue(mail.contains("Subject: [Torrovel Wireframes for Confluence Notification] 1 New Event on page Wireframes\n"), mail);
        assertTrue(mail.contains("Content-Type: text/html"), mail);
        assertTrue(mail.contains("<b>Alice Archer</b> left") && mail.contains("Move the &lt;logo&gt; left"), mail);
        assertTrue(mail.contains("<a href=" + h.url("/pages/viewpage.action?pageId=1001") + ">Wireframes</a>"), mail);
        assertTrue(bas.getUserEvents("confluence-server", false).isEmpty());
    }

    @Test
    @Order(2)
    void notificationRules() throws Exception {
        String[] p = project("admin", "Rules");
        String bobToken = open("bob", p[0], "Rules");
        comment("admin", p[1], "from admin", "[\"alice\"]");
        comment("bob", bobToken, "from bob", "null");
        // A watcher setting other than null, "all" or "onlyYours" turns mail off; "onlyYours" needs a mention.
        List<JSONObject> events = bas.getUserEvents("confluence-server", false);
        NotificationFlusherManager m = new NotificationFlusherManager(events, NotificationFlusherManager.getProjectMembers(events, "confluence-server", req -> {
            JSONObject res = bas.getUsersInfoAndSettings(req);
            for (Object project : (List<?>) res.get("data")) {
                for (Object u : (List<?>) ((JSONObject) project).get("users")) {
                    ((JSONObject) u).put("setting", ((JSONObject) u).get("id").equals("bob") ? "none" : "onlyYours");
                }
            }
            return res;
        }), "P", "n@example.com", "confluence-server");
        m.execute();
        assertEquals(1, m.get_renderData().size());
        assertEquals("alice@example.com", m.get_renderData().get(0).get("email"));
        assertTrue(m.get_htmlEvents().get(0).contains("from admin") && !m.get_htmlEvents().get(0).contains("from bob"));
        // The job, with no settings: several recipients, one mail each, none of one's own events, none to a non-watcher.
        assertTrue(sched.runNow(NOTIFY).isSuccess());
        List<String> mails = mails();
        assertEquals(2, mails.size(), mails.toString());
        String alice = mailsTo(mails, "alice").get(0), bob = mailsTo(mails, "bob").get(0);
        assertTrue(alice.contains("2 New Events on page Wireframes") && alice.contains("from admin") && alice.contains("from bob"), alice);
        assertTrue(bob.contains("1 New Event on page Wireframes") && bob.contains("from admin") && !bob.contains("from bob"), bob);
    }

    @Test
    @Order(3)
    void aCommentColorGoesIntoTheStyleOnlyAsAPlainColor() throws Exception {
        String mail = mailOfAst("[{\"type\":\"color\",\"color\":\"#d00; font-weight: bold\",\"children\":[\"warm\"]},"
                + "{\"type\":\"color\",\"color\":\"#0a0\",\"children\":[\"green\"]}]");
        assertTrue(mail.contains("<span ><span>warm</span></span><span style=\"color: #0a0;\"><span>green</span></span>"), mail);
        assertFalse(mail.contains("font-weight"), mail);
    }

    @Test
    @Order(3)
    void aCommentSizeIsInPixels() throws Exception {
        String mail = mailOfAst("[{\"type\":\"size\",\"size\":14,\"children\":[\"big\"]},{\"type\":\"size\",\"size\":12.5,\"children\":[\"small\"]}]");
        assertTrue(mail.contains("<span style=\"font-size: 14px;\"><span>big</span></span><span style=\"font-size: 12.5px;\"><span>small</span></span>"), mail);
    }

    @Test
    @Order(4)
    void gardeningRemovesOldArchivesWithoutLiveSessionsUpToMaxTables() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        bas.getAppSetting("BAS_GARDENING_SETTING");
        // BasService has no setter: the setting row (created by getAppSetting) is the plug-in's AppSettings entity.
        AppSettings setting = h.host.get(ActiveObjects.class).find(AppSettings.class, "SETTING_KIND = ?", "BAS_GARDENING_SETTING")[0];
        setting.setSetting("{\"daysEnabled\":[" + today + "],\"days\":5,\"maxTables\":1}");
        setting.save();
        String[] a = project("alice", "Old A"), b = project("alice", "Old B"), live = project("alice", "Old live"), recent = project("alice", "Recent");
        bas("alice", "action", "close", "token", a[1], "noflush", "1");
        bas("alice", "action", "close", "token", b[1], "noflush", "1");
        for (String[] p : List.of(a, b, live)) {
            BasPlatformInfo info = bas.findPlatformInfo(p[0], "1001");
            info.setPlatformInfoTimestamp(System.currentTimeMillis() - 6 * DAY);
            info.save();
        }
        String archiveA = bas.findPlatformInfo(a[0], "1001").getBasArchiveId();
        assertFalse(bas.getBranches(archiveA).isEmpty());
        assertTrue(sched.runNow(GARDEN).isSuccess());
        assertEquals(1, (bas.findPlatformInfo(a[0], "1001") == null ? 1 : 0) + (bas.findPlatformInfo(b[0], "1001") == null ? 1 : 0));
        assertTrue(sched.runNow(GARDEN).isSuccess());
        assertNull(bas.findPlatformInfo(a[0], "1001"));
        assertNull(bas.findPlatformInfo(b[0], "1001"));
        assertTrue(bas.getBranches(archiveA).isEmpty() && bas.getAllInfo(archiveA).isEmpty());
        assertNotNull(bas.findPlatformInfo(live[0], "1001"));
        assertNotNull(bas.findPlatformInfo(recent[0], "1001"));
    }

    @Test
    @Order(5)
    void jobsAreScheduledAtStartUpAndRemovedAtStop() {
        assertEquals(15 * MIN, atStartUp.get(NOTIFY).getSchedule().getIntervalInMillis());
        assertEquals(10 * MIN, atStartUp.get(GARDEN).getSchedule().getIntervalInMillis());
        for (JobConfig c : atStartUp.values()) {
            long first = c.getSchedule().getFirstRunTime().getTime();
            assertTrue(first >= started + 15_000 && first <= System.currentTimeMillis() + 25_000, String.valueOf(first - started));
        }
        assertTrue(sched.getRegisteredJobRunnerKeys().containsAll(List.of(JobRunnerNotification.SCHEDULED_NOTIFICATION_JOB_KEY, JobRunner_BAS_Gardening.SCHEDULED_JOB_GARDENING_KEY)));
        h.close();
        h = null;
        assertNull(sched.getJobDetails(NOTIFY));
        assertNull(sched.getJobDetails(GARDEN));
        assertTrue(sched.getRegisteredJobRunnerKeys().isEmpty());
    }
}
