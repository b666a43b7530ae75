package examplehost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.torrovel.confluence.plugins.mockups.ao.AppSettings;
import com.torrovel.confluence.plugins.mockups.ao.BasService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigureActionTest {
    static final String P = "/admin/plugins/mockups/";
    static HostRunner h;

    @BeforeAll
    static void start() throws Exception {
        h = new HostRunner();
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /** POST of the action as the user; "token" in kv stands for the admin's atl_token read from the page. */
    static HttpResponse<String> post(String user, String action, String... kv) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1].equals("token") ? token() : kv[i + 1]);
        }
        return h.call(user, "POST", P + action + ".action", params);
    }

    static String token() throws Exception {
        Matcher m = Pattern.compile("name=\"atl_token\" value=\"(\\w+)\"").matcher(view("").body());
        assertTrue(m.find());
        return m.group(1);
    }

    static HttpResponse<String> view(String query) throws Exception {
        HttpResponse<String> r = h.get("admin", P + "configure.action" + query);
        assertEquals(200, r.statusCode(), r.body());
        return r;
    }

    static String cell(String body, String id) {
        Matcher m = Pattern.compile("id=\"" + id + "\">([^<]*)<").matcher(body);
        assertTrue(m.find(), id);
        return m.group(1);
    }

    static String license(String user) throws Exception {
        return h.get(user, "/plugins/servlet/bas?action=license&userID=" + user).body();
    }

    @Test
    void viewShowsTheSettingsAndItsForms() throws Exception {
        String b = view("").body();
        assertTrue(b.contains("5.0.102 (build date: "), b);
        assertEquals("true", cell(b, "trial"));
        assertEquals("false", cell(b, "disabled"));
        assertTrue(Long.parseLong(cell(b, "days-left")) >= 29);
        assertEquals("false", cell(b, "marketplace"));
        assertEquals(h.url("/plugins/servlet/bas/"), cell(b, "bas-url"));
        HostRunner.form(b, "post", "saveconfigure.action", "atl_token", "companyName", "serialKey");
        HostRunner.form(b, "post", "savemarketplace.action", "atl_token", "license");
        assertTrue(!b.contains("$action") && !b.contains("class=\"error\""), b);
        HostRunner.form(b, "post", "configure.action", "atl_token", "rtcProtocol", "rtcHostname", "rtcPath", "rtcServerPort",
                "rtcRpPort", "rtcEnabledStatus", "rtcEnabled", "editorsGroupName");
        String bas = h.url("/plugins/servlet/bas/");
        HostRunner.form(b, "post", bas, "action=setRtcConfig", "atl_token", "protocol", "hostname", "path", "port", "rpPort",
                "redisEnabled", "redisPort", "redisSingleServer");
        HostRunner.form(b, "post", bas, "action=setRtcEnabled", "atl_token", "status");
        HostRunner.form(b, "post", bas, "action=resetRtcConfig", "atl_token");
    }

    @Test
    void rtcFieldsBoundFromTheRequestAreStored() throws Exception {
        view("?rtcHostname=rtc.example.org&rtcPath=/rtc&rtcServerPort=9444&rtcRpPort=443&rtcProtocol=https");
        String b = view("").body();
        assertEquals("rtc.example.org", cell(b, "rtc-hostname"));
        assertEquals("/rtc", cell(b, "rtc-path"));
        assertEquals("9444", cell(b, "rtc-port"));
        assertEquals("443", cell(b, "rtc-rp-port"));
        assertEquals("https", cell(b, "rtc-protocol"));
    }

    @Test
    void aRedisSettingWithoutItsEnabledEntryShowsAsDisabled() throws Exception {
        h.host.get(BasService.class).getRedisSetting("TORROVEL_REDIS_SETTING");
        AppSettings setting = h.host.get(ActiveObjects.class).find(AppSettings.class, "SETTING_KIND = ?", "TORROVEL_REDIS_SETTING")[0];
        setting.setSetting("{\"redisSingleServer\":\"127.0.0.1\",\"redisPort\":\"6379\"}");
        setting.save();
        String b = view("").body();
        assertTrue(b.contains("<p>Enabled: false, host: 127.0.0.1, port: 6379</p>"), b);
    }

    @Test
    void saveRefusesAKeyThatDoesNotDecode() throws Exception {
        String b = post("admin", "saveconfigure", "atl_token", "token", "companyName", "Acme", "serialKey", "not-a-key").body();
        assertTrue(b.contains("Invalid Torrovel license information. Your current license was not affected."), b);
        assertEquals("", cell(b, "company"));
        assertEquals("true", cell(b, "trial"));
        assertTrue(license("alice").contains("\"active\""));
    }

    @Test
    void saveMarketplaceRemovesAnEmptyLicenceAndRefusesAnyOther() throws Exception {
        String b = post("admin", "savemarketplace", "license", "").body();
        assertTrue(b.contains("Your Atlassian Marketplace license has successfully been removed."), b);
        b = post("admin", "savemarketplace", "license", "AAABLicenceText").body();
        assertTrue(b.contains("The Atlassian Marketplace license you have submitted is invalid. Your license has not been updated."), b);
        assertEquals("false", cell(b, "marketplace"));
    }

    @Test
    void nonAdministratorsAndMissingTokensAreRefused() throws Exception {
        assertEquals(403, h.get("alice", P + "configure.action?rtcHostname=evil.example.org").statusCode());
        assertEquals(403, h.call("alice", "POST", P + "saveconfigure.action", Map.of("serialKey", "DISABLED", "companyName", "x")).statusCode());
        assertEquals(403, h.call("alice", "POST", P + "savemarketplace.action", Map.of("license", "")).statusCode());
        assertEquals(401, h.get(null, P + "configure.action").statusCode());
        assertEquals(403, post("admin", "saveconfigure", "companyName", "x", "serialKey", "DISABLED").statusCode());
        assertEquals(403, post("admin", "saveconfigure", "atl_token", "wrong", "companyName", "x", "serialKey", "DISABLED").statusCode());
        String b = view("").body();
        assertEquals("false", cell(b, "disabled"));
        assertFalse(b.contains("evil.example.org"), b);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void theDisabledKeyIsStoredAndThenNobodyMayEdit() throws Exception {
        assertTrue(license("admin").contains("\"active\""));
        String b = post("admin", "saveconfigure", "atl_token", "token", "companyName", "Acme", "serialKey", "DISABLED").body();
        assertTrue(b.contains("Torrovel license information updated successfully."), b);
        b = view("").body();
        assertEquals("true", cell(b, "disabled"));
        assertEquals("Acme", cell(b, "company"));
        assertTrue(b.contains(">DISABLED</textarea>"), b);
        for (String user : new String[]{"admin", "alice"}) {
            assertTrue(license(user).contains("\"cannot edit\""), user);
        }
    }
}
