// The example host: a stand-in for the wiki host program. It creates the stand-in host services, loads the
// plug-in from its atlassian-plugin.xml (components and modules by constructor injection) and serves it over
// HTTP with embedded Jetty. It does the host's part and no more.
package examplehost;

import com.atlassian.activeobjects.external.StubActiveObjects;
import com.atlassian.bandana.StubBandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.service.StubDraftService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.license.StubLicenseService;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.mail.notification.StubNotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.StubAttachmentManager;
import com.atlassian.confluence.pages.StubPageManager;
import com.atlassian.confluence.pages.attachments.ImageDetailsManager;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.StubPermissionManager;
import com.atlassian.confluence.setup.StubBootstrapManager;
import com.atlassian.confluence.setup.settings.StubSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.StubUser;
import com.atlassian.confluence.user.StubUserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.StubXhtmlContent;
import com.atlassian.mail.queue.StubMailQueue;
import com.atlassian.sal.api.StubApplicationProperties;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.transaction.StubTransactionTemplate;
import com.atlassian.scheduler.StubSchedulerService;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.struts.xsrf.SimpleXsrfTokenGenerator;
import com.atlassian.struts.xsrf.XsrfProtectionRequired;
import com.atlassian.templaterenderer.StubTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.StubPluginLicenseManager;
import com.atlassian.user.StubGroupManager;
import com.atlassian.webresource.api.assembler.StubPageBuilderService;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExampleHost {
    public static final String PLUGIN_KEY = "com.torrovel.confluence.plugins.mockups";

    public final File home;
    public final String baseUrl;
    final Server server;
    private final List<Object> instances = new ArrayList<>();
    private final Map<String, Class<?>> componentClasses = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Macro> xhtmlMacros = new HashMap<>();
    private final Map<String, MacroMigration> migrators = new HashMap<>();
    private final List<String[]> webItems = new ArrayList<>();
    private final List<BaseConfluenceCondition> conditions = new ArrayList<>();
    private final Map<String, Element> actions = new HashMap<>();
    private final Map<String, String> downloads = new HashMap<>();

    /** Settings are system properties: host.port (0 = a free port), host.baseUrl, host.home, host.data. */
    public static void main(String[] args) throws Exception {
        ExampleHost host = start(System.getProperties());
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Host started at " + host.baseUrl);
        host.server.join();
    }

    public static ExampleHost start(Properties settings) throws Exception {
        ExampleHost host = new ExampleHost(settings);
        host.server.start();
        for (Object o : host.instances) {
            if (o instanceof LifecycleAware) {
                ((LifecycleAware) o).onStart();
            }
        }
        return host;
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A host service or plug-in component of the given type. */
    public <T> T get(Class<T> type) {
        return type.cast(resolve(type));
    }

    public void stop() {
        for (Object o : instances) {
            if (o instanceof LifecycleAware) {
                ((LifecycleAware) o).onStop();
            }
        }
        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        get(StubSchedulerService.class).shutdown();
        get(StubActiveObjects.class).close();
    }

    private ExampleHost(Properties settings) throws Exception {
        int port = Integer.parseInt(settings.getProperty("host.port", "8090"));
        home = new File(settings.getProperty("host.home", "host-home")).getAbsoluteFile();
        home.mkdirs();
        if (System.getProperty("catalina.base") == null) {
            System.setProperty("catalina.base", home.getPath());
        }
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(settings.getProperty("host.bind", "127.0.0.1"));
        connector.setPort(port);
        server.addConnector(connector);
        if (port == 0) {
            connector.open();
            port = connector.getLocalPort();
        }
        baseUrl = settings.getProperty("host.baseUrl", "http://127.0.0.1:" + port + "/confluence");
        createServices(settings.getProperty("host.data"));
        loadPlugin();
    }

    private void createServices(String dataFile) throws Exception {
        JSONObject data;
        try (Reader r = dataFile != null ? new FileReader(dataFile, StandardCharsets.UTF_8)
                : new InputStreamReader(ExampleHost.class.getResourceAsStream("/host-data.json"), StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(r);
        }
        Map<String, StubUser> users = new LinkedHashMap<>();
        Map<String, Set<String>> groups = new HashMap<>();
        for (Object o : (JSONArray) data.get("users")) {
            JSONObject u = (JSONObject) o;
            String name = (String) u.get("name");
            users.put(name, new StubUser(name, (String) u.get("fullName"), (String) u.get("email")));
            passwords.put(name, (String) u.get("password"));
            for (Object g : (JSONArray) u.get("groups")) {
                groups.computeIfAbsent((String) g, k -> new HashSet<>()).add(name);
            }
        }
        StubUserAccessor userAccessor = new StubUserAccessor(users);
        StubGroupManager groupManager = new StubGroupManager(groups);
        StubPageManager pageManager = new StubPageManager(home);
        StubNotificationManager notificationManager = new StubNotificationManager();
        for (Object o : (JSONArray) data.get("pages")) {
            JSONObject p = (JSONObject) o;
            Page page = pageManager.addPage((Long) p.get("id"), (String) p.get("space"), (String) p.get("title"), (String) p.get("body"));
            if (p.get("watchers") != null) {
                for (Object w : (JSONArray) p.get("watchers")) {
                    notificationManager.watch(page, users.get((String) w));
                }
            }
        }
        StubXhtmlContent xhtmlContent = new StubXhtmlContent();
        StubDraftService draftService = new StubDraftService(pageManager);
        if (data.get("drafts") != null) {
            for (Object o : (JSONArray) data.get("drafts")) {
                JSONObject d = (JSONObject) o;
                draftService.addDraft(new Draft((Long) d.get("id"), (String) d.get("space"), (String) d.get("title"), (String) d.get("body")));
            }
        }
        instances.add(new StubActiveObjects(new File(home, "activeobjects.db")));
        instances.add(new StubBandanaManager(new File(home, "bandana.properties")));
        instances.add(userAccessor);
        instances.add(groupManager);
        instances.add(new StubPermissionManager(groupManager));
        instances.add(pageManager);
        instances.add(new StubAttachmentManager(home, pageManager));
        instances.add(notificationManager);
        instances.add(draftService);
        instances.add(xhtmlContent);
        instances.add(new StubApplicationProperties(baseUrl));
        instances.add(new StubSettingsManager(baseUrl));
        StubBootstrapManager bootstrapManager = new StubBootstrapManager(home);
        instances.add(bootstrapManager);
        instances.add(new StubLicenseService());
        instances.add(new StubPluginLicenseManager(PLUGIN_KEY));
        instances.add(new StubMailQueue(new File(home, "mail")));
        instances.add(new StubTemplateRenderer());
        instances.add(new StubSchedulerService());
        instances.add(new StubPageBuilderService());
        instances.add(new StubTransactionTemplate());
        // Every call on this ImageDetailsManager returns null, so a method with a primitive return
        // type would throw, where the host's manager answers from its stored image details.
        instances.add(Proxy.newProxyInstance(ExampleHost.class.getClassLoader(), new Class<?>[]{ImageDetailsManager.class}, (p, m, a) -> null));
        ContainerManager.registerComponent("userAccessor", userAccessor);
        ContainerManager.registerComponent("draftService", draftService);
        ContainerManager.registerComponent("xhtmlContent", xhtmlContent);
        ContainerManager.registerComponent("accessModeService", new AccessModeService());
        ContainerManager.registerComponent("bootstrapManager", bootstrapManager);
    }

    /** The host's access mode: never read-only here. */
    public static class AccessModeService {
        public boolean isReadOnlyAccessModeEnabled() {
            return false;
        }
    }

    private void loadPlugin() throws Exception {
        Element root;
        try (InputStream in = ExampleHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Element e : children(root, "component")) {
            componentClasses.put(e.getAttribute("key"), Class.forName(e.getAttribute("class")));
        }
        for (Class<?> c : componentClasses.values()) {
            resolve(c);
        }
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(new URL(baseUrl).getPath());
        context.addFilter(new FilterHolder((Filter) (req, resp, chain) -> login((HttpServletRequest) req, (HttpServletResponse) resp, chain)),
                "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element e : children(root, "servlet")) {
            HttpServlet servlet = (HttpServlet) create(Class.forName(e.getAttribute("class")));
            String pattern = children(e, "url-pattern").get(0).getTextContent().trim();
            ServletHolder holder = new ServletHolder(servlet);
            context.addServlet(holder, "/plugins/servlet" + pattern);
            context.addServlet(holder, "/plugins/servlet" + pattern + "/*");
        }
        for (Element e : children(root, "xhtml-macro")) {
            xhtmlMacros.put(e.getAttribute("name"), (Macro) create(Class.forName(e.getAttribute("class"))));
        }
        for (Element e : children(root, "macro")) {
            // Wiki-renderer macros are only built, which checks that their dependencies resolve;
            // pages here never run them, while the host renders them in wiki markup.
            create(Class.forName(e.getAttribute("class")));
        }
        for (Element e : children(root, "macro-migrator")) {
            migrators.put(e.getAttribute("macro-name"), (MacroMigration) create(Class.forName(e.getAttribute("class"))));
        }
        for (Element e : children(root, "web-item")) {
            // Each web-item needs a condition element and only the first one is used, whereas the
            // host also takes items with no condition or with several.
            Element condition = children(e, "condition").get(0);
            conditions.add((BaseConfluenceCondition) create(Class.forName(condition.getAttribute("class"))));
            webItems.add(new String[]{e.getAttribute("key"), children(e, "label").get(0).getTextContent().trim(),
                    children(e, "link").get(0).getTextContent().trim()});
        }
        for (Element xwork : children(root, "xwork")) {
            for (Element pkg : children(xwork, "package")) {
                for (Element action : children(pkg, "action")) {
                    actions.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action", action);
                }
            }
        }
        for (Element e : children(root, "resource")) {
            downloads.put(e.getAttribute("name"), e.getAttribute("location"));
        }
        context.addServlet(new ServletHolder(new PageServlet()), "/pages/*");
        context.addServlet(new ServletHolder(new ActionServlet()), "/admin/*");
        context.addServlet(new ServletHolder(new DownloadServlet()), "/download/*");
        server.setHandler(context);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private Object resolve(Class<?> type) {
        for (Object o : instances) {
            if (type.isInstance(o)) {
                return o;
            }
        }
        for (Class<?> c : componentClasses.values()) {
            if (type.isAssignableFrom(c)) {
                Object o = create(c);
                instances.add(o);
                return o;
            }
        }
        return null;
    }

    /** Creates a class by constructor injection (by parameter type), then fills its setters the same way. */
    private Object create(Class<?> c) {
        try {
            Constructor<?> ctor = c.getConstructors()[0];
            for (Constructor<?> k : c.getConstructors()) {
                if (k.getParameterCount() > ctor.getParameterCount()) {
                    ctor = k;
                }
            }
            Object[] args = new Object[ctor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                args[i] = resolve(ctor.getParameterTypes()[i]);
                if (args[i] == null) {
                    throw new IllegalStateException(c.getName() + ": nothing provides " + ctor.getParameterTypes()[i].getName());
                }
            }
            Object o = ctor.newInstance(args);
            for (Method m : c.getMethods()) {
                if (m.getName().startsWith("set") && m.getParameterCount() == 1 && !m.getParameterTypes()[0].isPrimitive()
                        && m.getParameterTypes()[0] != String.class && m.getParameterTypes()[0] != Object.class) {
                    Object value = resolve(m.getParameterTypes()[0]);
                    if (value != null) {
                        m.invoke(o, value);
                    }
                }
            }
            if (o instanceof InitializingBean) {
                ((InitializingBean) o).afterPropertiesSet();
            }
            return o;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + c.getName(), e);
        }
    }

    /** HTTP Basic login against the data file, kept in the HTTP session; sets the current user for the request. */
    private void login(HttpServletRequest req, HttpServletResponse resp, jakarta.servlet.FilterChain chain) throws IOException, jakarta.servlet.ServletException {
        HttpSession session = req.getSession(false);
        String user = session == null ? null : (String) session.getAttribute("host.user");
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (pair.length < 2 || !pair[1].equals(passwords.get(pair[0]))) {
                refuse(resp);
                return;
            }
            user = pair[0];
            req.getSession(true).setAttribute("host.user", user);
        }
        AuthenticatedUserThreadLocal.set(user == null ? null : (ConfluenceUser) get(StubUserAccessor.class).getUserByName(user));
        try {
            chain.doFilter(req, resp);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    /** 401 with a login challenge when nobody is logged in, else 403. */
    private static void refuse(HttpServletResponse resp) throws IOException {
        // Asks the client for HTTP Basic credentials, where the host sends an anonymous browser to
        // its login page instead.
        if (AuthenticatedUserThreadLocal.get() == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    private AbstractPage viewablePage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        AbstractPage page = null;
        try {
            page = (AbstractPage) get(StubPageManager.class).getById(Long.parseLong(req.getParameter("pageId")));
        } catch (NumberFormatException e) {
            // no such page
        }
        if (page == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (!get(PermissionManager.class).hasPermission(user, Permission.VIEW, page)) {
            refuse(resp);
            page = null;
        }
        return page;
    }

    /** The page view (macros executed, web items whose conditions pass) and the editor's view (macro placeholders). */
    private class PageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            AbstractPage page = viewablePage(req, resp);
            if (page == null) {
                return;
            }
            // The editor view only renders the body, with placeholder images for macros that
            // supply one; nothing here can be edited or saved, unlike the host's editor.
            boolean editor = req.getPathInfo().equals("/editpage.action");
            DefaultConversionContext ctx = new DefaultConversionContext(page);
            if (req.getParameter("outputType") != null) {
                ctx.getPageContext().setOutputType(req.getParameter("outputType"));
            }
            ctx.getPageContext().setSiteRoot(req.getContextPath());
            ctx.getPageContext().setBaseUrl(baseUrl);
            String body = get(StubXhtmlContent.class).replaceMacros(page.getBodyAsString(), md -> renderMacro(md, ctx, editor));
            StringBuilder html = new StringBuilder("<html><head><title>").append(Encode.forHtml(page.getTitle()))
                    .append("</title><meta name=\"ajs-atl-token\" content=\"").append(new SimpleXsrfTokenGenerator().generateToken(req))
                    .append("\"></head><body><h1>").append(Encode.forHtml(page.getTitle())).append("</h1><div class=\"web-items\">");
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            for (int i = 0; i < webItems.size(); i++) {
                if (conditions.get(i).shouldDisplay(new DefaultWebInterfaceContext(user, page, page.getSpaceKey()))) {
                    html.append("<a class=\"web-item\" id=\"").append(webItems.get(i)[0]).append("\" href=\"")
                            .append(req.getContextPath()).append(webItems.get(i)[2]).append("\">")
                            .append(Encode.forHtml(webItems.get(i)[1])).append("</a> ");
                }
            }
            html.append("</div><div class=\"wiki-content\">").append(body).append("</div></body></html>");
            resp.setContentType("text/html; charset=utf-8");
            resp.getWriter().write(html.toString());
        }

        private String renderMacro(MacroDefinition md, DefaultConversionContext ctx, boolean editor) {
            Macro macro = xhtmlMacros.get(md.getName());
            if (macro == null) {
                return "<div class=\"error\">Unknown macro: " + Encode.forHtml(md.getName()) + "</div>";
            }
            MacroMigration migrator = migrators.get(md.getName());
            if (migrator != null && md.getDefaultParameterValue() != null) {
                md = migrator.migrate(md, ctx);
            }
            Map<String, String> params = new HashMap<>(md.getParameters());
            try {
                if (editor && macro instanceof EditorImagePlaceholder) {
                    return "<img class=\"editor-inline-macro\" src=\"" + Encode.forHtmlAttribute(
                            ((EditorImagePlaceholder) macro).getImagePlaceholder(params, ctx).getUrl()) + "\">";
                }
                // Macros always get an empty body here, where the host passes the macro's own
                // body.
                return macro.execute(params, "", ctx);
            } catch (Exception e) {
                return "<div class=\"error\">" + Encode.forHtml(String.valueOf(e.getMessage())) + "</div>";
            }
        }
    }

    /** The plug-in's xwork actions: isPermitted(), parameters through setters, the XSRF token, the method, its result's template. */
    private class ActionServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Element def = actions.get(req.getServletPath() + req.getPathInfo());
            if (def == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try {
                Object action = create(Class.forName(def.getAttribute("class")));
                if (!(Boolean) action.getClass().getMethod("isPermitted").invoke(action)) {
                    refuse(resp);
                    return;
                }
                for (Method m : action.getClass().getMethods()) {
                    // Only one-argument String setters get request parameters, named by
                    // lower-casing the letter after set, so setPageId reads pageId; the host's
                    // action framework also converts parameters for setters of other types.
                    if (m.getName().startsWith("set") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                        String name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
                        if (req.getParameter(name) != null) {
                            m.invoke(action, req.getParameter(name));
                        }
                    }
                }
                Method method = action.getClass().getMethod(def.getAttribute("method").isEmpty() ? "execute" : def.getAttribute("method"));
                String token = new SimpleXsrfTokenGenerator().generateToken(req);
                if (method.isAnnotationPresent(XsrfProtectionRequired.class) && !token.equals(req.getParameter("atl_token"))) {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF check failed");
                    return;
                }
                String result = (String) method.invoke(action);
                String template = null;
                for (Element r : children(def, "result")) {
                    if (r.getAttribute("name").equals(result)) {
                        template = r.getTextContent().trim();
                    }
                }
                Map<String, Object> context = new HashMap<>();
                context.put("action", action);
                context.put("req", req);
                context.put("atlToken", token);
                context.put("actionErrors", ((ConfluenceActionSupport) action).getActionErrors());
                context.put("actionMessages", ((ConfluenceActionSupport) action).getActionMessages());
                resp.setContentType("text/html; charset=utf-8");
                get(TemplateRenderer.class).render(template, context, resp.getWriter());
            } catch (InvocationTargetException e) {
                throw new IOException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    /** The plug-in's download resources and the pages' attachments. */
    private class DownloadServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo();
            String prefix = "/resources/" + PLUGIN_KEY + "/";
            InputStream in = null;
            if (path.startsWith(prefix) && downloads.containsKey(path.substring(prefix.length()))) {
                in = ExampleHost.class.getResourceAsStream("/" + downloads.get(path.substring(prefix.length())));
                resp.setContentType(req.getServletContext().getMimeType(path));
            } else if (path.startsWith("/attachments/")) {
                String uri = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
                StubAttachmentManager attachments = get(StubAttachmentManager.class);
                Attachment att = attachments.findAttachmentForDownloadPath(uri).orElse(null);
                if (att != null && get(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, att)) {
                    in = attachments.getAttachmentData(att);
                    resp.setContentType(att.getMediaType());
                }
            }
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try (InputStream data = in) {
                data.transferTo(resp.getOutputStream());
            }
        }
    }
}
