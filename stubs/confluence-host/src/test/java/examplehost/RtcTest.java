package examplehost;

import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.javartc.RtcSubscription;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Real-time collaboration in the running host: admin settings, join/heartbeat/presence/leave, broadcasts. */
class RtcTest {
    static HostRunner h;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        h = new HostRunner();
        port = freePort();
        // the first setRtcConfig on a fresh host, with every parameter the admin page sends
        enableRtc(h, port, "false", "6379");
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    @Test
    void adminReadsResetsAndSetsTheConfig() throws Exception {
        JSONObject config = call(h, "admin", "getRtcConfig");
        assertEquals("ws://127.0.0.1:" + port, config.get("socketURL"));
        assertEquals("/rtc", config.get("rtcPath"));
        assertEquals(true, config.get("enabledStatus"));
        assertEquals("request not valid", call(h, "admin", "resetRtcConfig", "atl_token", "wrong").get("error"));
        assertEquals("Unauthorized admin user", call(h, "alice", "resetRtcConfig").get("error"));
        JSONObject reset = call(h, "admin", "resetRtcConfig", "atl_token", h.xsrfToken("admin"));
        assertEquals("ws", reset.get("protocol"));
        assertEquals("127.0.0.1", reset.get("hostname"));
        assertEquals("/socket.io", reset.get("path"));
        assertEquals("9083", reset.get("port"));
        assertEquals(false, reset.get("redisEnabled"));
        call(h, "admin", "setRtcEnabledStatus", "status", "false", "atl_token", h.xsrfToken("admin"));
        assertEquals(false, call(h, "admin", "getRtcConfig").get("enabledStatus"));
        enableRtc(h, port, "false", "6379");
        assertNotNull(new Ws(port).ws);
    }

    @Test
    void joinHeartbeatPresenceAndLeave() throws Exception {
        JSONObject[] p = project(h);
        Ws a = join(h, port, p[0]), b = join(h, port, p[1]);
        a.next("type", "presence");
        assertEquals("[alice, bob]", users(p[0]));
        b.send("leave", (String) p[1].get("rtcChannel"));
        a.next("type", "presence");
        assertEquals("[alice]", users(p[0]));
    }

    @Test
    void theOthersAreToldOnceWhenTheGardeningDropsASubscriberWhoseHeartbeatsStopped() throws Exception {
        JSONObject[] p = project(h);
        Ws a = join(h, port, p[0]);
        join(h, port, p[1]);
        a.next("type", "presence");
        // bob's user info runs out, as when his heartbeats stop; the periodic gardening clears it and tells alice
        for (RtcSubscription s : subscriptions(p[1])) {
            s.setUserInfoExpiration(Instant.now().minusSeconds(1).toString());
            s.save();
        }
        a.next("type", "presence");
        // his user is gone from the subscription, so no later gardening or heartbeat tells it again
        assertEquals(0, subscriptions(p[1]).size());
    }

    @Test
    void joinWithAnInvalidTokenIsRefusedAndClosed() throws Exception {
        Ws w = new Ws(port);
        w.ws.sendText("{\"action\":\"join\",\"channel\":\"" + UUID.randomUUID() + "\",\"auth_token\":\"forged\"}", true);
        w.next("error", "invalid_auth_token");
        w.closed.get(10, TimeUnit.SECONDS);
    }

    @Test
    void aWriteReachesTheOtherClientsOnTheChannel() throws Exception {
        JSONObject[] p = project(h);
        Ws b = join(h, port, p[1]);
        String token = (String) p[0].get("token");
        call(h, "alice", "createResource", "token", token, "branchID", "Master", "resourceID", UUID.randomUUID().toString(), "data", "{}");
        JSONObject m = b.next("operation", "createResource");
        assertEquals("message", m.get("type"));
        assertEquals(p[0].get("userID"), m.get("author"));
        assertEquals(call(h, "alice", "getArchiveRevision", "token", token).get("archiveRevision").toString(), m.get("archiveRevision"));
    }

    /** The subscriptions on the session's channel that hold the session's user. */
    private static List<RtcSubscription> subscriptions(JSONObject session) throws Exception {
        return Arrays.stream(h.host.get(BasService.class).getAllSubscriptionsForChannel((String) session.get("rtcChannel")))
                .filter(s -> session.get("userID").equals(s.getUserId())).toList();
    }

