/*
 * Stand-in for the activities server (and the bookmarks, profiles, communities, blogs and
 * serviceconfigs services the client calls): the data, kept in memory, with its users, access
 * rules and the optional seed file.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Everything the server holds. Callers synchronize on the store.
 *
 * <p>Seed file (XML, every element and attribute optional except where the data needs it):
 * <pre>
 * &lt;seed&gt;
 *   &lt;user login="alice" password="pw" email="alice@example.com" name="Alice Allen"/&gt;
 *   &lt;group name="Team" members="alice,bob"/&gt;
 *   &lt;community name="Project X" owner="alice" members="bob" description="..."/&gt;
 *   &lt;activity owner="alice" title="Plan" tags="a b" members="bob" readers="carol" public="reader|member"
 *             template="true" completed="true" deleted="true" community="Project X" priority="3000" description="..."&gt;
 *     &lt;node type="entry|todo|section|reply|email|chat" title="..." author="bob" assignedto="bob"
 *           due="2024-05-01" completed="true" tags="x y" description="..."&gt; (nested nodes are replies) &lt;/node&gt;
 *   &lt;/activity&gt;
 *   &lt;bookmark owner="alice" url="http://example.com/" title="..." tags="a b" private="false" description="..."/&gt;
 *   &lt;blog owner="alice" title="..." tags="a" text="..."/&gt;
 * &lt;/seed&gt;
 * </pre>
 * Users are named by login, e-mail or display name.
 */
final class Store {

    /** The member that stands for everybody (public access). */
    static final String PUBLIC_ID = "000000000000000000000000000000000001";

    static final String[] OWNER_PERMISSIONS = {"create_activity", "view_activity", "edit_activity", "delete_activity",
        "activity_owner", "edit_activity_tags", "design_activity", "edit_statements", "delete_statements", "add_members",
        "delete_members", "create_entries", "edit_personal_entries", "edit_all_entries", "delete_personal_entries",
        "delete_all_entries", "edit_personal_entry_tags", "edit_all_entry_tags", "view_members"};
    static final String[] MEMBER_PERMISSIONS = {"view_activity", "edit_activity_tags", "edit_statements",
        "delete_statements", "add_members", "delete_members", "create_entries", "edit_personal_entries",
        "delete_personal_entries", "edit_personal_entry_tags", "edit_all_entry_tags", "view_members"};
    static final String[] READER_PERMISSIONS = {"view_activity", "view_members"};

    static final class User {
        final String id;
        String login, password, email, name, exId;
        boolean group;
        final Set<String> members = new LinkedHashSet<>();

        User(String id) {
            this.id = id;
            this.exId = id;
        }
    }

    static final class FileData {
        String name, mime;
        byte[] data;
    }

    /** A custom field of a node; which members are used depends on the type. */
    static final class Field {
        String fid, name, type;
        int position;
        boolean hidden;
        String value;      // date, string, integer; text summary; person name
        String valueType;  // text summary type; file mime type
        String email;      // person
        String href, title; // link; a file link that points elsewhere
        long size;
        FileData file;
    }

    static final class Node {
        final String uuid;
        String type = "entry";
        String activity, parent, title, desc, descType = "text", descUri, alias, contentUri, commUuid, templateId, assignedTo;
        String author, modifier;
        long created, modified;
        Long due;
        boolean completed, deleted, priv, template;
        int position;
        final List<String> tags = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        final Map<String, Integer> priority = new HashMap<>();
        final Map<String, String> acl = new LinkedHashMap<>();
        FileData media;

        Node(String uuid) {
            this.uuid = uuid;
        }

        boolean isActivity() {
            return isActivityTerm(type);
        }
    }

    static boolean isActivityTerm(String term) {
        return term.equals("activity") || term.endsWith("community_activity");
    }

    static final class Event {
        String uuid, label, activity, object, title, summary, user;
        long time;
    }

    static final class Statement {
        String uuid, subject, predicate, type, value;
    }

    static final class Bookmark {
        String uuid, owner, url, title, desc;
        boolean priv;
        long created;
        final List<String> tags = new ArrayList<>();
    }

