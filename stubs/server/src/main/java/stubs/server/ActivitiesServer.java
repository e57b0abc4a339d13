/*
 * Stand-in for the activities server and the other services the client calls (bookmarks,
 * profiles, communities, blogs search feeds and the serviceconfigs registry). It is not the real
 * server: a small working replacement on the JDK's com.sun.net.httpserver that keeps its data in
 * memory, checks Basic auth against its user list and really stores, lists, searches, updates and
 * deletes what the client sends.
 *
 * URL layout. B = http://<host>:<port>/<ctx>/service/atom2/ (any first path segment other than the
 * service names below is taken as the activities context root, normally "activities").
 * com.ibm.openactivities.atom2.util.UrlBuilder in 001_ibm builds exactly these URLs; query values
 * are URL-encoded (UTF-8).
 *
 *   B version                                GET     version probe: headers X-APIVersion, X-ServerTime
 *   B serviceconfigs                         GET     service registry feed (see Atom.serviceConfigs)
 *   B activities                             GET     my activities; POST creates an activity
 *   B completed | tunedout | everything | todos   GET  list feeds
 *   B activity?activityUuid=A                GET     the nodes of activity A; POST creates a node in A:
 *                                                    an Atom entry, multipart/related (entry, then one
 *                                                    part per file), or raw content with a Slug header
 *   B children | descendants | ancestors?nodeUuid=N  GET
 *   B node?nodeUuid=N                        GET entry; PUT updates (entry, multipart/related, or raw
 *                                            content + Slug); DELETE moves it to the trash
 *   B trashednode?nodeUuid=N                 GET entry; PUT restores it from the trash
 *   B acl?activityUuid=A                     GET members; POST adds or changes members (AclSerializer feed)
 *   B acl?activityUuid=A&memberid=M          DELETE removes a member
 *   B communitymembers?communityUuid=C&count=n   GET
 *   B tags[?nodeUuid=N]                      GET tags with frequencies; POST adds, PUT replaces (category-list)
 *   B deletetags?nodeUuid=N                  POST removes the listed tags
 *   B completion?nodeUuid=N&completed=1|0    PUT (204)
 *   B priority?activityUuid=A&priority=n     PUT (3000 high, 2000 medium, 1 normal, 0 tuned out)
 *   B tunein?activityUuid=A | tuneout?activityUuid=A   PUT
 *   B profile?loginid|memberid|userid|email|name=V     GET member profile feed (empty when unknown)
 *   B relatedmembers                         GET people who share activities with the user
 *   B related?uri=U                          GET activities that hold a link to U
 *   B history[?activityUuid=A]               GET events
 *   B activitynames?name=X | entrynames?activityUuid=A&name=X | membernames?member=X   GET <li> lists
 *   B duplicate?activityUuid=A&pattern=template|activity[&dontCopyMembers=on][&name=X]  POST
 *   B statements?subject=S&predicate=P       GET; POST creates (statement-list)
 *   B statements?statementUuid=S             DELETE
 *   <ctx>/service/atom/<feed>                the list feeds above, older path
 *   <ctx>/service/download/<node>/<file>     GET a file (headers Title, Content-Type, Content-Length)
 *   <ctx>/service/thumbnail/<node>/thumb_<file>.jpg   GET (the file itself)
 *   <any>/.../html/...?uuid|activityUuid=X   GET a plain page for an object
 *   /dogear/atom[/mybookmarks]               GET bookmark search (search, page, ps); POST adds a bookmark
 *   /profiles/atom/search.do?name|email|search=V   GET people search
 *   /communities/service/atom/communities/all|my?search=V   GET
 *   /blogs/<handle>/feed/entries/atom?search=V       GET ("home" is every blog)
 *
 * List feeds take: search, title (a part of it, in any case), tag, userid|email, start, count, page, ps, public=yes|only|no,
 * deleted=yes|only, tunedout=yes|no|only, templates=yes|only, completed=yes|no|only,
 * priority=high|medium, threaded=true, assignedto|assignedtouserid, sortfields+sortorder,
 * includeActivities=only|no, nodetype, fieldtypes=file, since=<epoch ms>, and the
 * If-Modified-Since header (304 when nothing changed). Creates answer 201 with X-UUID and Location.
 *
 * Start: java -jar stubs/server/target/stubs.server-1.0.0.jar [--port 8080]
 *        [--bind 127.0.0.1] [--seed seed.xml] [--version 3.0] [--file-size-limit bytes] user:password[:email] ...
 * (the seed file format is described in Store). From a test: ActivitiesServer.start(0, "alice:pw").
 */
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.server.Store.Blog;
import stubs.server.Store.Bookmark;
import stubs.server.Store.Community;
import stubs.server.Store.Event;
import stubs.server.Store.Field;
import stubs.server.Store.FileData;
import stubs.server.Store.Node;
import stubs.server.Store.User;

/** The server: start it, point the client at {@link #getUrl()}, stop it. */
public final class ActivitiesServer {

    /** The API version the server reports (--version; below 2.0 the client shows activities in outline). */
    static String VERSION = "3.0";
    /** The largest file the server takes, in bytes (--file-size-limit), announced in its configuration. */
    static long FILE_SIZE_LIMIT = 50L << 20;
    private static final String ATOM_FEED = "application/atom+xml;charset=UTF-8";
    private static final String ATOM_ENTRY = "application/atom+xml;type=entry;charset=UTF-8";
    private static final String XML = "application/xml;charset=UTF-8";

    /**
     * Everything the server knows lives in this in-memory store, filled from the seed and the user
     * list at start. Stopping or restarting loses every change, while the real server keeps its
     * data across restarts.
     */
    private final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Binds the server (port 0 takes a free port) and starts it.
     *
     * @param users {@code login:password[:email]} each
     */
    public ActivitiesServer(String bind, int port, Path seed, String... users) throws Exception {
        if (seed != null) store.seed(seed);
        for (String u : users) store.addUser(u);
        http = HttpServer.create(new InetSocketAddress(bind, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 takes a free port). */
    public static ActivitiesServer start(int port, Path seed, String... users) throws Exception {
        return new ActivitiesServer("127.0.0.1", port, seed, users);
    }

    public static ActivitiesServer start(int port, String... users) throws Exception {
        return start(port, null, users);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The server URL with the default context root, as the client's server setting takes it. */
    public String getUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + getPort() + "/activities";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String bind = "127.0.0.1";
        Path seed = null;
        List<String> users = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--bind": bind = args[++i]; break;
                case "--seed": seed = Paths.get(args[++i]); break;
                case "--version": VERSION = args[++i]; break;
                case "--file-size-limit": FILE_SIZE_LIMIT = Long.parseLong(args[++i]); break;
                default: users.add(args[i]);
            }
        }
        if (users.isEmpty() && seed == null) {
            System.err.println("usage: ActivitiesServer [--port 8080] [--bind 127.0.0.1] [--seed seed.xml] user:password[:email] ...");
            System.exit(2);
        }
        ActivitiesServer s = new ActivitiesServer(bind, port, seed, users.toArray(new String[0]));
        System.out.println("Activities server stand-in on http://" + bind + ":" + s.getPort() + "/activities");
    }

