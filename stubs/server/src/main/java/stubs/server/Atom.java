/*
 * Stand-in for the activities server (and the bookmarks, profiles, communities, blogs and
 * serviceconfigs services the client calls): the documents it answers with, in the form the
 * client's parsers read (atom2.xml, EventLogHandler, TagParser, SimpleListParser, AclHandler).
 */
package stubs.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Store.Blog;
import stubs.server.Store.Bookmark;
import stubs.server.Store.Community;
import stubs.server.Store.Event;
import stubs.server.Store.Field;
import stubs.server.Store.FileData;
import stubs.server.Store.Node;
import stubs.server.Store.User;

/** Writes the answers for one request: absolute links use the request's host and context. */
final class Atom {

    static final String LSID = "urn:lsid:ibm.com:oa:";
    static final String TYPE = "http://www.ibm.com/xmlns/prod/sn/type";
    static final String FLAGS = "http://www.ibm.com/xmlns/prod/sn/flags";
    static final String PRIORITY = "http://www.ibm.com/xmlns/prod/sn/priority";
    static final String DUE = "http://www.ibm.com/xmlns/prod/sn/due";
    static final String MEMBER_LIST = "http://www.ibm.com/xmlns/prod/sn/member-list";
    static final String ENTRY_COLLECTION = "http://ibm.com/oa/entry-collection";
    static final String ROLE_COMPONENT = "http://www.ibm.com/xmlns/prod/sn/activities";

    private final Store store;
    private final User me;
    /** {@code http://host:port} of the request. */
    final String host;
    /** The activities context root the request used. */
    final String ctx;