    static final class Community {
        String uuid, name, desc, owner;
        long created;
        final Map<String, String> members = new LinkedHashMap<>();
    }

    static final class Blog {
        String uuid, owner, title, text;
        long created;
        final List<String> tags = new ArrayList<>();
    }

    final String serverUuid = UUID.nameUUIDFromBytes("activities server stand-in".getBytes(StandardCharsets.UTF_8)).toString();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Node> nodes = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, Statement> statements = new LinkedHashMap<>();
    final Map<String, Bookmark> bookmarks = new LinkedHashMap<>();
    final Map<String, Community> communities = new LinkedHashMap<>();
    final List<Blog> blogs = new ArrayList<>();
    private long clock;

    Store() {
        User everybody = new User(PUBLIC_ID);
        everybody.login = "public";
        everybody.name = "Public";
        everybody.exId = "*";
        everybody.group = true;
        users.put(everybody.id, everybody);
    }

    /** The current time, strictly increasing so that modification order is exact. */
    long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    // ---- users ----

    /** Adds or updates a user from {@code login:password[:email]}. */
    User addUser(String spec) {
        String[] p = spec.split(":", 3);
        return addUser(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : null, null);
    }

    User addUser(String login, String password, String email, String name) {
        String id = UUID.nameUUIDFromBytes(("user:" + login.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)).toString();
        User u = users.computeIfAbsent(id, User::new);
        u.login = login;
        u.password = password;
        if (email != null) u.email = email;
        if (name != null) u.name = name;
        if (u.name == null) u.name = Character.toUpperCase(login.charAt(0)) + login.substring(1);
        if (u.email == null) u.email = login.contains("@") ? login : login + "@example.com";
        return u;
    }

    /** Basic auth: the login name or e-mail with the password. */
    User login(String name, String password) {
        for (User u : users.values()) {
            if (!u.group && (name.equalsIgnoreCase(u.login) || name.equalsIgnoreCase(u.email)) && password.equals(u.password)) return u;
        }
        return null;
    }

    /** A user or group by member id, user id, login name or e-mail; null when unknown. */
    User find(String key) {
        if (key == null || key.isEmpty()) return null;
        User u = users.get(key);
        if (u != null) return u;
        for (User x : users.values()) {
            if (key.equals(x.exId) || key.equalsIgnoreCase(x.login) || key.equalsIgnoreCase(x.email)) return x;
        }
        return null;
    }

    /** A group, else a user, by display name. */
    User byName(String name) {
        User person = null;
        for (User x : users.values()) {
            if (x.name.equalsIgnoreCase(name)) {
                if (x.group) return x;
                if (person == null) person = x;
            }
        }
        return person;
    }

    /** Seed references: login, e-mail, member id or display name. */
    User named(String key) {
        User u = find(key);
        return u != null ? u : byName(key);
    }

    // ---- access ----

    /** The top of a node's parent chain: the activity whose members rule access. */
    Node root(Node n) {
        Node r = n;
        for (int guard = 0; r.parent != null && guard < 1000; guard++) {
            Node p = nodes.get(r.parent);
            if (p == null) break;
            r = p;
        }
        return r;
    }

    static int rank(String role) {
        if ("owner".equals(role)) return 3;
        if ("member".equals(role)) return 2;
        if ("reader".equals(role)) return 1;
        return 0;
    }

    /**
     * The user's rank in the activity that holds the node: 3 owner, 2 member, 1 reader, 0 none.
     * Groups the user is in and the activity's community count; public access only when asked.
     */
    int role(User u, Node n, boolean withPublic) {
        Node r = root(n);
        int best = 0;
        for (Map.Entry<String, String> e : r.acl.entrySet()) {
            User m = users.get(e.getKey());
            boolean applies = e.getKey().equals(u.id) || (withPublic && e.getKey().equals(PUBLIC_ID))
                    || (m != null && m.group && m.members.contains(u.id));
            if (applies) best = Math.max(best, rank(e.getValue()));
        }
        Community c = r.commUuid == null ? null : communities.get(r.commUuid);
        if (c != null && c.members.containsKey(u.id)) best = Math.max(best, rank(c.members.get(u.id)));
        return best;
    }

