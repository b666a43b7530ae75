package examplehost;

import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.javartc.RtcRedisMessage;
import com.torrovel.javartc.RtcServer;
import com.torrovel.javartc.RtcServerConfiguration;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** With Redis enabled, a message for a connection held by another RtcServer node goes through the Redis topic. */
class RtcRedisTest {
    static int redisPort;
    static Process redis;
    static HostRunner h;
    static RtcServer node2;

    @BeforeAll
    static void start() throws Exception {
        redisPort = RtcTest.freePort();
        redis = new ProcessBuilder("/usr/bin/redis-server", "--port", "" + redisPort, "--bind", "127.0.0.1", "--save", "")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        h = new HostRunner();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", redisPort)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        RtcTest.enableRtc(h, RtcTest.freePort(), "true", "" + redisPort);
        // a second node, made as RtcServiceManager makes one, on the same Redis and the same BasService
        RtcServerConfiguration config = new RtcServerConfiguration();
        config.setHostname("127.0.0.1");
        config.setPort(RtcTest.freePort());
        config.setPath("/rtc");
        config.setRedisClient(redisClient());
        node2 = new RtcServer(h.host.get(BasService.class), config);
        node2.start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (node2 != null) {
            node2.stop();
            node2.getConfiguration().getRedisClient().shutdown();
        }
        if (h != null) {
            h.close();
        }
        redis.destroy();
        redis.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void aBroadcastReachesAClientOfAnotherNodeThroughRedis() throws Exception {
        JSONObject[] p = RtcTest.project(h);
        // bob's token comes from the host's node and is checked by the second node through Redis
        RtcTest.Ws b = RtcTest.join(h, node2.getConfiguration().getPort(), p[1]);
        RtcTest.call(h, "alice", "createResource", "token", (String) p[0].get("token"), "branchID", "Master",
                "resourceID", UUID.randomUUID().toString(), "data", "{}");
        assertEquals(p[0].get("userID"), b.next("operation", "createResource").get("author"));
    }

    @Test
    void aMessageForAConnectionNoNodeHoldsIsPublishedOnce() throws Exception {
        RedissonClient watcher = redisClient();
        try {
            AtomicInteger published = new AtomicInteger();
            watcher.getTopic("TorrovelRtc").addListener(RtcRedisMessage.class, (channel, m) -> published.incrementAndGet());
            node2.sendMessage("gone", "{}");
            Thread.sleep(1000);
            assertEquals(1, published.get());
        } finally {
            watcher.shutdown();
        }
    }

    @Test
    void aRestartLeavesNoRedisClientBehind() throws Exception {
        int clients = clients(-1);
        // setRtcConfig stops the server and starts it again with a new Redis client
        RtcTest.enableRtc(h, RtcTest.freePort(), "true", "" + redisPort);
        assertEquals(clients, clients(clients));
    }

    static RedissonClient redisClient() {
        Config redisConfig = new Config();
        redisConfig.useSingleServer().setAddress("redis://127.0.0.1:" + redisPort);
        return Redisson.create(redisConfig);
    }

    /** The number of clients of the test's redis-server: once it is the expected one, or (expected -1) once it holds still; at most 5 s. */
    static int clients(int expected) throws Exception {
        int n = -2;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            int m = redisCli("CLIENT", "LIST").split("\n").length;
            if (m == expected || expected < 0 && m == n) {
                return m;
            }
            n = m;
        }
        return n;
    }

    static String redisCli(String... command) throws Exception {
        List<String> args = new ArrayList<>(List.of("/usr/bin/redis-cli", "-p", "" + redisPort));
        args.addAll(List.of(command));
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor(10, TimeUnit.SECONDS);
        return out;
    }
}