    Atom(Store store, User me, String host, String ctx) {
        this.store = store;
        this.me = me;
        this.host = host;
        this.ctx = ctx;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    String base() {
        return host + "/" + ctx + "/service/atom2/";
    }

    String nodeUrl(Node n) {
        return base() + "node?nodeUuid=" + enc(n.uuid);
    }

    String download(Node n, FileData f) {
        return host + "/" + ctx + "/service/download/" + enc(n.uuid) + "/" + enc(f.name);
    }

    String webLink(Node n) {
        Node r = store.root(n);
        return n == r ? host + "/" + ctx + "/service/html/mainpage#activitypage%2C" + r.uuid
                : host + "/" + ctx + "/service/html/entry?uuid=" + enc(n.uuid);
    }

    String serviceUrl(String service) {
        return host + "/" + (service.equals("activities") ? ctx : service);
    }

    /** A link to the plain page the server shows for any of its objects. */
    String page(String service, String uuid) {
        return serviceUrl(service) + "/service/html/view?uuid=" + enc(uuid);
    }

    // ---- documents ----

    static Xml feed(String title, String self) {
        Xml x = new Xml().start("feed").attr("xmlns", Xml.ATOM).attr("xmlns:snx", Xml.SNX).attr("xmlns:thr", Xml.THR)
                .attr("xmlns:app", Xml.APP).attr("xmlns:opensearch", Xml.OPENSEARCH).attr("xmlns:oax", Xml.SNX);
        x.el("id", self);
        x.start("title").attr("type", "text").text(title).end();
        x.el("updated", Xml.date(System.currentTimeMillis()));
        x.start("link").attr("rel", "self").attr("href", self).attr("type", "application/atom+xml").end();
        return x;
    }

    /** Opens a feed with the total and start of a paged result. */
    static Xml pagedFeed(String title, String self, int total, int start, int count) {
        Xml x = feed(title, self);
        x.el("opensearch:totalResults", total).el("opensearch:startIndex", start + 1).el("opensearch:itemsPerPage", count);
        x.el("oax:total", total);
        return x;
    }

    /** A feed of nodes, with the tag cloud of the whole result as categories. */
    byte[] nodeFeed(String title, String self, List<Node> page, Collection<Node> all, int start, int count) {
        Xml x = pagedFeed(title, self, all.size(), start, count);
        for (Map.Entry<String, Integer> t : cloud(all).entrySet()) {
            x.start("category").attr("term", t.getKey()).attr("snx:frequency", t.getValue()).end();
        }
        for (Node n : page) node(x, n, false);
        return x.bytes();
    }

    byte[] nodeEntry(Node n) {
        Xml x = new Xml();
        node(x, n, true);
        return x.bytes();
    }

    /** Tag name (first spelling) to the number of items carrying it, most frequent first. */
    static Map<String, Integer> cloud(Collection<Node> nodes) {
        Map<String, String> spelling = new LinkedHashMap<>();
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Node n : nodes) {
            for (String t : n.tags) {
                String key = t.toLowerCase(Locale.ROOT);
                spelling.putIfAbsent(key, t);
                count.merge(key, 1, Integer::sum);
            }
        }
        Map<String, Integer> out = new LinkedHashMap<>();
        count.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> out.put(spelling.get(e.getKey()), e.getValue()));
        return out;
    }

    private void node(Xml x, Node n, boolean standalone) {
        x.start("entry");
        if (standalone) {
            x.attr("xmlns", Xml.ATOM).attr("xmlns:snx", Xml.SNX).attr("xmlns:thr", Xml.THR).attr("xmlns:app", Xml.APP);
        }
        x.el("id", LSID + n.uuid);
        x.start("title").attr("type", "text").text(n.title == null ? "" : n.title).end();
        x.el("published", Xml.date(n.created)).el("updated", Xml.date(n.modified));
        // a contributor before the type is the last modifier; after it, an activity's contributors
        // are read as its members
        if (n.isActivity()) person(x, "contributor", store.users.get(n.modifier));
        x.start("category").attr("scheme", TYPE).attr("term", n.type).attr("snx:template-id", n.templateId).end();
        person(x, "author", store.users.get(n.author));
        if (n.isActivity()) {
            for (Map.Entry<String, String> m : n.acl.entrySet()) {
                User u = store.users.get(m.getKey());
                if (u == null) continue;
                x.start("contributor");
                personBody(x, u, false);
                x.start("snx:role").attr("component", ROLE_COMPONENT).text(m.getValue()).end();
                x.end();
            }
        } else {
            person(x, "contributor", store.users.get(n.modifier));
        }
        if (n.completed) flag(x, "completed");
        if (n.deleted) flag(x, "deleted");
        if (n.priv) flag(x, "private");
        if (n.template) flag(x, "template");
        // every node carries its activity's priority for the user (a to-do is shown and prioritized by it)
        x.start("category").attr("scheme", PRIORITY).attr("term", store.priority(me, n)).end();
        if (n.due != null) x.start("category").attr("scheme", DUE).attr("term", Xml.date(n.due)).end();
        for (String t : n.tags) x.start("category").attr("term", t).end();
        if (n.parent != null) x.start("thr:in-reply-to").attr("ref", LSID + n.parent).end();
        x.el("snx:activity", n.activity);
        x.el("snx:position", n.position).el("snx:depth", store.depth(n));
        x.el("snx:permissions", Store.permissions(store.role(me, n)));
        x.el("snx:deleted", n.deleted ? "yes" : "no");
        x.el("snx:children", store.children(n).stream().anyMatch(c -> !c.deleted) ? "yes" : "no");
        if (n.isActivity()) {
            x.el("snx:tunedout", store.priority(me, n) == 0 ? "yes" : "no").el("snx:template", n.template ? "yes" : "no");
        }
        x.el("snx:nodealias", n.alias).el("snx:commuuid", n.commUuid);
        User assigned = n.assignedTo == null ? null : store.users.get(n.assignedTo);
        if (assigned != null) {
            x.start("snx:assignedto").attr("userid", assigned.exId).attr("name", assigned.name).text(assigned.email).end();
        }
        if (n.desc == null && n.descUri != null) {
            x.start("link").attr("rel", "enclosure").attr("href", n.descUri).end();
        } else {
            // a node without a description has an empty content element, as a written entry has
            x.start("content").attr("type", "html".equals(n.descType) ? "html" : "text").text(n.desc).end();
        }
        x.start("link").attr("rel", "self").attr("href", nodeUrl(n)).attr("type", "application/atom+xml").end();
        x.start("link").attr("rel", "edit").attr("href", nodeUrl(n)).attr("type", "application/atom+xml").end();
        if (n.isActivity()) {
            x.start("link").attr("rel", MEMBER_LIST).attr("href", base() + "acl?activityUuid=" + enc(n.uuid)).end();
            x.start("link").attr("rel", ENTRY_COLLECTION).attr("href", base() + "activity?activityUuid=" + enc(n.uuid)).end();
        }
        x.start("link").attr("rel", "alternate").attr("type", "text/html").attr("href", webLink(n)).end();
        if (n.media != null) {
            x.start("link").attr("href", download(n, n.media)).attr("type", n.media.mime).attr("length", n.media.data.length).end();
        } else if (n.contentUri != null) {
            x.start("link").attr("href", n.contentUri).end();
        }
        for (Field f : n.fields) field(x, n, f);
        x.end();
    }

    private static void flag(Xml x, String term) {
        x.start("category").attr("scheme", FLAGS).attr("term", term).attr("label", term).end();
    }

    private void field(Xml x, Node n, Field f) {
        x.start("snx:field").attr("name", f.name).attr("fid", f.fid).attr("position", f.position).attr("type", f.type);
        if (f.hidden) x.attr("hidden", "true");
        switch (f.type) {
            case "person":
                x.el("name", f.value).el("email", f.email);
                break;
            case "link":
                x.start("link").attr("href", f.href).attr("title", f.title).end();
                break;
            case "text":
                x.start("summary").attr("type", f.valueType).text(f.value).end();
                break;
            case "file":
                String href = f.file != null ? download(n, f.file) : f.href;
                x.start("link").attr("rel", "enclosure").attr("href", href).attr("type", f.valueType)
                        .attr("size", f.size).attr("length", f.size).end();
                break;
            default:
                x.text(f.value);
        }
        x.end();
    }

    private static void person(Xml x, String tag, User u) {
        if (u == null) return;
        x.start(tag);
        personBody(x, u, true);
        x.end();
    }

    /** The uri (member id) is left out of member lists: AclHandler keeps its text in the buffer. */
    private static void personBody(Xml x, User u, boolean uri) {
        x.el("name", u.name);
        if (!u.group) x.el("email", u.email);
        if (uri) x.el("uri", "ldap:///" + u.id);
        x.el("snx:userid", u.exId);
    }

    // ---- members and profiles ----

    /** One member or profile entry; role and edit link only for an activity's members. */
    static void member(Xml x, User u, String role, String edit) {
        x.start("entry");
        x.el("id", LSID + u.id);
        x.start("title").attr("type", "text").text(u.name).end();
        x.el("updated", Xml.date(System.currentTimeMillis()));
        x.start("contributor");
        personBody(x, u, false);
        x.end();
        x.start("category").attr("scheme", TYPE).attr("term", u.group ? "group" : "person").end();
        if (role != null) {
            x.start("snx:role").attr("component", ROLE_COMPONENT).text(role).end();
            x.el("snx:permissions", Store.permissions(Store.rank(role)));
        }
        if (edit != null) x.start("link").attr("rel", "edit").attr("href", edit).end();
        x.end();
    }

    /** Members by id with their roles. */
    byte[] acl(String self, String activityUuid, Map<String, String> members) {
        Xml x = feed("Members", self);
        for (Map.Entry<String, String> m : members.entrySet()) {
            User u = store.users.get(m.getKey());
            if (u == null) continue;
            String edit = activityUuid == null ? null : base() + "acl?activityUuid=" + enc(activityUuid) + "&memberid=" + enc(u.id);
            member(x, u, m.getValue(), edit);
        }
        return x.bytes();
    }

    static byte[] profiles(String self, Collection<User> users) {
        Xml x = feed("Profiles", self);
        for (User u : users) member(x, u, null, null);
        return x.bytes();
    }

    // ---- tags, statements, type-ahead, history ----

    static byte[] tags(Map<String, Integer> tags) {
        Xml x = new Xml().start("app:categories").attr("xmlns:app", Xml.APP).attr("xmlns:atom", Xml.ATOM).attr("xmlns:snx", Xml.SNX);
        for (Map.Entry<String, Integer> t : tags.entrySet()) {
            x.start("atom:category").attr("term", t.getKey()).attr("snx:frequency", t.getValue()).end();
        }
        return x.bytes();
    }

    static byte[] statements(Collection<Store.Statement> list) {
        Xml x = new Xml().start("snx:statement-list").attr("xmlns:snx", Xml.SNX);
        for (Store.Statement st : list) {
            x.start("snx:statement").attr("id", st.uuid);
            x.el("snx:subject", st.subject);
            x.start("snx:property").attr("type", st.type).attr("name", st.predicate).text(st.value).end();
            x.end();
        }
        return x.bytes();
    }

    static byte[] items(Collection<String> items) {
        Xml x = new Xml().start("ul").attr("xmlns", "http://www.w3.org/1999/xhtml");
        for (String i : items) x.el("li", i);
        return x.bytes();
    }

    /** Events: updated before author and one link per entry, as EventLogHandler reads them. */
    byte[] history(String self, List<Event> events, int total, int start, int count) {
        Xml x = pagedFeed("History", self, total, start, count);
        for (Event e : events) {
            x.start("entry");
            x.el("id", LSID + e.uuid);
            x.start("title").attr("type", "text").text(e.title == null ? "" : e.title).end();
            x.el("updated", Xml.date(e.time));
            person(x, "author", store.users.get(e.user));
            x.start("category").attr("scheme", "http://www.ibm.com/xmlns/prod/sn/event").attr("term", e.label).end();
            x.start("link").attr("rel", "related")
                    .attr("href", host + "/" + ctx + "/service/html/activity/history?activityUuid=" + e.object).end();
            x.start("summary").attr("type", "text").text(e.summary).end();
            x.end();
        }
        return x.bytes();
    }

    // ---- service registry and the other services ----

    byte[] serviceConfigs(String version) {
        Xml x = feed("Service configurations", base() + "serviceconfigs");
        for (String service : new String[] {"activities", "dogear", "profiles", "communities", "blogs"}) {
            x.start("entry");
            x.el("id", LSID + "serviceconfig:" + service);
            x.start("title").attr("type", "text").text(service).end();
            x.el("updated", Xml.date(System.currentTimeMillis()));
            x.start("link").attr("rel", "alternate").attr("type", "text/html").attr("href", serviceUrl(service)).end();
            property(x, "ServerVersion", version);
            if (service.equals("activities")) {
                property(x, "ServerUUID", store.serverUuid);
                property(x, "ServerDisplayEmail", "true");
                property(x, "IsCloudBasedService", "false");
                property(x, "FileSizeLimit", String.valueOf(ActivitiesServer.FILE_SIZE_LIMIT));
            }
            x.end();
        }
        return x.bytes();
    }

    private static void property(Xml x, String name, String value) {
        x.start("snx:property").attr("name", name).text(value).end();
    }

    /** A plain search result: title, summary, an HTML link, author, date, type and tags. */
    private void result(Xml x, String uuid, String title, String summary, String link, User author, long time,
            String type, List<String> tags, boolean priv) {
        x.start("entry");
        x.el("id", LSID + uuid);
        x.start("title").attr("type", "text").text(title).end();
        x.el("published", Xml.date(time)).el("updated", Xml.date(time));
        person(x, "author", author);
        x.start("category").attr("scheme", TYPE).attr("term", type).end();
        if (priv) flag(x, "private");
        for (String t : tags) x.start("category").attr("term", t).end();
        x.start("link").attr("rel", "alternate").attr("type", "text/html").attr("href", link).end();
        if (summary != null) x.start("summary").attr("type", "text").text(summary).end();
        x.end();
    }

    byte[] bookmarks(String self, List<Bookmark> page, int total, int start, int count) {
        Xml x = pagedFeed("Bookmarks", self, total, start, count);
        for (Bookmark b : page) result(x, b.uuid, b.title, b.desc, b.url, store.users.get(b.owner), b.created, "bookmark", b.tags, b.priv);
        return x.bytes();
    }

    byte[] bookmark(Bookmark b) {
        Xml x = new Xml();
        x.start("entry").attr("xmlns", Xml.ATOM).attr("xmlns:snx", Xml.SNX);
        x.el("id", LSID + b.uuid);
        x.start("title").attr("type", "text").text(b.title).end();
        x.start("link").attr("rel", "alternate").attr("href", b.url).end();
        return x.bytes();
    }

    byte[] communities(String self, List<Community> page, int total, int start, int count) {
        Xml x = pagedFeed("Communities", self, total, start, count);
        for (Community c : page) {
            result(x, c.uuid, c.name, c.desc, page("communities", c.uuid), store.users.get(c.owner), c.created, "community", List.of(), false);
        }
        return x.bytes();
    }

    byte[] blogs(String self, List<Blog> page, int total, int start, int count) {
        Xml x = pagedFeed("Blog entries", self, total, start, count);
        for (Blog b : page) result(x, b.uuid, b.title, b.text, page("blogs", b.uuid), store.users.get(b.owner), b.created, "entry", b.tags, false);
        return x.bytes();
    }

    byte[] people(String self, List<User> page, int total, int start, int count) {
        Xml x = pagedFeed("Profiles", self, total, start, count);
        for (User u : page) result(x, u.id, u.name, u.email, page("profiles", u.id), u, System.currentTimeMillis(), "profile", List.of(), false);
        return x.bytes();
    }
}
