package examplehost;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Its own host at the root context, where the relative base path is empty (one host per JVM: it keeps statics). */
class MacroPreviewRootContextTest {
    @Test
    void macroPreviewShowsImagesOfTheSiteOnly() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("host.port", Integer.toString(port));
        settings.setProperty("host.baseUrl", "http://127.0.0.1:" + port);
        settings.setProperty("host.home", Files.createTempDirectory("host-home").toString());
        ExampleHost host = ExampleHost.start(settings);
        try {
            String p = host.baseUrl + "/plugins/servlet/com.torrovel.mockups.macro.preview?pngURL=";
            assertTrue(get(p + "/download/attachments/1001/a.png").contains("src=\"/download/attachments/1001/a.png\""));
            String foreign = get(p + "http://example.org/a.png");
            assertTrue(foreign.contains("src=\"/download/resources/com.torrovel.confluence.plugins.mockups/icon_144x144.png\""), foreign);
        } finally {
            host.stop();
        }
    }

    private static String get(String url) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes())).build();
        return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
    }
}
