/*
 * Stands in for Confluence, the program that loads this plugin and cannot run here. It reads
 * atlassian-plugin.xml from the classpath, creates the plugin's component, macros and REST resources
 * by constructor injection from the API stand-ins, loads a site folder into them, and serves its pages,
 * the plugin's resources, attachments, the REST resources and an Instagram profile stand-in on localhost.
 */
package host;

import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultRenderer;
import com.atlassian.confluence.content.render.xhtml.DefaultXhtmlContent;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionHelper;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.userstatus.FavouriteManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfluenceHost {
    /** Media types by file extension that the JDK's own table lacks; the rest come from it. */
    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("css", "text/css");
        CONTENT_TYPES.put("js", "application/javascript");
        CONTENT_TYPES.put("svg", "image/svg+xml");
        CONTENT_TYPES.put("ttf", "font/ttf");
        CONTENT_TYPES.put("woff", "font/woff");
        CONTENT_TYPES.put("woff2", "font/woff2");
        CONTENT_TYPES.put("mp4", "video/mp4");
    }

    private static final String SPACE_LOGO = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\"/>";

    private final Map<Class<?>, Object> components = new HashMap<>();
    private final Map<Long, Path> attachmentFiles = new HashMap<>();
    private final Map<String, ConfluenceUser> users = new HashMap<>();
    private final SettingsManager settingsManager = new SettingsManager();
    private final SpacePermissionManager spacePermissionManager = new SpacePermissionManager();
    private final SpaceManager spaceManager = new SpaceManager(spacePermissionManager);
    private final PageManager pageManager = new PageManager();
    private final AttachmentManager attachmentManager = new AttachmentManager();
    private final PageBuilderService pageBuilderService = new PageBuilderService();
    private final DefaultXhtmlContent xhtmlContent = new DefaultXhtmlContent();
    private final PermissionHelper permissionHelper = new PermissionHelper(pageManager, spacePermissionManager);
    private final Document descriptor;
    private final String pluginKey;
    private final Path site;
    private final ConfluenceUser user;
    private long nextId = 1000;
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <site folder> <port> [username]");
            System.exit(2);
        }
        ConfluenceHost host = new ConfluenceHost(Paths.get(args[0]), args.length > 2 ? args[2] : null,
                new UnlicensedPluginLicenseManager());
        System.out.println("Serving " + args[0] + " on " + host.start(Integer.parseInt(args[1]))
                + " as " + (args.length > 2 ? args[2] : "anonymous"));
    }

    /** Loads the plugin and the site; every request acts as the given user, anonymous when null. */
    public ConfluenceHost(Path site, String username, PluginLicenseManager licenseManager) throws Exception {
        this.site = site;
        try (InputStream in = resource("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        pluginKey = descriptor.getDocumentElement().getAttribute("key");
        Properties i18n = new Properties();
        for (Element module : modules("resource")) {
            if ("i18n".equals(module.getAttribute("type"))) {
                try (Reader in = new java.io.InputStreamReader(resource(module.getAttribute("location") + ".properties"),
                        StandardCharsets.UTF_8)) {
                    i18n.load(in);
                }
            }
        }
        Stream.of(settingsManager, spacePermissionManager, spaceManager, pageManager, attachmentManager,
                pageBuilderService, xhtmlContent, permissionHelper, new FavouriteManager(), new DateFormatService(),
                new CQLSearchService(spaceManager, pageManager, attachmentManager), new DefaultRenderer(xhtmlContent),
                new I18NBean(i18n)).forEach(c -> components.put(c.getClass(), c));
        components.put(PluginLicenseManager.class, licenseManager);
        // Only these four components can be fetched through ComponentLocator here; in Confluence
        // that locator looks components up in the whole host container.
        for (Class<?> type : Arrays.asList(I18NBean.class, PermissionHelper.class, DefaultXhtmlContent.class, DefaultRenderer.class)) {
            register(type, components.get(type));
        }
        for (Element module : modules("component")) {
            Object component = create(Class.forName(module.getAttribute("class")));
            components.put(component.getClass(), component);
        }
        for (Element module : modules("xhtml-macro")) {
            xhtmlContent.registerMacro(module.getAttribute("name"), (Macro) create(Class.forName(module.getAttribute("class"))));
        }
        loadSite();
        // Every request acts as this one user, fixed at startup, and an unknown name simply
        // becomes a new user whose full name is the name itself; Confluence instead authenticates
        // each request and knows only its registered users.
        user = username == null ? null : users.computeIfAbsent(username, name -> new ConfluenceUser(name, name));
    }

    /** Serves on localhost at the given port (0: any free one) and returns the base URL. */
    public String start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String baseUrl = "http://localhost:" + server.getAddress().getPort();
        settingsManager.getGlobalSettings().setBaseUrl(baseUrl);
        System.setProperty("awesome-macros.instagram.url", baseUrl + "/instagram/");
        for (Element module : modules("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            for (Class<?> type : new PackagesResourceConfig(module.getElementsByTagName("package").item(0).getTextContent())
                    .getRootResourceClasses()) {
                config.getSingletons().add(create(type));
            }
            config.getSingletons().add(new JacksonJsonProvider());
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            HttpHandler jersey = ContainerFactory.createContainer(HttpHandler.class, config);
            // Each REST module is reachable only under its declared version; Confluence's REST
            // modules also answer the same resources under latest in place of the version.
            server.createContext("/rest" + module.getAttribute("path") + "/" + module.getAttribute("version"), exchange -> {
                AuthenticatedUserThreadLocal.set(user);
                jersey.handle(exchange);
            });
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        AuthenticatedUserThreadLocal.set(user);
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/display/")) {
                String[] parts = exchange.getRequestURI().getRawPath().substring("/display/".length()).split("/", 2);
                AbstractPage page = parts.length < 2 || parts[1].isEmpty() ? homePage(decode(parts[0]))
                        : findPage(decode(parts[0]), decode(parts[1]));
                // A missing page and one the user may not view both give the same plain 404;
                // Confluence sends an anonymous viewer of a page they may not see to its login
                // screen instead.
                if (page == null || !permissionHelper.canViewPage(user, page.getId())) {
                    send(exchange, 404, "text/plain", "Page not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "text/html; charset=UTF-8", renderPage(page).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/download/resources/")) {
                serveResource(exchange, path.substring("/download/resources/".length()));
            } else if (path.startsWith("/download/attachments/")) {
                String[] parts = path.substring("/download/attachments/".length()).split("/", 2);
                // Attachments are found only by page id and file name from the path; the query
                // string, such as a version parameter, is never read, and a page id that is not a
                // number ends as a 500 from the catch below.
                AbstractPage page = pageManager.getAbstractPage(Long.parseLong(parts[0]));
                Attachment attachment = page == null ? null : attachmentManager.getAttachment(page, parts[1]);
                serveFile(exchange, attachment == null ? null : attachmentFiles.get(attachment.getId()));
            } else if (path.equals(SpaceManager.DEFAULT_LOGO_PATH)) {
                send(exchange, 200, "image/svg+xml", SPACE_LOGO.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/instagram/")) {
                serveInstagram(exchange, path.substring("/instagram/".length()).split("/"));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The page rendered to view HTML, with the CSS and JS of every web resource required while rendering. */
    private String renderPage(AbstractPage page) throws Exception {
        pageBuilderService.takeRequired();
        String content = xhtmlContent.convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(new PageContext(page)));
        StringBuilder head = new StringBuilder();
        for (String key : pageBuilderService.takeRequired()) {
            Element webResource = key.startsWith(pluginKey + ":") ? webResource(key.substring(pluginKey.length() + 1)) : null;
            if (webResource == null) {
                continue;
            }
            for (Element resource : children(webResource, "resource")) {
                String url = "/download/resources/" + key + "/" + resource.getAttribute("name");
                if (url.endsWith(".css")) {
                    head.append("<link rel=\"stylesheet\" href=\"").append(url).append("\">\n");
                } else if (url.endsWith(".js")) {
                    head.append("<script src=\"").append(url).append("\"></script>\n");
                }
            }
        }
        String title = HtmlUtil.htmlEncode(page.getTitle());
        // The view holds only the title heading and the rendered body, with just the CSS and
        // JavaScript files that the plugin's own required web resources list, one tag each;
        // Confluence's page adds its header, sidebar and own scripts and styles, and batches
        // resources.
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title>\n" + head
                + "</head><body><div id=\"main\"><h1 id=\"title-heading\"><span id=\"title-text\">" + title
                + "</span></h1>\n<div id=\"main-content\" class=\"wiki-content\">" + content + "</div></div></body></html>";
    }

    /** pluginKey:webResourceKey/name from a web resource, or pluginKey/name from the plugin's own resources. */
    private void serveResource(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/", 2);
        Element owner = null;
        if (parts[0].equals(pluginKey)) {
            owner = descriptor.getDocumentElement();
        } else if (parts[0].startsWith(pluginKey + ":")) {
            owner = webResource(parts[0].substring(pluginKey.length() + 1));
        }
        String location = null;
        if (owner == null || parts.length < 2 || parts[1].contains("..")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (Element resource : children(owner, "resource")) {
            String name = resource.getAttribute("name");
            if (name.equals(parts[1]) || (name.endsWith("/") && parts[1].startsWith(name))) {
                location = resource.getAttribute("location") + parts[1].substring(name.length());
            }
        }
        try (InputStream in = location == null ? null : resource(location)) {
            if (in == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(location), readAll(in));
            }
        }
    }

    /** Instagram's profile endpoint, name/?__a=1, built from site/instagram/name/: shortcode.txt captions (blank for none), shortcode.jpg thumbnails. */
    private void serveInstagram(HttpExchange exchange, String[] parts) throws IOException {
        // Only the path is read: the username folder, or a file inside it; any query such as
        // ?__a=1 is ignored, and each post carries just a shortcode, a thumbnail URL and a
        // caption, far fewer fields than Instagram's own reply.
        Path folder = site.resolve("instagram").resolve(parts[0]);
        if (parts.length > 1) {
            serveFile(exchange, parts[1].contains("..") ? null : folder.resolve(parts[1]));
            return;
        }
        if (parts[0].contains("..") || !Files.isDirectory(folder)) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray edges = new JSONArray();
        for (Path post : list(folder, ".txt")) {
            String shortcode = post.getFileName().toString().replaceAll("\\.txt$", "");
            String text = new String(Files.readAllBytes(post), StandardCharsets.UTF_8).trim();
            // A blank caption file is a post without a caption: no caption edge, as Instagram sends it.
            JSONObject caption = new JSONObject().put("edges", text.isEmpty() ? new JSONArray()
                    : new JSONArray().put(new JSONObject().put("node", new JSONObject().put("text", text))));
            edges.put(new JSONObject().put("node", new JSONObject().put("shortcode", shortcode)
                    .put("thumbnail_src", settingsManager.getGlobalSettings().getBaseUrl() + "/instagram/" + parts[0] + "/" + shortcode + ".jpg")
                    .put("edge_media_to_caption", caption)));
        }
        JSONObject user = new JSONObject().put("username", parts[0])
                .put("edge_owner_to_timeline_media", new JSONObject().put("edges", edges));
        send(exchange, 200, "application/json",
                new JSONObject().put("graphql", new JSONObject().put("user", user)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * users.properties (username = full name); a folder per space with space.properties (name, viewers,
     * anonymous, creator), its pages as Title.xml, each page's attachments in Title/, its blog posts in blog/.
     */
    private void loadSite() throws IOException {
        Properties names = properties(site.resolve("users.properties"));
        names.stringPropertyNames().forEach(name -> users.put(name, new ConfluenceUser(name, names.getProperty(name))));
        for (Path folder : list(site, "")) {
            if (!Files.isRegularFile(folder.resolve("space.properties"))) {
                continue;
            }
            Properties settings = properties(folder.resolve("space.properties"));
            String key = folder.getFileName().toString();
            Space space = new Space(key, settings.getProperty("name", key));
            String viewers = settings.getProperty("viewers");
            spaceManager.add(space);
            spacePermissionManager.setViewPermissions(key,
                    viewers == null ? null : new HashSet<>(Arrays.asList(viewers.trim().split("\\s*,\\s*"))),
                    Boolean.parseBoolean(settings.getProperty("anonymous")));
            ConfluenceUser creator = users.get(settings.getProperty("creator"));
            for (Path file : list(folder, ".xml")) {
                loadPage(file, space, creator, false);
            }
            for (Path file : list(folder.resolve("blog"), ".xml")) {
                loadPage(file, space, creator, true);
            }
        }
    }

    private void loadPage(Path file, Space space, ConfluenceUser creator, boolean blogPost) throws IOException {
        String title = file.getFileName().toString().replaceAll("\\.xml$", "");
        String body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Dates come from the file system, the page file's last-modified time standing for its
        // creation; Confluence keeps these dates, with each page's history, in its database.
        Date created = new Date(Files.getLastModifiedTime(file).toMillis());
        // Pages and attachments share one counter starting at 1000, handed out in sorted load
        // order, so an id can change when a file is added or renamed between runs.
        AbstractPage page = blogPost ? new BlogPost(nextId++, space, title, body, creator, created)
                : new Page(nextId++, space, title, body, creator, created);
        pageManager.add(page);
        for (Path file2 : list(file.resolveSibling(title), "")) {
            BasicFileAttributes attributes = Files.readAttributes(file2, BasicFileAttributes.class);
            Attachment attachment = new Attachment(nextId++, page, file2.getFileName().toString(),
                    contentType(file2.getFileName().toString()), attributes.size(), creator,
                    new Date(attributes.creationTime().toMillis()), new Date(attributes.lastModifiedTime().toMillis()));
            attachmentManager.add(attachment);
            attachmentFiles.put(attachment.getId(), file2);
        }
    }

    /** An instance of the type, its constructor's arguments taken from the components, as Spring would. */
    private Object create(Class<?> type) throws Exception {
        // Only the first public constructor in the order getConstructors gives is used, and each
        // argument is looked up by its exact declared class, so a parameter typed by an interface
        // or superclass is not found unless registered under that type; Spring injects any bean
        // assignable to the parameter.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = components.get(constructor.getParameterTypes()[i]);
            if (arguments[i] == null) {
                throw new IllegalStateException(type.getName() + " needs a " + constructor.getParameterTypes()[i].getName());
            }
        }
        return constructor.newInstance(arguments);
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Class<T> type, Object component) {
        ComponentLocator.register(type, (T) component);
    }

    private AbstractPage findPage(String spaceKey, String title) {
        Space space = spaceManager.getSpace(spaceKey);
        AbstractPage page = pageManager.getPage(spaceKey, title);
        // Blog posts are looked up by title under /display/KEY/Title, after pages of the same
        // title; Confluence's own blog post paths also carry the posting date.
        if (page == null && space != null) {
            page = pageManager.getBlogPosts(space, true).stream().filter(p -> p.getTitle().equals(title)).findFirst().orElse(null);
        }
        return page;
    }

    /** The space's home, /display/KEY: its first page by title. */
    private AbstractPage homePage(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        // A space's home here is its page whose title sorts first by String order, so /display/KEY
        // of a space with only blog posts gives a 404; Confluence instead keeps a chosen home page
        // for each space.
        return space == null ? null : pageManager.getPages(space, true).stream().min(Comparator.comparing(Page::getTitle)).orElse(null);
    }

    private Element webResource(String key) {
        return modules("web-resource").stream().filter(e -> e.getAttribute("key").equals(key)).findFirst().orElse(null);
    }

    private List<Element> modules(String tag) {
        return children(descriptor.getDocumentElement(), tag);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new java.util.ArrayList<>();
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(tag)) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static InputStream resource(String location) {
        return ConfluenceHost.class.getClassLoader().getResourceAsStream(location);
    }

    private static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            }
        }
        return properties;
    }

    /** The folder's entries whose names end with the suffix, sorted; folders too when the suffix is empty. */
    private static List<Path> list(Path folder, String suffix) throws IOException {
        if (!Files.isDirectory(folder)) {
            return Arrays.asList();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(p -> p.getFileName().toString().endsWith(suffix) && (suffix.isEmpty() || Files.isRegularFile(p)))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static String contentType(String name) {
        String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type == null ? "application/octet-stream" : type;
    }

    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
