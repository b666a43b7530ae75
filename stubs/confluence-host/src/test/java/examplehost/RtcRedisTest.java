package examplehost;

import com.torrovel.confluence.plugins.mockups.ao.BasService;
import com.torrovel.javartc.RtcServer;
import com.torrovel.javartc.RtcServerConfiguration;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.config.Config;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** With Redis enabled, a message for a connection held by another RtcServer node goes through the Redis topic. */
class RtcRedisTest {
    @Test
    void aBroadcastReachesAClientOfAnotherNodeThroughRedis() throws Exception {
        int redisPort = RtcTest.freePort();
        Process redis = new ProcessBuilder("/usr/bin/redis-server", "--port", "" + redisPort, "--bind", "127.0.0.1", "--save", "")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        RtcServer node2 = null;
        try (HostRunner h = new HostRunner()) {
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
            Config redisConfig = new Config();
            redisConfig.useSingleServer().setAddress("redis://127.0.0.1:" + redisPort);
            config.setRedisClient(Redisson.create(redisConfig));
            node2 = new RtcServer(h.host.get(BasService.class), config);
            node2.start();

            JSONObject[] p = RtcTest.project(h);
            // bob's token comes from the host's node and is checked by the second node through Redis
            RtcTest.Ws b = RtcTest.join(h, config.getPort(), p[1]);
            RtcTest.call(h, "alice", "createResource", "token", (String) p[0].get("token"), "branchID", "Master",
                    "resourceID", UUID.randomUUID().toString(), "data", "{}");
            assertEquals(p[0].get("userID"), b.next("operation", "createResource").get("author"));
        } finally {
            if (node2 != null) {
                node2.stop();
                node2.getConfiguration().getRedisClient().shutdown();
            }
            redis.destroy();
            redis.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
