package com.torrovel.confluence.plugins.mockups.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.StubActiveObjects;
import com.atlassian.bandana.StubBandanaManager;
import com.atlassian.confluence.license.StubLicenseService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.StubNotificationManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.StubAttachmentManager;
import com.atlassian.confluence.pages.StubPageManager;
import com.atlassian.confluence.security.StubPermissionManager;
import com.atlassian.confluence.setup.StubBootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.StubUserAccessor;
import com.atlassian.mail.queue.StubMailQueue;
import com.atlassian.sal.api.StubApplicationProperties;
import com.atlassian.sal.api.transaction.StubTransactionTemplate;
import com.atlassian.upm.api.license.StubPluginLicenseManager;
import com.atlassian.user.StubGroupManager;
import com.torrovel.bmpr.TorrovelArchive;
import com.torrovel.bmpr.TorrovelArchiveAO;
import com.torrovel.confluence.plugins.mockups.AppPropertiesMigrationFromBandana;
import com.torrovel.confluence.plugins.mockups.MockupsLicenseManager;
import com.torrovel.confluence.plugins.mockups.MockupsMPLicenseManager;
import com.torrovel.confluence.plugins.mockups.mail.MailServiceImpl;
import com.torrovel.javartc.RtcSubscription;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BasServiceImplTest {
    private static final String R1 = "2278E287-509B-183B-1098-2EC38DDDB7D8";

    @TempDir
    File home;
    private StubActiveObjects ao;
    private StubBandanaManager bandana;
    private StubAttachmentManager attachments;
    private BasServiceImpl bas;
    private final String archive = UUID.randomUUID().toString();

    /** Builds the service as the descriptor does, on a database file that stays in home. */
    @BeforeEach
    void open() {
        StubApplicationProperties props = new StubApplicationProperties("http://127.0.0.1:1/confluence");
        StubGroupManager groups = new StubGroupManager(new HashMap<>());
        bandana = new StubBandanaManager(new File(home, "bandana.properties"));
        MockupsLicenseManager license = new MockupsLicenseManager(new MockupsMPLicenseManager(new StubPluginLicenseManager("key"), props),
                new StubLicenseService(), bandana, groups, props);
        StubPageManager pages = new StubPageManager(home);
        ao = new StubActiveObjects(new File(home, "ao.db"));
        attachments = new StubAttachmentManager(home, pages);
        bas = new BasServiceImpl(ao, pages, attachments, new StubBootstrapManager(home),
                new StubNotificationManager(), new MailServiceImpl(new StubMailQueue(new File(home, "mail"))), props,
                new StubPermissionManager(groups), license, new StubUserAccessor(new HashMap<>()), new StubTransactionTemplate());
    }

    @AfterEach
    void close() {
        ao.close();
    }

    private static JSONObject first(JSONObject dump, String list) {
        return (JSONObject) ((JSONArray) dump.get(list)).get(0);
    }

    @Test
    void dumpLoadedAndReadBackAfterReopen() throws Exception {
        JSONObject dump = TorrovelArchive.getEmptyTemplateDump();
        first(dump, "Resources").put("data", "{\"mockup\":1}");
        bas.createFromDump(archive, dump);
        close();
        open();
        TorrovelArchiveAO back = new TorrovelArchiveAO(bas, archive);
        JSONObject toc = back.getToc("All");
        assertEquals(5L, ((JSONObject) toc.get("Info")).get("ArchiveRevision"));
        assertEquals(dump.get("Branch"), toc.get("Branch"));
        assertEquals(dump.get("Thumbnails"), toc.get("Thumbnails"));
        assertEquals(R1, first(toc, "Resources").get("ID"));
        assertEquals("{\"mockup\":1}", first(back.dump("Master"), "Resources").get("data"));
    }

    /** A project file that is no database fails to load, and its temp copy is removed all the same. */
    @Test
    void failedLoadLeavesNoTempFile() throws Exception {
        String page = Long.toString(System.nanoTime());
        ContentEntityObject content = new ContentEntityObject();
        content.setId(Long.parseLong(page));
        Attachment bad = new Attachment();
        bad.setFileName("Bad.bmpr");
        bad.setContainer(content);
        attachments.saveAttachment(bad, null, new ByteArrayInputStream("not a project".getBytes()));
        assertThrows(Exception.class, () -> bas.loadBmprFromPlatform(page, "att" + bad.getId(), page, "Bad.bmpr", ""));
        // with no host bootstrap manager registered, TempFile writes to java.io.tmpdir
        String[] left = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("torrovel_" + page + "_"));
        assertEquals(0, left.length);
    }

    @Test
    void resourceWriteRaisesRevision() throws Exception {
        bas.createFromDump(archive, TorrovelArchive.getEmptyTemplateDump());
        TorrovelArchiveAO ar = new TorrovelArchiveAO(bas, archive);
        assertEquals(6L, ar.setResourceData(R1, "Master", "new").get("archiveRevision"));
        assertEquals("new", ar.getResourceData(R1, "Master").get("data"));
        JSONObject miss = ar.setResourceData(UUID.randomUUID().toString(), "Master", "x");
        assertNotNull(miss.get("error"));
        assertEquals(6L, miss.get("archiveRevision"));
    }

    @Test
    void deleteResourcesByInList() throws Exception {
        String other = UUID.randomUUID().toString();
        String r2 = UUID.randomUUID().toString();
        String r3 = UUID.randomUUID().toString();
        bas.createFromDump(archive, TorrovelArchive.getEmptyTemplateDump());
        bas.createFromDump(other, TorrovelArchive.getEmptyTemplateDump());
        TorrovelArchiveAO ar = new TorrovelArchiveAO(bas, archive);
        ar.createResource(r2, "Master", null, "2");
        ar.createResource(r3, "Master", null, "3");
        assertEquals(8L, ar.deleteResources(new String[] {R1, r2}, "Master").get("archiveRevision"));
        assertEquals(r3, bas.getAllResources(archive).get(0).getResourceId());
        assertEquals(1, bas.getAllResources(archive).size());
        assertEquals(1, bas.getAllResources(other).size());
    }

    @Test
    void expiredSubscriptionsFoundByEitherExpiration() throws Exception {
        Instant now = Instant.now();
        bas.createOrUpdateSubscriptionExpiration("c1", archive, now.plusSeconds(60));
        bas.createOrUpdateSubscriptionExpiration("c2", archive, now.minusSeconds(60));
        bas.createOrUpdateSubscriptionExpiration("c3", archive, now.plusSeconds(60));
        RtcSubscription[] all = bas.getAllSubscriptionsForChannel(archive);
        for (RtcSubscription s : all) {
            s.setUserId("u" + s.getConnectionId());
            s.setUserInfoExpiration(now.plusSeconds(s.getConnectionId().equals("c3") ? -60 : 60).toString());
        }
        bas.updateSubscriptionUserInfo(all);
        String[] expired = Arrays.stream(bas.getExpiredSubscriptions()).map(RtcSubscription::getConnectionId).sorted().toArray(String[]::new);
        assertEquals(Arrays.asList("c2", "c3"), Arrays.asList(expired));
        assertEquals(Arrays.asList("uc1"), Arrays.asList(bas.getActiveUsers(archive)));
    }

    @Test
    void gardeningRemovesUntouchedArchiveWithoutSession() throws Exception {
        String idle = UUID.randomUUID().toString();
        bas.createFromDump(archive, TorrovelArchive.getEmptyTemplateDump());
        bas.createFromDump(idle, TorrovelArchive.getEmptyTemplateDump());
        bas.addPlatformInfo(archive, "att1", "site", "a.bmpr", "");
        bas.addPlatformInfo(idle, "att2", "site", "b.bmpr", "");
        bas.addSession("alice", "{\"name\":\"alice\"}", archive, "ROLE_EDITOR");
        for (BasPlatformInfo info : bas.allPlatformInfo()) {
            info.setPlatformInfoTimestamp(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
            info.save();
        }
        bas.tablesGardening(31, new int[0], 0);
        assertNull(bas.findPlatformInfo(idle));
        assertTrue(bas.getAllResources(idle).isEmpty() && bas.getAllInfo(idle).isEmpty());
        assertNotNull(bas.findPlatformInfo(archive));
        assertEquals(1, bas.getAllResources(archive).size());
    }

    @Test
    void redisSettingWritableOnFreshDatabase() {
        bas.setRedisHost("redis.example");
        bas.setRedisPort("7000");
        JSONObject setting = bas.getRedisSetting(BasServiceImpl.APP_SETTING_REDIS);
        assertEquals("redis.example", setting.get("redisSingleServer"));
        assertEquals("7000", setting.get("redisPort"));
        assertEquals("false", setting.get("redisEnabled"));
    }

    @Test
    void settingsStoreReadsDatabaseFirstThenCopiesBandana() {
        AppPropertiesMigrationFromBandana store = new AppPropertiesMigrationFromBandana(bandana, ao);
        assertEquals("", store.getString("k"));
        bandana.setValue(new ConfluenceBandanaContext(), "k", "old");
        assertEquals("old", store.getString("k"));
        bandana.setValue(new ConfluenceBandanaContext(), "k", "newer");
        assertEquals("old", store.getString("k"));
        store.setString("k", "set");
        assertEquals("set", store.getString("k"));
    }
}