    private static String users(JSONObject session) throws Exception {
        JSONArray users = (JSONArray) call(h, "alice", "getUsersList", "token", (String) session.get("token")).get("users");
        return users.stream().map(u -> ((JSONObject) ((JSONObject) u).get("userInfo")).get("name")).sorted().toList().toString();
    }

    static void enableRtc(HostRunner h, int port, String redisEnabled, String redisPort) throws Exception {
        String xsrf = h.xsrfToken("admin");
        assertEquals("ok", call(h, "admin", "setRtcEnabled", "status", "true", "atl_token", xsrf).get("success"));
        assertEquals("ok", call(h, "admin", "setRtcEnabledStatus", "status", "true", "atl_token", xsrf).get("success"));
        JSONObject set = call(h, "admin", "setRtcConfig", "atl_token", xsrf, "protocol", "http", "hostname", "127.0.0.1", "path", "/rtc",
                "port", "" + port, "rpPort", "" + port, "redisEnabled", redisEnabled, "redisSingleServer", "127.0.0.1", "redisPort", redisPort);
        assertEquals("ok", set.get("success"), set.toString());
    }

    /** A new project opened by alice and by bob: their BAS sessions. */
    static JSONObject[] project(HostRunner h) throws Exception {
        String archive = (String) call(h, "alice", "create", "platformSiteID", "1001", "platformInfo", "{\"draftStatus\":false}").get("platformArchiveID");
        JSONObject[] sessions = new JSONObject[2];
        for (int i = 0; i < 2; i++) {
            String user = i == 0 ? "alice" : "bob";
            sessions[i] = call(h, user, "open", "platformArchiveID", archive, "platformSiteID", "1001", "permissions", "3", "platformInfo", "{}",
                    "userInfo", "{\"name\":\"" + user + "\",\"displayName\":\"" + user + "\"}");
            sessions[i].put("user", user);
        }
        return sessions;
    }

    /**
     * A WebSocket client joined on the session's channel with a token from getRTCAuthToken (the BAS session token as Bearer,
     * beside the login cookie), then present after its heartbeat (its own presence notice is awaited).
     */
    static Ws join(HostRunner h, int port, JSONObject session) throws Exception {
        String channel = (String) session.get("rtcChannel");
        HttpRequest req = HttpRequest.newBuilder(URI.create(h.url("/plugins/servlet/bas?action=getRTCAuthToken")))
                .header("Authorization", "Bearer " + session.get("token")).build();
        String body = h.client((String) session.get("user")).send(req, HttpResponse.BodyHandlers.ofString()).body();
        Ws w = new Ws(port);
        w.ws.sendText("{\"action\":\"join\",\"channel\":\"" + channel + "\",\"auth_token\":\"" + parse(body).get("token") + "\"}", true).join();
        w.send("heartbeat", channel);
        w.next("type", "presence");
        return w;
    }

    static JSONObject call(HostRunner h, String user, String action, String... params) throws Exception {
        return h.bas(user, Stream.concat(Stream.of("action", action), Arrays.stream(params)).toArray(String[]::new));
    }

    static JSONObject parse(String json) throws Exception {
        return (JSONObject) new JSONParser().parse(json);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A JDK WebSocket client on the RTC server that queues the text messages it gets. */
    static class Ws implements WebSocket.Listener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        final StringBuilder part = new StringBuilder();
        final WebSocket ws;

        Ws(int port) throws Exception {
            ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/rtc"), this).get(10, TimeUnit.SECONDS);
        }

        void send(String action, String channel) {
            ws.sendText("{\"action\":\"" + action + "\",\"channel\":\"" + channel + "\"}", true).join();
        }

        /** The next message whose key has the value (others skipped); fails after 10 s. */
        JSONObject next(String key, String value) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                String m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull(m, "no message with " + key + "=" + value);
                if (value.equals(parse(m).get(key))) {
                    return parse(m);
                }
            }
        }

        @Override
        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                messages.add(part.toString());
                part.setLength(0);
            }
            w.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
            closed.complete(code);
            return null;
        }

        @Override
        public void onError(WebSocket w, Throwable error) {
            closed.complete(-1);
        }
    }
}