    // ---- HTTP ----

    /** One request: path segments (decoded), query (decoded), headers, body, and the answer. */
    private static final class Req {
        String method;
        String[] seg;
        final Map<String, String> q = new LinkedHashMap<>();
        HttpExchange ex;
        byte[] body;
        User user;
        Atom atom;
        String self;

        String q(String name) {
            String v = q.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String contentType() {
            String ct = header("Content-Type");
            return ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        }
    }

    /** An answer: status, content type, body and extra headers. */
    private static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static Res status(int status) {
        return new Res(status, null, null);
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            String[] seg = path.replaceAll("^/+", "").split("/");
            for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
            r.seg = seg;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    r.q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            r.body = ex.getRequestBody().readAllBytes();
            String host = r.header("Host") != null ? r.header("Host") : "127.0.0.1:" + getPort();
            r.self = "http://" + host + ex.getRequestURI();
            // Every request, authentication included, runs one at a time under the store's lock.
            // Only reading bodies and sending answers overlap on the pool's threads, whereas a
            // real server handles requests in parallel.
            synchronized (store) {
                r.user = authenticate(r.header("Authorization"));
                if (r.user == null) {
                    res = status(401).header("WWW-Authenticate", "Basic realm=\"activities\"");
                } else {
                    String ctx = isService(seg[0]) || seg[0].isEmpty() ? "activities" : seg[0];
                    r.atom = new Atom(store, r.user, "http://" + host, ctx);
                    res = route(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        send(ex, res);
    }

    private static void send(HttpExchange ex, Res res) throws IOException {
        try {
            res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            boolean empty = res.body == null || res.status == 204 || res.status == 304;
            ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(res.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Only Basic credentials are accepted, checked against the users given at start or in the
     * seed. The real server checks its user directory and offers other ways to log in, such as
     * form login.
     */
    private User authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        return colon < 0 ? null : store.login(pair.substring(0, colon), pair.substring(colon + 1));
    }

    private static boolean isService(String segment) {
        return segment.equals("dogear") || segment.equals("profiles") || segment.equals("communities") || segment.equals("blogs");
    }

    private Res route(Req r) throws Exception {
        String[] seg = r.seg;
        if (seg.length > 2 && seg[1].equals("service") && seg[2].equals("html")) return page(r);
        switch (seg[0]) {
            case "dogear": return bookmarks(r);
            case "profiles": return people(r);
            case "communities": return communities(r);
            case "blogs": return blogs(r);
            default: break;
        }
        if (seg.length < 3 || !seg[1].equals("service")) return status(404);
        switch (seg[2]) {
            case "atom2":
            case "atom":
                return seg.length == 4 ? api(r, seg[3]) : status(404);
            case "download":
            case "thumbnail":
                return seg.length == 5 ? file(r, seg[3], seg[2].equals("thumbnail") ? seg[4].replaceAll("^thumb_|\\.jpg$", "") : seg[4]) : status(404);
            default:
                return status(404);
        }
    }

    private Res api(Req r, String op) throws Exception {
        boolean get = r.method.equals("GET");
        switch (op) {
            case "version":
                return new Res(200, "text/plain;charset=UTF-8", VERSION.getBytes(StandardCharsets.UTF_8))
                        .header("X-APIVersion", VERSION).header("X-ServerTime", String.valueOf(System.currentTimeMillis()));
            case "serviceconfigs":
                return new Res(200, ATOM_FEED, r.atom.serviceConfigs(VERSION));
            case "activities":
                return get ? list(r, op) : r.method.equals("POST") ? createActivity(r, null) : status(405);
            case "completed":
            case "tunedout":
            case "everything":
            case "todos":
            case "children":
            case "descendants":
            case "ancestors":
            case "related":
                return get ? list(r, op) : status(405);
            case "activity":
                return get ? list(r, op) : r.method.equals("POST") ? createNode(r) : status(405);
            case "node":
            case "trashednode":
                return node(r, op.equals("trashednode"));
            case "acl":
                return acl(r);
            case "communitymembers":
                return communityMembers(r);
            case "tags":
            case "deletetags":
                return tags(r, op.equals("deletetags"));
            case "completion":
            case "priority":
            case "tunein":
            case "tuneout":
                return r.method.equals("PUT") ? personalChange(r, op) : status(405);
            case "profile":
            case "relatedmembers":
                return profiles(r, op.equals("relatedmembers"));
            case "history":
                return history(r);
            case "activitynames":
            case "entrynames":
            case "membernames":
                return typeAhead(r, op);
            case "duplicate":
                return r.method.equals("POST") ? duplicate(r) : status(405);
            case "statements":
                return statements(r);
            default:
                return status(404);
        }
    }

    // ---- reading request bodies ----

    /** The Atom entry of the request: the body, or the first part of a multipart body. */
    private static Element entry(Req r) throws Exception {
        if (r.contentType().startsWith("multipart/")) {
            List<Xml.Part> parts = Xml.multipart(r.body, r.header("Content-Type"));
            return parts.isEmpty() ? null : Xml.parse(parts.get(0).body);
        }
        return Xml.parse(r.body);
    }

    private static boolean isXml(Req r) {
        String ct = r.contentType();
        return ct.contains("xml") || (ct.isEmpty() && r.body.length > 0 && new String(r.body, 0, Math.min(64, r.body.length), StandardCharsets.UTF_8).trim().startsWith("<"));
    }

    /** The file parts of a multipart body (all parts after the entry). */
    private static List<Xml.Part> files(Req r) {
        if (!r.contentType().startsWith("multipart/")) return List.of();
        List<Xml.Part> parts = Xml.multipart(r.body, r.header("Content-Type"));
        return parts.size() > 1 ? parts.subList(1, parts.size()) : List.of();
    }

    /** Category terms by scheme; untyped categories (tags) under "". */
    private static Map<String, List<String>> categories(Element e) {
        Map<String, List<String>> out = new HashMap<>();
        for (Element c : Xml.kids(e, "category")) {
            String scheme = Xml.attr(c, "scheme");
            String term = Xml.attr(c, "term");
            if (term != null) out.computeIfAbsent(scheme == null ? "" : scheme.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(term);
        }
        return out;
    }

    /** The client's node type names as the category terms the server keeps. */
    static String term(String type) {
        switch (type) {
            case "activities/section": return "section";
            case "application/activitynode":
            case "activities/entry":
            case "activities/file": return "entry";
            case "activities/reply": return "reply";
            case "activities/task": return "todo";
            case "activities/chat": return "chat";
            case "activities/email": return "email";
            case "application/activity": return "activity";
            case "application/activitynode+template": return "entrytemplate";
            default: return type.toLowerCase(Locale.ROOT);
        }
    }

    private static String typeOf(Element e, String fallback) {
        List<String> t = e == null ? null : categories(e).get(Atom.TYPE);
        return t == null ? fallback : term(t.get(0));
    }

    /**
     * The server names each new node itself: an id the client sends (a replayed offline node
     * carries its local uuid) is not taken, and the client maps its uuid to the X-UUID answer.
     */
    private String newUuid(Element e) {
        return Store.newId();
    }

    /** Applies what an entry says to the node (a PUT replaces every value the entry carries). */
    private void apply(Element e, Node n, User u) {
        String title = Xml.kidText(e, "title");
        if (title != null) n.title = title.trim();
        Element content = Xml.kid(e, "content");
        n.desc = null;
        if (content != null) {
            n.desc = content.getTextContent();
            String type = Xml.attr(content, "type");
            n.descType = type != null && type.toLowerCase(Locale.ROOT).contains("html") ? "html" : "text";
            n.descUri = null;
        }
        n.contentUri = null;
        for (Element link : Xml.kids(e, "link")) {
            String rel = Xml.attr(link, "rel");
            if ("enclosure".equals(rel)) {
                n.descUri = Xml.attr(link, "href");
            } else if ((rel == null || rel.equals("alternate")) && Xml.attr(link, "type") == null && n.contentUri == null) {
                n.contentUri = Xml.attr(link, "href");
            }
        }
        Map<String, List<String>> cats = categories(e);
        n.tags.clear();
        Store.addTags(n.tags, cats.getOrDefault("", List.of()));
        List<String> flags = cats.getOrDefault(Atom.FLAGS, List.of());
        n.completed = flags.contains("completed");
        n.priv = flags.contains("private");
        if (flags.contains("template")) n.template = true;
        List<String> due = cats.get(Atom.DUE);
        n.due = due != null ? Xml.parseDate(due.get(0)) : Xml.parseDate(Xml.kidText(e, "duedate"));
        if (n.due != null && n.due <= 0) n.due = null; // the client's "no due date" (the epoch)
        List<String> priority = cats.get(Atom.PRIORITY);
        if (priority != null && n.isActivity()) n.priority.put(u.id, Integer.parseInt(priority.get(0).trim()));
        n.alias = Xml.kidText(e, "nodealias");
        Element assigned = Xml.kid(e, "assignedto");
        n.assignedTo = null;
        if (assigned != null) {
            String key = Xml.attr(assigned, "userid") != null ? Xml.attr(assigned, "userid") : assigned.getTextContent().trim();
            User a = key.equalsIgnoreCase("REMOVE") ? null : store.named(key);
            n.assignedTo = a == null ? null : a.id;
        }
        n.fields = fields(e, n);
    }

    private List<Field> fields(Element e, Node n) {
        List<Field> out = new ArrayList<>();
        for (Element el : Xml.kids(e, "field")) {
            Field f = new Field();
            f.name = Xml.attr(el, "name");
            // a field keeps its id when the node has it; a new one (the client sends a temporary id) gets one here
            String fid = Xml.attr(el, "fid");
            f.fid = fid != null && n.fields.stream().anyMatch(x -> fid.equals(x.fid)) ? fid : Store.newId();
            f.type = Xml.attr(el, "type") == null ? "string" : Xml.attr(el, "type").toLowerCase(Locale.ROOT);
            String position = Xml.attr(el, "position");
            f.position = position != null && position.matches("-?\\d+") ? Integer.parseInt(position) : (out.size() + 1) * 1000;
            f.hidden = "true".equalsIgnoreCase(Xml.attr(el, "hidden"));
            Element link = Xml.kid(el, "link");
            switch (f.type) {
                case "person":
                    f.value = Xml.kidText(el, "name");
                    f.email = Xml.kidText(el, "email");
                    break;
                case "link":
                    if (link != null) {
                        f.href = Xml.attr(link, "href");
                        f.title = Xml.attr(link, "title");
                    }
                    break;
                case "text":
                    Element summary = Xml.kid(el, "summary");
                    if (summary != null) {
                        f.value = summary.getTextContent();
                        f.valueType = Xml.attr(summary, "type");
                    }
                    break;
                case "file":
                    if (link != null) {
                        f.href = Xml.attr(link, "href");
                        f.valueType = Xml.attr(link, "type");
                        f.file = storedFile(f.href);
                        if (f.file != null) {
                            f.href = null;
                            f.size = f.file.data.length;
                            f.valueType = f.file.mime;
                        } else {
                            String size = Xml.attr(link, "size") != null ? Xml.attr(link, "size") : Xml.attr(link, "length");
                            f.size = size != null && size.matches("\\d+") ? Long.parseLong(size) : 0;
                        }
                    }
                    break;
                case "date":
                    Long d = Xml.parseDate(el.getTextContent());
                    f.value = d != null ? Xml.date(d) : el.getTextContent().trim();
                    break;
                default:
                    f.value = el.getTextContent().trim().isEmpty() ? null : el.getTextContent().trim();
            }
            out.add(f);
        }
        return out;
    }

    /** The file a download URL of this server points to (any node), or null. */
    private FileData storedFile(String href) {
        int at = href == null ? -1 : href.indexOf("/service/download/");
        if (at < 0) return null;
        String[] p = href.substring(at + "/service/download/".length()).replaceAll("\\?.*", "").split("/");
        if (p.length != 2) return null;
        Node n = store.nodes.get(URLDecoder.decode(p[0], StandardCharsets.UTF_8));
        return n == null ? null : findFile(n, URLDecoder.decode(p[1], StandardCharsets.UTF_8));
    }

    private static FileData findFile(Node n, String name) {
        for (Field f : n.fields) {
            if (f.file != null && f.file.name.equals(name)) return f.file;
        }
        return n.media != null && n.media.name.equals(name) ? n.media : null;
    }

    /** Stores an uploaded part as a new file field (a replaced file's field is left out of the entry). */
    private static void addFile(Node n, Xml.Part part) {
        Map<String, String> disposition = Xml.params(part.header("content-disposition"));
        Map<String, String> type = Xml.params(part.header("content-type"));
        FileData file = new FileData();
        file.name = disposition.getOrDefault("filename", type.getOrDefault("name", "file"));
        String ct = part.header("content-type");
        // the client's parts carry no Content-Type: the type follows the file name
        String guessed = URLConnection.guessContentTypeFromName(file.name);
        file.mime = ct != null ? ct.replaceAll(";.*", "").trim() : guessed != null ? guessed : "application/octet-stream";
        file.data = part.body;
        Field f = new Field();
        f.fid = Store.newId();
        f.type = "file";
        f.name = disposition.getOrDefault("name", file.name);
        f.position = n.fields.stream().mapToInt(x -> x.position).max().orElse(0) + 1000;
        n.fields.add(f);
        f.file = file;
        f.size = file.data.length;
        f.valueType = file.mime;
    }

    /** Raw content (a Slug upload) as the node's media. */
    private static FileData media(Req r) {
        FileData f = new FileData();
        String slug = r.header("Slug");
        f.name = slug == null || slug.isBlank() ? "file" : Xml.decodeWords(slug.trim());
        f.mime = r.contentType().isEmpty() ? "application/octet-stream" : r.header("Content-Type").replaceAll(";.*", "").trim();
        f.data = r.body;
        return f;
    }

    // ---- lookups and access ----

    private Node node(String uuid) {
        return uuid == null ? null : store.nodes.get(uuid);
    }

    /** 404 when the node is unknown, 403 when the user's rank is below {@code rank}; else null. */
    private Res check(Node n, User u, int rank) {
        if (n == null) return status(404);
        return store.role(u, n) < rank ? status(403) : null;
    }

    private Res created(Req r, Node n, byte[] body) {
        return new Res(201, ATOM_ENTRY, body).header("X-UUID", n.uuid).header("Location", r.atom.nodeUrl(n));
    }

    // ---- activities and nodes ----

    private Res createActivity(Req r, Node parent) throws Exception {
        Element e = entry(r);
        if (e == null) return status(400);
        User u = r.user;
        Node a = new Node(newUuid(e));
        a.type = typeOf(e, "activity");
        if (!Store.isActivityTerm(a.type)) a.type = "activity";
        a.activity = a.uuid;
        a.parent = parent == null ? null : parent.uuid;
        a.acl.put(u.id, "owner");
        apply(e, a, u);
        a.author = a.modifier = u.id;
        a.created = a.modified = store.now();
        a.position = store.nextPosition(a.parent);
        store.nodes.put(a.uuid, a);
        store.event("createactvitiy", a, u, u.name + " created the activity " + a.title);
        return created(r, a, r.atom.nodeEntry(a));
    }

    private Res createNode(Req r) throws Exception {
        User u = r.user;
        Node act = node(r.q("activityUuid"));
        Res denied = check(act, u, 2);
        if (denied != null) return denied;
        boolean xml = r.contentType().startsWith("multipart/") || isXml(r);
        Element e = xml ? entry(r) : null;
        if (xml && e == null) return status(400);
        if (e != null && Store.isActivityTerm(typeOf(e, "entry"))) return createActivity(r, act);
        Node n = new Node(newUuid(e));
        n.type = typeOf(e, "entry");
        n.activity = act.isActivity() ? act.uuid : act.activity;
        n.parent = act.uuid;
        if (e != null) {
            apply(e, n, u);
            Element reply = Xml.kid(e, "in-reply-to");
            Node p = reply == null ? null : node(refUuid(Xml.attr(reply, "ref")));
            if (p != null && store.root(p) == store.root(act)) n.parent = p.uuid;
            for (Xml.Part part : files(r)) addFile(n, part);
        } else {
            n.media = media(r);
            n.title = n.media.name;
        }
        n.author = n.modifier = u.id;
        n.created = n.modified = store.now();
        n.position = store.nextPosition(n.parent);
        store.nodes.put(n.uuid, n);
        store.touch(n, u);
        store.event("createnode", n, u, u.name + " created " + n.type + " " + n.title);
        return created(r, n, r.atom.nodeEntry(n));
    }

    private static String refUuid(String ref) {
        return ref != null && ref.toLowerCase(Locale.ROOT).startsWith(Atom.LSID) ? ref.substring(Atom.LSID.length()) : ref;
    }

    private Res node(Req r, boolean trash) throws Exception {
        User u = r.user;
        Node n = node(r.q("nodeUuid"));
        switch (r.method) {
            case "GET": {
                Res denied = check(n, u, 1);
                return denied != null ? denied : new Res(200, ATOM_ENTRY, r.atom.nodeEntry(n));
            }
            case "DELETE": {
                Res denied = check(n, u, n != null && n.isActivity() ? 3 : 2);
                if (denied != null) return denied;
                if (!n.deleted) {
                    n.deleted = true;
                    store.touch(n, u);
                    store.event(n.isActivity() ? "deleteactivity" : "deletenode", n, u, u.name + " deleted " + n.title);
                }
                return status(200);
            }
            case "PUT":
                return update(r, n, trash);
            default:
                return status(405);
        }
    }

    private Res update(Req r, Node n, boolean restore) throws Exception {
        User u = r.user;
        Res denied = check(n, u, n != null && n.isActivity() ? 3 : 2);
        if (denied != null) return denied;
        boolean xml = r.contentType().startsWith("multipart/") || isXml(r);
        if (!xml) {
            n.media = media(r);
            store.touch(n, u);
            store.event("updatenode", n, u, u.name + " updated the file of " + n.title);
            return status(204);
        }
        Element e = entry(r);
        if (e == null) return status(400);
        apply(e, n, u);
        String type = typeOf(e, null);
        if (type != null && !n.isActivity() && !Store.isActivityTerm(type)) n.type = type;
        if (!n.isActivity()) move(e, n, u);
        for (Xml.Part part : files(r)) addFile(n, part);
        if (restore) n.deleted = false;
        store.touch(n, u);
        String what = n.isActivity() ? "activity" : "node";
        store.event((restore ? "undelete" : "update") + what, n, u, u.name + (restore ? " restored " : " updated ") + n.title);
        return new Res(200, ATOM_ENTRY, r.atom.nodeEntry(n));
    }

    /** A node put under another parent (thr:in-reply-to) or activity (snx:activity). */
    private void move(Element e, Node n, User u) {
        Element reply = Xml.kid(e, "in-reply-to");
        Node target = reply == null ? null : node(refUuid(Xml.attr(reply, "ref")));
        String activity = Xml.kidText(e, "activity");
        if ((target == null || target.uuid.equals(n.parent)) && activity != null && !activity.trim().equals(n.activity)) {
            target = node(activity.trim());
        }
        if (target == null || target.uuid.equals(n.parent) || target == n || store.role(u, target) < 2) return;
        for (Node x = target; x != null; x = node(x.parent)) {
            if (x == n) return;
        }
        String from = store.root(n).uuid;
        n.parent = target.uuid;
        n.position = store.nextPosition(target.uuid);
        List<Node> moved = new ArrayList<>(List.of(n));
        store.descendants(n, moved);
        for (Node x : moved) x.activity = target.isActivity() ? target.uuid : target.activity;
        if (!from.equals(store.root(n).uuid)) store.event("movetoactivity", n, u, u.name + " moved " + n.title);
    }

    // ---- lists ----

    private Res list(Req r, String kind) {
        User u = r.user;
        Node scope = null;
        List<Node> candidates = new ArrayList<>();
        boolean cross = false;
        switch (kind) {
            case "activity":
            case "children":
            case "descendants":
            case "ancestors":
                scope = node(r.q(kind.equals("activity") ? "activityUuid" : "nodeUuid"));
                Res denied = check(scope, u, 1);
                if (denied != null) return denied;
                if (kind.equals("children")) candidates.addAll(store.children(scope));
                else if (kind.equals("ancestors")) {
                    for (Node x = node(scope.parent); x != null; x = node(x.parent)) candidates.add(0, x);
                } else store.descendants(scope, candidates);
                break;
            case "related":
                String uri = r.q("uri");
                for (Node a : store.nodes.values()) {
                    if (a.isActivity() && uri != null && links(a, uri)) candidates.add(a);
                }
                cross = true;
                break;
            default:
                for (Node n : store.nodes.values()) {
                    if (kind.equals("everything") || (kind.equals("todos") ? n.type.equals("todo") : n.isActivity())) candidates.add(n);
                }
                cross = true;
        }
        List<Node> result = new ArrayList<>();
        Predicate<Node> keep = filter(r, kind, scope, cross);
        for (Node n : candidates) {
            if (keep.test(n)) result.add(n);
        }
        if (!(scope != null && ("true".equals(r.q("threaded")) || kind.equals("ancestors")))) sort(result, r);
        Long since = Xml.parseHttpDate(r.header("If-Modified-Since"));
        if (since != null && result.stream().noneMatch(n -> n.modified > since)) return status(304);
        int[] page = page(r, result.size());
        List<Node> shown = result.subList(page[0], page[1]);
        return new Res(200, ATOM_FEED, r.atom.nodeFeed(kind, r.self, shown, result, page[0], shown.size()));
    }

    /** True when the activity or a node in it links to the URI (content link, link field, text). */
    private boolean links(Node a, String uri) {
        List<Node> all = new ArrayList<>(List.of(a));
        store.descendants(a, all);
        for (Node n : all) {
            if (n.deleted) continue;
            if (uri.equalsIgnoreCase(n.contentUri) || (n.desc != null && n.desc.contains(uri))) return true;
            for (Field f : n.fields) {
                if (uri.equalsIgnoreCase(f.href)) return true;
            }
        }
        return false;
    }

    private boolean assignedWithin(Node a, Set<String> members) {
        List<Node> all = new ArrayList<>();
        store.descendants(a, all);
        return all.stream().anyMatch(n -> !n.deleted && members.contains(n.assignedTo));
    }

    private Predicate<Node> filter(Req r, String kind, Node scope, boolean cross) {
        User u = r.user;
        String pub = r.q("public") == null ? "no" : r.q("public");
        String templates = r.q("templates");
        String tunedout = kind.equals("tunedout") ? "only" : r.q("tunedout");
        String completed = kind.equals("completed") ? "only" : r.q("completed");
        String deleted = r.q("deleted");
        String priority = r.q("priority");
        String search = lower(r.q("search"));
        String title = r.q("title");
        String tag = r.q("tag");
        String nodetype = r.q("nodetype") == null ? null : term(r.q("nodetype"));
        String activities = r.q("includeActivities");
        Set<String> members = ids(r.q("userid") != null ? r.q("userid") : r.q("email"));
        Set<String> assigned = ids(r.q("assignedtouserid") != null ? r.q("assignedtouserid") : r.q("assignedto"));
        String todoActivity = kind.equals("todos") ? r.q("activityUuid") : null;
        String completedTodos = kind.equals("todos") ? r.q("completedTodos") : null;
        Long since = r.q("since") != null && r.q("since").matches("\\d+") ? Long.valueOf(r.q("since")) : null;
        boolean files = "file".equals(r.q("fieldtypes"));
        return n -> {
            Node root = store.root(n);
            if (cross) {
                int explicit = store.role(u, n, false);
                boolean isPublic = store.isPublic(n);
                if (pub.equals("only") ? !isPublic : pub.equals("yes") ? explicit == 0 && !isPublic : explicit == 0) return false;
                if ("only".equals(templates) ? !root.template : !"yes".equals(templates) && root.template) return false;
                int p = store.priority(u, root);
                if ("only".equals(tunedout) ? p != 0 : "no".equals(tunedout) && p == 0) return false;
                if ("high".equals(priority) && p <= 2000 || "medium".equals(priority) && (p <= 1000 || p > 2000)) return false;
                if ("only".equals(completed) ? !root.completed : "no".equals(completed) && root.completed) return false;
                if (members != null && members.stream().noneMatch(m -> root.acl.containsKey(m))) return false;
                if (todoActivity != null && !todoActivity.equals(root.uuid) && !todoActivity.equals(n.activity)) return false;
                if ("only".equals(completedTodos) ? !n.completed : "no".equals(completedTodos) && n.completed) return false;
            } else {
                if (store.role(u, n) == 0) return false;
                if ("only".equals(completed) ? !n.completed : "no".equals(completed) && n.completed) return false;
            }
            boolean inTrash = false;
            for (Node x = n; x != null && x != scope; x = node(x.parent)) inTrash |= x.deleted;
            if ("only".equals(deleted) ? !n.deleted : !"yes".equals(deleted) && inTrash) return false;
            if (search != null && !matches(n, search)) return false;
            if (title != null && !contains(n.title, lower(title))) return false;
            if (tag != null && n.tags.stream().noneMatch(tag::equalsIgnoreCase)) return false;
            // entry templates are listed only when asked for by type, never among the entries
            if (nodetype != null ? !nodetype.equals(n.type) : n.type.equals("entrytemplate")) return false;
            if ("only".equals(activities) && !n.isActivity() || "no".equals(activities) && n.isActivity()) return false;
            // an activity counts as assigned to whoever one of its to-dos is assigned to
            if (assigned != null && !assigned.contains(n.assignedTo) && !(n.isActivity() && assignedWithin(n, assigned))) return false;
            if (since != null && n.modified <= since) return false;
            return !files || n.media != null || n.fields.stream().anyMatch(f -> f.type.equals("file"));
        };
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static boolean matches(Node n, String search) {
        if (contains(n.title, search) || contains(n.desc, search) || n.tags.stream().anyMatch(t -> contains(t, search))) return true;
        return n.fields.stream().anyMatch(f -> contains(f.value, search) || contains(f.title, search) || f.file != null && contains(f.file.name, search))
                || n.media != null && contains(n.media.name, search);
    }

    private static boolean contains(String text, String lowerNeedle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    /** Member ids for a list of ids, logins or e-mails (separated by , or ;); null for no list. */
    private Set<String> ids(String list) {
        if (list == null) return null;
        Set<String> out = new LinkedHashSet<>();
        for (String key : list.split("[,;]")) {
            User m = store.named(key.trim());
            out.add(m == null ? key.trim() : m.id);
        }
        return out;
    }

    private void sort(List<Node> nodes, Req r) {
        Comparator<Node> order = null;
        String[] fields = r.q("sortfields") == null ? new String[0] : r.q("sortfields").split(",");
        String[] orders = r.q("sortorder") == null ? new String[0] : r.q("sortorder").split(",");
        for (int i = 0; i < fields.length; i++) {
            Comparator<Node> c = comparator(fields[i].trim().toUpperCase(Locale.ROOT));
            if (c == null) continue;
            if (i < orders.length && orders[i].trim().equals("1")) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        nodes.sort(order != null ? order : Comparator.comparingLong((Node n) -> n.modified).reversed());
    }

    /** The fields the client sorts by (its sync by LASTMOD, an activity's entries by POSITION). */
    private static Comparator<Node> comparator(String field) {
        switch (field) {
            case "LASTMOD": return Comparator.comparingLong(n -> n.modified);
            case "POSITION": return Comparator.comparingInt(n -> n.position);
            default: return null;
        }
    }

    /** [from, to) of the page asked for by start/count or page/ps; start is one-based (0 counts as 1). */
    private static int[] page(Req r, int total) {
        int start = 0;
        int count = total;
        String ps = r.q("ps") != null ? r.q("ps") : r.q("count");
        if (ps != null && ps.matches("\\d+") && Integer.parseInt(ps) > 0) count = Integer.parseInt(ps);
        if (r.q("start") != null && r.q("start").matches("\\d+")) start = Math.max(0, Integer.parseInt(r.q("start")) - 1);
        else if (r.q("page") != null && r.q("page").matches("\\d+")) start = Math.max(0, Integer.parseInt(r.q("page")) - 1) * count;
        start = Math.min(start, total);
        return new int[] {start, (int) Math.min(total, (long) start + count)};
    }

    // ---- members ----

    private Res acl(Req r) throws Exception {
        User u = r.user;
        Node n = node(r.q("activityUuid"));
        Res denied = check(n, u, r.method.equals("GET") ? 1 : 2);
        if (denied != null) return denied;
        Node root = store.root(n);
        switch (r.method) {
            case "GET":
                return new Res(200, ATOM_FEED, r.atom.acl(r.self, root.uuid, root.acl));
            case "POST":
                Element feed = Xml.parse(r.body);
                List<Element> entries = Xml.local(feed).equals("entry") ? List.of(feed) : Xml.kids(feed, "entry");
                for (Element e : entries) {
                    User m = member(e);
                    if (m == null) continue;
                    String role = Xml.kidText(e, "role");
                    role = role == null || Store.rank(role.trim()) == 0 ? "member" : role.trim();
                    String old = root.acl.put(m.id, role);
                    store.touch(root, u);
                    String label = old == null ? (m.group ? "addgroup" : "addmember") : (m.group ? "changegroup" : "changemember");
                    store.event(label, root, u, u.name + " made " + m.name + " " + role);
                }
                return new Res(201, ATOM_FEED, r.atom.acl(r.self, root.uuid, root.acl));
            case "DELETE":
                User m = store.find(r.q("memberid"));
                if (m != null && root.acl.remove(m.id) != null) {
                    store.touch(root, u);
                    store.event(m.group ? "removegroup" : "removemember", root, u, u.name + " removed " + m.name);
                }
                return status(200);
            default:
                return status(405);
        }
    }

    /** The member an ACL entry names: memberid= in its id, its LSID, or its contributor. */
    private User member(Element e) {
        String id = Xml.kidText(e, "id");
        String key = null;
        if (id != null) {
            id = id.trim();
            int at = id.indexOf("memberid=");
            if (at >= 0) key = URLDecoder.decode(id.substring(at + 9).replaceAll("&.*", ""), StandardCharsets.UTF_8);
            else key = id.toLowerCase(Locale.ROOT).startsWith(Atom.LSID) ? id.substring(Atom.LSID.length()) : id;
        }
        User m = store.find(key);
        Element person = Xml.kid(e, "contributor");
        if (m == null && person != null) {
            m = store.find(Xml.kidText(person, "userid"));
            if (m == null) m = store.find(Xml.kidText(person, "email"));
        }
        return m;
    }

    private Res communityMembers(Req r) {
        Community c = store.communities.get(r.q("communityUuid"));
        if (c == null) return status(404);
        Map<String, String> members = new LinkedHashMap<>();
        int max = r.q("count") != null && r.q("count").matches("\\d+") ? Integer.parseInt(r.q("count")) : Integer.MAX_VALUE;
        for (Map.Entry<String, String> m : c.members.entrySet()) {
            if (members.size() < max) members.put(m.getKey(), m.getValue());
        }
        return new Res(200, ATOM_FEED, r.atom.acl(r.self, null, members));
    }

    // ---- tags ----

    private Res tags(Req r, boolean remove) throws Exception {
        User u = r.user;
        String uuid = r.q("nodeUuid");
        if (r.method.equals("GET") && !remove) {
            List<Node> scope = new ArrayList<>();
            if (uuid != null) {
                Node n = node(uuid);
                Res denied = check(n, u, 1);
                if (denied != null) return denied;
                scope.add(n);
            } else {
                for (Node n : store.nodes.values()) {
                    if (!store.trashed(n) && store.role(u, n, false) > 0) scope.add(n);
                }
            }
            Long since = Xml.parseHttpDate(r.header("If-Modified-Since"));
            if (since != null && scope.stream().noneMatch(n -> n.modified > since)) return status(304);
            // "filter" is the kind of tags asked for (the client sends SHARED_TAGS); all tags here are shared
            String search = lower(r.q("search"));
            List<Map.Entry<String, Integer>> all = new ArrayList<>(Atom.cloud(scope).entrySet());
            all.removeIf(t -> search != null && !t.getKey().toLowerCase(Locale.ROOT).contains(search));
            int[] page = page(r, all.size());
            Map<String, Integer> shown = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> t : all.subList(page[0], page[1])) shown.put(t.getKey(), t.getValue());
            return new Res(200, "application/atomcat+xml;charset=UTF-8", Atom.tags(shown));
        }
        if (!r.method.equals("POST") && !(r.method.equals("PUT") && !remove)) return status(405);
        Node n = node(uuid);
        Res denied = check(n, u, 2);
        if (denied != null) return denied;
        List<String> listed = new ArrayList<>();
        if (r.body.length > 0) {
            for (Element c : Xml.kids(Xml.parse(r.body), "category")) {
                if (Xml.attr(c, "term") != null) listed.add(Xml.attr(c, "term"));
            }
        }
        String kind = n.isActivity() ? "activitytag" : "nodetag";
        if (remove) {
            n.tags.removeIf(t -> listed.stream().anyMatch(t::equalsIgnoreCase));
            store.event("delete" + kind, n, u, u.name + " removed tags " + String.join(" ", listed));
        } else {
            if (r.method.equals("PUT")) n.tags.clear();
            Store.addTags(n.tags, listed);
            store.event("create" + kind, n, u, u.name + " tagged " + n.title + " " + String.join(" ", listed));
        }
        store.touch(n, u);
        Map<String, Integer> now = new LinkedHashMap<>();
        for (String t : n.tags) now.put(t, 1);
        return new Res(200, "application/atomcat+xml;charset=UTF-8", Atom.tags(now));
    }

    // ---- completion, priority, tune out and in ----

    private Res personalChange(Req r, String op) {
        User u = r.user;
        if (op.equals("completion")) {
            Node n = node(r.q("nodeUuid"));
            Res denied = check(n, u, n != null && n.isActivity() ? 3 : 2);
            if (denied != null) return denied;
            n.completed = !"0".equals(r.q("completed"));
            store.touch(n, u);
            String what = n.isActivity() ? "activity" : "node";
            store.event((n.completed ? "complete" : "uncomplete") + what, n, u, u.name + (n.completed ? " completed " : " reopened ") + n.title);
            return status(204);
        }
        Node a = node(r.q("activityUuid"));
        Res denied = check(a, u, 1);
        if (denied != null) return denied;
        Node root = store.root(a);
        int p = op.equals("tuneout") ? 0 : op.equals("tunein") ? 1 : Integer.parseInt(r.q("priority") == null ? "1" : r.q("priority"));
        root.priority.put(u.id, p);
        root.modified = store.now();
        store.event(p == 0 ? "tuneout" : op.equals("tunein") ? "tunein" : "prioritize", root, u, u.name + " set priority " + p);
        return status(204);
    }

    // ---- profiles and type-ahead ----

    private Res profiles(Req r, boolean related) {
        User u = r.user;
        List<User> found = new ArrayList<>();
        if (related) {
            Set<String> ids = new LinkedHashSet<>();
            for (Node a : store.nodes.values()) {
                if (a.parent == null && store.role(u, a, false) > 0) ids.addAll(a.acl.keySet());
            }
            ids.remove(u.id);
            for (String id : ids) {
                User m = store.users.get(id);
                if (m != null && !m.group) found.add(m);
            }
        } else {
            User m = null;
            if (r.q("memberid") != null) m = store.users.get(r.q("memberid"));
            else if (r.q("name") != null) m = store.byName(r.q("name"));
            else {
                String key = r.q("loginid") != null ? r.q("loginid") : r.q("userid") != null ? r.q("userid") : r.q("email");
                m = store.find(key);
            }
            if (m != null) found.add(m);
        }
        return new Res(200, ATOM_FEED, Atom.profiles(r.self, found));
    }

    private Res typeAhead(Req r, String op) {
        User u = r.user;
        List<String> items = new ArrayList<>();
        if (op.equals("membernames")) {
            String x = lower(r.q("member"));
            for (User m : store.users.values()) {
                if (x == null || contains(m.name, x) || contains(m.email, x) || contains(m.login, x)) {
                    items.add(m.name + (m.group ? "" : " <" + m.email + ">") + " <" + m.exId + ">");
                }
            }
        } else {
            String x = lower(r.q("name"));
            Node scope = op.equals("entrynames") ? node(r.q("activityUuid")) : null;
            if (op.equals("entrynames")) {
                Res denied = check(scope, u, 1);
                if (denied != null) return denied;
            }
            List<Node> candidates = new ArrayList<>();
            if (scope != null) store.descendants(scope, candidates);
            else store.nodes.values().stream().filter(Node::isActivity).forEach(candidates::add);
            Predicate<Node> keep = filter(r, scope == null ? "activities" : "activity", scope, scope == null);
            for (Node n : candidates) {
                if ((x == null || contains(n.title, x)) && keep.test(n)) items.add(n.title);
            }
        }
        return new Res(200, "text/xml;charset=UTF-8", Atom.items(items));
    }

    // ---- history ----

    private Res history(Req r) {
        User u = r.user;
        String uuid = r.q("activityUuid");
        if (uuid != null) {
            Res denied = check(node(uuid), u, 1);
            if (denied != null) return denied;
        }
        Long since = r.q("since") != null && r.q("since").matches("\\d+") ? Long.valueOf(r.q("since")) : null;
        List<Event> events = new ArrayList<>();
        for (int i = store.events.size() - 1; i >= 0; i--) {
            Event e = store.events.get(i);
            Node a = node(e.activity);
            if (a == null || (uuid != null ? !uuid.equals(e.activity) && !uuid.equals(e.object) : store.role(u, a) == 0)) continue;
            if (since == null || e.time > since) events.add(e);
        }
        int[] page = page(r, events.size());
        List<Event> shown = events.subList(page[0], page[1]);
        return new Res(200, ATOM_FEED, r.atom.history(r.self, shown, events.size(), page[0], shown.size()));
    }

    // ---- templates and duplication ----

    private Res duplicate(Req r) {
        User u = r.user;
        Node src = node(r.q("activityUuid"));
        Res denied = check(src, u, 1);
        if (denied != null) return denied;
        src = store.root(src);
        Node copy = copy(src, null, null, u);
        copy.title = r.q("name") != null ? r.q("name") : src.title;
        copy.template = r.q("pattern") == null ? src.template : r.q("pattern").equals("template");
        copy.templateId = src.template ? src.uuid : null;
        if (!"on".equals(r.q("dontCopyMembers"))) copy.acl.putAll(src.acl);
        copy.acl.put(u.id, "owner");
        Map<String, String> ids = new HashMap<>();
        ids.put(src.uuid, copy.uuid);
        List<Node> nodes = new ArrayList<>();
        store.descendants(src, nodes);
        for (Node n : nodes) {
            if (n.deleted || !ids.containsKey(n.parent)) continue;
            ids.put(n.uuid, copy(n, copy.uuid, ids.get(n.parent), u).uuid);
        }
        store.event("duplicateactivity", copy, u, u.name + " created " + copy.title + " from " + src.title);
        return created(r, copy, r.atom.nodeEntry(copy));
    }

    private Node copy(Node src, String activity, String parent, User u) {
        Node n = new Node(Store.newId());
        n.type = src.type;
        n.activity = activity == null ? n.uuid : activity;
        n.parent = parent;
        n.title = src.title;
        n.desc = src.desc;
        n.descType = src.descType;
        n.contentUri = src.contentUri;
        n.commUuid = src.commUuid;
        n.assignedTo = src.assignedTo;
        n.due = src.due;
        n.priv = src.priv;
        n.position = src.position;
        n.media = src.media;
        n.tags.addAll(src.tags);
        for (Field f : src.fields) {
            Field c = new Field();
            c.fid = Store.newId();
            c.name = f.name;
            c.type = f.type;
            c.position = f.position;
            c.hidden = f.hidden;
            c.value = f.value;
            c.valueType = f.valueType;
            c.email = f.email;
            c.href = f.href;
            c.title = f.title;
            c.size = f.size;
            c.file = f.file;
            n.fields.add(c);
        }
        n.author = n.modifier = u.id;
        n.created = n.modified = store.now();
        store.nodes.put(n.uuid, n);
        return n;
    }

    // ---- statements ----

    private Res statements(Req r) throws Exception {
        switch (r.method) {
            case "GET":
                List<Store.Statement> found = new ArrayList<>();
                for (Store.Statement s : store.statements.values()) {
                    if ((r.q("subject") == null || r.q("subject").equals(s.subject)) && (r.q("predicate") == null || r.q("predicate").equals(s.predicate))) {
                        found.add(s);
                    }
                }
                return new Res(200, XML, Atom.statements(found));
            case "POST":
                String first = null;
                for (Element e : Xml.kids(Xml.parse(r.body), "statement")) {
                    Store.Statement s = new Store.Statement();
                    String id = Xml.attr(e, "id");
                    s.uuid = id != null && !store.statements.containsKey(id) ? id : Store.newId();
                    s.subject = Xml.kidText(e, "subject");
                    Element p = Xml.kid(e, "property");
                    if (p != null) {
                        s.predicate = Xml.attr(p, "name");
                        s.type = Xml.attr(p, "type");
                        s.value = p.getTextContent();
                    }
                    store.statements.put(s.uuid, s);
                    if (first == null) first = s.uuid;
                }
                if (first == null) return status(400);
                return new Res(201, XML, Atom.statements(List.of(store.statements.get(first))))
                        .header("X-UUID", first).header("Location", r.atom.base() + "statements?statementUuid=" + Atom.enc(first));
            case "DELETE":
                return status(store.statements.remove(r.q("statementUuid")) != null ? 200 : 404);
            default:
                return status(405);
        }
    }

    // ---- files and pages ----

    private Res file(Req r, String uuid, String name) {
        Node n = node(uuid);
        Res denied = check(n, r.user, 1);
        if (denied != null) return denied;
        FileData f = findFile(n, name);
        if (f == null) return status(404);
        return new Res(200, f.mime, f.data).header("Title", Xml.encodeWord(f.name));
    }

    /** A plain HTML page for an object (the client's web links and the search results point here). */
    private Res page(Req r) {
        User u = r.user;
        String id = r.q("uuid") != null ? r.q("uuid") : r.q("activityUuid");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>");
        Node n = node(id);
        String title;
        StringBuilder body = new StringBuilder();
        if (n != null && store.role(u, n) > 0) {
            title = n.title;
            body.append("<p>").append(Xml.escape(n.desc == null ? "" : n.desc)).append("</p><ul>");
            for (Node c : store.children(n)) {
                if (!c.deleted) body.append("<li><a href=\"").append(Xml.escape(r.atom.webLink(c))).append("\">").append(Xml.escape(c.title)).append("</a></li>");
            }
            body.append("</ul>");
        } else if (id != null && store.communities.containsKey(id)) {
            title = store.communities.get(id).name;
            body.append("<p>").append(Xml.escape(String.valueOf(store.communities.get(id).desc))).append("</p>");
        } else if (id != null && store.users.containsKey(id)) {
            title = store.users.get(id).name;
            body.append("<p>").append(Xml.escape(String.valueOf(store.users.get(id).email))).append("</p>");
        } else {
            Blog blog = store.blogs.stream().filter(b -> b.uuid.equals(id)).findFirst().orElse(null);
            if (blog != null) {
                title = blog.title;
                body.append("<p>").append(Xml.escape(String.valueOf(blog.text))).append("</p>");
            } else {
                title = "Activities";
                body.append("<ul>");
                for (Node a : store.nodes.values()) {
                    if (a.isActivity() && a.parent == null && !a.deleted && store.role(u, a, false) > 0) {
                        body.append("<li><a href=\"").append(Xml.escape(r.atom.webLink(a))).append("\">").append(Xml.escape(a.title)).append("</a></li>");
                    }
                }
                body.append("</ul>");
            }
        }
        html.append(Xml.escape(title)).append("</title></head><body><h1>").append(Xml.escape(title)).append("</h1>").append(body).append("</body></html>");
        return new Res(200, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- the other services ----

    private Res bookmarks(Req r) throws Exception {
        User u = r.user;
        boolean mine = r.seg.length > 2 && r.seg[2].equals("mybookmarks");
        if (r.method.equals("POST")) {
            Element e = entry(r);
            Bookmark b = new Bookmark();
            b.uuid = Store.newId();
            b.owner = u.id;
            for (Element link : Xml.kids(e, "link")) {
                if (b.url == null) b.url = Xml.attr(link, "href");
            }
            if (b.url == null) return status(400);
            String title = Xml.kidText(e, "title");
            b.title = title == null || title.isBlank() ? b.url : title.trim();
            b.desc = Xml.kidText(e, "content") != null ? Xml.kidText(e, "content") : Xml.kidText(e, "summary");
            Map<String, List<String>> cats = categories(e);
            for (String t : cats.getOrDefault("", List.of())) Store.addTags(b.tags, Store.words(t));
            b.priv = cats.getOrDefault(Atom.FLAGS, List.of()).contains("private");
            b.created = store.now();
            store.bookmarks.put(b.uuid, b);
            return new Res(201, ATOM_ENTRY, r.atom.bookmark(b)).header("X-UUID", b.uuid)
                    .header("Location", r.atom.serviceUrl("dogear") + "/atom?uuid=" + b.uuid);
        }
        if (!r.method.equals("GET")) return status(405);
        String search = lower(r.q("search"));
        List<Bookmark> found = new ArrayList<>();
        for (Bookmark b : store.bookmarks.values()) {
            boolean own = b.owner.equals(u.id);
            if (mine ? !own : b.priv && !own) continue;
            if (search != null && !(contains(b.title, search) || contains(b.desc, search) || contains(b.url, search)
                    || b.tags.stream().anyMatch(t -> contains(t, search)))) continue;
            found.add(b);
        }
        found.sort(Comparator.comparingLong((Bookmark b) -> b.created).reversed());
        int[] page = page(r, found.size());
        List<Bookmark> shown = found.subList(page[0], page[1]);
        return new Res(200, ATOM_FEED, r.atom.bookmarks(r.self, shown, found.size(), page[0], shown.size()));
    }

    private Res people(Req r) {
        String name = lower(r.q("name"));
        String email = r.q("email");
        String search = lower(r.q("search"));
        List<User> found = new ArrayList<>();
        for (User m : store.users.values()) {
            if (m.group) continue;
            if (name != null && !contains(m.name, name) || email != null && !email.equalsIgnoreCase(m.email)) continue;
            if (search != null && !(contains(m.name, search) || contains(m.email, search) || contains(m.login, search))) continue;
            found.add(m);
        }
        int[] page = page(r, found.size());
        List<User> shown = found.subList(page[0], page[1]);
        return new Res(200, ATOM_FEED, r.atom.people(r.self, shown, found.size(), page[0], shown.size()));
    }

    private Res communities(Req r) {
        boolean mine = r.seg[r.seg.length - 1].equals("my");
        String search = lower(r.q("search"));
        List<Community> found = new ArrayList<>();
        for (Community c : store.communities.values()) {
            if (mine && !c.members.containsKey(r.user.id)) continue;
            if (search == null || contains(c.name, search) || contains(c.desc, search)) found.add(c);
        }
        int[] page = page(r, found.size());
        List<Community> shown = found.subList(page[0], page[1]);
        return new Res(200, ATOM_FEED, r.atom.communities(r.self, shown, found.size(), page[0], shown.size()));
    }

    private Res blogs(Req r) {
        String handle = r.seg.length > 1 ? r.seg[1] : "home";
        User owner = handle.equals("home") ? null : store.find(handle);
        if (!handle.equals("home") && owner == null) return status(404);
        String search = lower(r.q("search"));
        List<Blog> found = new ArrayList<>();
        for (Blog b : store.blogs) {
            if (owner != null && !owner.id.equals(b.owner)) continue;
            if (search == null || contains(b.title, search) || contains(b.text, search) || b.tags.stream().anyMatch(t -> contains(t, search))) found.add(b);
        }
        found.sort(Comparator.comparingLong((Blog b) -> b.created).reversed());
        int[] page = page(r, found.size());
        List<Blog> shown = found.subList(page[0], page[1]);
        return new Res(200, ATOM_FEED, r.atom.blogs(r.self, shown, found.size(), page[0], shown.size()));
    }
}