    int role(User u, Node n) {
        return role(u, n, true);
    }

    boolean isPublic(Node n) {
        return root(n).acl.containsKey(PUBLIC_ID);
    }

    static String permissions(int rank) {
        String[] p = rank >= 3 ? OWNER_PERMISSIONS : rank == 2 ? MEMBER_PERMISSIONS : rank == 1 ? READER_PERMISSIONS : new String[0];
        return String.join(", ", p);
    }

    /** The user's priority for an activity: 1 normal, 2000 medium, 3000 high, 0 tuned out. */
    int priority(User u, Node n) {
        return root(n).priority.getOrDefault(u.id, 1);
    }

    // ---- nodes ----

    List<Node> children(Node n) {
        List<Node> out = new ArrayList<>();
        for (Node c : nodes.values()) {
            if (n.uuid.equals(c.parent)) out.add(c);
        }
        out.sort((a, b) -> a.position != b.position ? Integer.compare(a.position, b.position) : Long.compare(a.created, b.created));
        return out;
    }

    /** Depth-first, in position order. */
    void descendants(Node n, List<Node> out) {
        for (Node c : children(n)) {
            out.add(c);
            descendants(c, out);
        }
    }

    int depth(Node n) {
        int d = 0;
        for (Node x = n; x.parent != null && nodes.containsKey(x.parent) && d < 1000; x = nodes.get(x.parent)) d++;
        return d;
    }

    /** True when the node or a node above it is in the trash. */
    boolean trashed(Node n) {
        for (Node x = n; x != null; x = x.parent == null ? null : nodes.get(x.parent)) {
            if (x.deleted) return true;
        }
        return false;
    }

    int nextPosition(String parent) {
        int max = 0;
        for (Node c : nodes.values()) {
            if (parent != null && parent.equals(c.parent)) max = Math.max(max, c.position);
        }
        return max + 1000;
    }

    /** Marks a change by the user on the node and on the activity above it. */
    void touch(Node n, User u) {
        long t = now();
        n.modified = t;
        n.modifier = u.id;
        Node r = root(n);
        if (r != n) r.modified = t;
    }

    void event(String label, Node n, User u, String summary) {
        Event e = new Event();
        e.uuid = newId();
        e.label = label;
        e.activity = root(n).uuid;
        e.object = n.uuid;
        e.title = n.title;
        e.summary = summary;
        e.user = u.id;
        e.time = now();
        events.add(e);
    }

