package examplehost;

import com.atlassian.struts.xsrf.SimpleXsrfTokenGenerator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: the example host started in-process on a free port with a fresh home, and one HTTP client (cookie jar) per user. */
public class HostRunner implements AutoCloseable {
    public final ExampleHost host;
    private final Map<String, HttpClient> clients = new HashMap<>();

    public HostRunner() throws Exception {
        Path home = Files.createTempDirectory("host-home");
        Properties settings = new Properties();
        settings.setProperty("host.port", "0");
        settings.setProperty("host.home", home.toString());
        host = ExampleHost.start(settings);
    }

    public String url(String path) {
        return host.baseUrl + path;
    }

    /** GET (params null) or POST of a path under the base URL, as the user (null: no login); [status, body]. */
    public HttpResponse<String> call(String user, String method, String path, Map<String, String> params) throws IOException, InterruptedException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)));
        if (method.equals("POST")) {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        } else {
            b = HttpRequest.newBuilder(URI.create(url(path) + (form.length() == 0 ? "" : (path.contains("?") ? "&" : "?") + form)));
        }
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return client(user).send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String user, String path) throws IOException, InterruptedException {
        return call(user, "GET", path, null);
    }

    /** POST to BasServlet as the user with key/value pairs; the JSON answer. */
    public JSONObject bas(String user, String... kv) throws IOException, InterruptedException {
        return (JSONObject) JSONValue.parse(call(user, "POST", "/plugins/servlet/bas", pairs(kv)).body());
    }

    public static Map<String, String> pairs(String... kv) {
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    /** The page's form with that method and target holding every field (name, or name=value for a fixed value); fails if none. */
    public static String form(String page, String method, String target, String... fields) {
        Matcher m = Pattern.compile("<form method=\"" + method + "\" action=\"" + Pattern.quote(target) + "\">.*?</form>", Pattern.DOTALL).matcher(page);
        while (m.find()) {
            String form = m.group();
            if (Arrays.stream(fields).allMatch(f -> form.contains("name=\"" + f.replace("=", "\" value=\"") + "\""))) {
                return form;
            }
        }
        throw new AssertionError("no " + method + " form to " + target + " with " + Arrays.toString(fields) + " in " + page);
    }

    public HttpClient client(String user) {
        return clients.computeIfAbsent(String.valueOf(user), k -> HttpClient.newBuilder().cookieHandler(new CookieManager()).build());
    }

    /** The user's XSRF token as the host's pages give it (SimpleXsrfTokenGenerator keeps it in the user's HTTP session). */
    public String xsrfToken(String user) throws IOException, InterruptedException {
        get(user, "/plugins/servlet/bas?action=health");
        String id = ((CookieManager) client(user).cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals("JSESSIONID")).findFirst().orElseThrow().getValue();
        SessionHandler sessions = ((ServletContextHandler) host.server.getHandler()).getSessionHandler();
        HttpSession session = sessions.getSession(sessions.getSessionIdManager().getId(id));
        return new SimpleXsrfTokenGenerator().generateToken((HttpServletRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> session));
    }

    @Override
    public void close() {
        host.stop();
    }
}