    /** Adds tags that the node lacks (compared without case). */
    static void addTags(List<String> tags, Iterable<String> add) {
        for (String t : add) {
            String tag = t.trim();
            if (!tag.isEmpty() && tags.stream().noneMatch(x -> x.equalsIgnoreCase(tag))) tags.add(tag);
        }
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String w : s.split("[\\s,]+")) {
                if (!w.isEmpty()) out.add(w);
            }
        }
        return out;
    }

    // ---- seed ----

    void seed(Path file) throws Exception {
        Element root = Xml.parse(Files.readAllBytes(file));
        for (Element e : Xml.kids(root, "user")) {
            addUser(e.getAttribute("login"), e.getAttribute("password"), Xml.attr(e, "email"), Xml.attr(e, "name"));
        }
        for (Element e : Xml.kids(root, "group")) {
            User g = new User(UUID.nameUUIDFromBytes(("group:" + e.getAttribute("name")).getBytes(StandardCharsets.UTF_8)).toString());
            g.name = g.login = e.getAttribute("name");
            g.group = true;
            for (String m : words(Xml.attr(e, "members"))) g.members.add(seedUser(m).id);
            users.put(g.id, g);
        }
        for (Element e : Xml.kids(root, "community")) {
            Community c = new Community();
            c.uuid = newId();
            c.name = e.getAttribute("name");
            c.desc = Xml.attr(e, "description");
            c.created = now();
            User owner = seedUser(e.getAttribute("owner"));
            c.owner = owner.id;
            c.members.put(owner.id, "owner");
            for (String m : words(Xml.attr(e, "members"))) c.members.putIfAbsent(seedUser(m).id, "member");
            communities.put(c.uuid, c);
        }
        for (Element e : Xml.kids(root, "activity")) seedActivity(e);
        for (Element e : Xml.kids(root, "bookmark")) {
            Bookmark b = new Bookmark();
            b.uuid = newId();
            b.owner = seedUser(e.getAttribute("owner")).id;
            b.url = e.getAttribute("url");
            b.title = Xml.attr(e, "title") != null ? Xml.attr(e, "title") : b.url;
            b.desc = Xml.attr(e, "description");
            b.priv = "true".equals(Xml.attr(e, "private"));
            b.tags.addAll(words(Xml.attr(e, "tags")));
            b.created = now();
            bookmarks.put(b.uuid, b);
        }
        for (Element e : Xml.kids(root, "blog")) {
            Blog b = new Blog();
            b.uuid = newId();
            b.owner = seedUser(e.getAttribute("owner")).id;
            b.title = e.getAttribute("title");
            b.text = Xml.attr(e, "text");
            b.tags.addAll(words(Xml.attr(e, "tags")));
            b.created = now();
            blogs.add(b);
        }
    }

    private User seedUser(String key) {
        User u = named(key);
        if (u == null) throw new IllegalArgumentException("seed names an unknown user: " + key);
        return u;
    }

    private void seedActivity(Element e) {
        User owner = seedUser(e.getAttribute("owner"));
        Node a = seedNode(e, owner, null, null);
        a.type = "activity";
        a.acl.put(owner.id, "owner");
        a.template = "true".equals(Xml.attr(e, "template"));
        String community = Xml.attr(e, "community");
        if (community != null) {
            for (Community c : communities.values()) {
                if (c.name.equalsIgnoreCase(community)) {
                    a.commUuid = c.uuid;
                    a.type = "community_activity";
                    c.members.forEach(a.acl::putIfAbsent);
                }
            }
        }
        for (String m : words(Xml.attr(e, "members"))) a.acl.putIfAbsent(seedUser(m).id, "member");
        for (String m : words(Xml.attr(e, "readers"))) a.acl.putIfAbsent(seedUser(m).id, "reader");
        if (Xml.attr(e, "public") != null) a.acl.put(PUBLIC_ID, e.getAttribute("public"));
        if (Xml.attr(e, "priority") != null) a.priority.put(owner.id, Integer.parseInt(e.getAttribute("priority")));
        seedChildren(e, a, a);
    }

    private void seedChildren(Element e, Node activity, Node parent) {
        for (Element k : Xml.kids(e, "node")) {
            User author = k.hasAttribute("author") ? seedUser(k.getAttribute("author")) : users.get(activity.author);
            Node n = seedNode(k, author, activity.uuid, parent.uuid);
            n.type = Xml.attr(k, "type") != null ? ActivitiesServer.term(k.getAttribute("type")) : parent == activity ? "entry" : "reply";
            User assigned = Xml.attr(k, "assignedto") == null ? null : seedUser(k.getAttribute("assignedto"));
            n.assignedTo = assigned == null ? null : assigned.id;
            seedChildren(k, activity, n);
        }
    }

    private Node seedNode(Element e, User author, String activity, String parent) {
        Node n = new Node(newId());
        n.activity = activity == null ? n.uuid : activity;
        n.parent = parent;
        n.title = Xml.attr(e, "title") != null ? e.getAttribute("title") : "";
        n.desc = Xml.attr(e, "description");
        n.completed = "true".equals(Xml.attr(e, "completed"));
        n.deleted = "true".equals(Xml.attr(e, "deleted"));
        n.due = Xml.parseDate(Xml.attr(e, "due"));
        n.tags.addAll(words(Xml.attr(e, "tags")));
        n.author = n.modifier = author.id;
        n.created = n.modified = now();
        n.position = nextPosition(parent);
        nodes.put(n.uuid, n);
        return n;
    }
}
