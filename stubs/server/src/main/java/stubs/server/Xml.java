/*
 * Stand-in for the activities server (and the bookmarks, profiles, communities, blogs and
 * serviceconfigs services the client calls): XML writing and reading, Atom dates, and the MIME
 * pieces of the requests (multipart/related bodies, RFC 2047 words, RFC 2231 parameters).
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** A small XML writer; the static members read XML and MIME. */
final class Xml {

    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String SNX = "http://www.ibm.com/xmlns/prod/sn";
    static final String THR = "http://purl.org/syndication/thread/1.0";
    static final String APP = "http://www.w3.org/2007/app";
    static final String OPENSEARCH = "http://a9.com/-/spec/opensearch/1.1/";

    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    private final Deque<String> open = new ArrayDeque<>();
    private boolean inStartTag;

    Xml start(String name) {
        closeStartTag();
        sb.append('<').append(name);
        open.push(name);
        inStartTag = true;
        return this;
    }

    /** Writes the attribute unless the value is null. */
    Xml attr(String name, Object value) {
        if (value != null) sb.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
        return this;
    }

    Xml text(String text) {
        closeStartTag();
        if (text != null) sb.append(escape(text));
        return this;
    }

    Xml end() {
        String name = open.pop();
        if (inStartTag) sb.append("/>");
        else sb.append("</").append(name).append('>');
        inStartTag = false;
        return this;
    }

    /** A whole element with text; nothing when the text is null. */
    Xml el(String name, Object text) {
        return text == null ? this : start(name).text(text.toString()).end();
    }

    private void closeStartTag() {
        if (inStartTag) sb.append('>');
        inStartTag = false;
    }

    byte[] bytes() {
        while (!open.isEmpty()) end();
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Escapes markup characters and drops characters XML 1.0 does not allow. */
    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') out.append(c);
            }
        }
        return out.toString();
    }

    // ---- reading: a DOM without namespace processing, matched by local names, so that prefixed
    // and unprefixed forms of the same element are both read ----

    static Element parse(byte[] body) throws Exception {
        DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        b.setErrorHandler(null);
        return b.parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    static List<Element> kids(Element e, String local) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (local == null || local.equals(local(n)))) out.add((Element) n);
        }
        return out;
    }

    static Element kid(Element e, String local) {
        List<Element> k = kids(e, local);
        return k.isEmpty() ? null : k.get(0);
    }

    /** The text of the first child element of that name, or null. */
    static String kidText(Element e, String local) {
        Element k = kid(e, local);
        return k == null ? null : k.getTextContent();
    }

    /** An attribute matched by local name, namespace declarations aside; null when absent. */
    static String attr(Element e, String local) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (!a.getNodeName().startsWith("xmlns") && local.equals(local(a))) return a.getNodeValue();
        }
        return null;
    }

    // ---- dates ----

    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** RFC 3339 in UTC with milliseconds: 2010-02-17T02:47:15.250Z. */
    static String date(long millis) {
        return RFC3339.format(Instant.ofEpochMilli(millis));
    }

    /** Reads RFC 3339 (with or without fraction or offset), a plain date, or epoch milliseconds. */
    static Long parseDate(String s) {
        if (s == null || (s = s.trim()).isEmpty()) return null;
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (RuntimeException e) {
            // next form
        }
        try {
            return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            // next form
        }
        return s.matches("\\d+") ? Long.valueOf(s) : null;
    }

    /** An HTTP date (If-Modified-Since), or null. */
    static Long parseHttpDate(String s) {
        try {
            return s == null ? null : ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- MIME ----

    /** One part of a multipart body: its headers (names in lower case) and its decoded content. */
    static final class Part {
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        String header(String name) {
            return headers.get(name);
        }
    }

    /** Splits a multipart body at its boundary and decodes each part's transfer encoding. */
    static List<Part> multipart(byte[] body, String contentType) {
        String boundary = params(contentType).get("boundary");
        List<Part> parts = new ArrayList<>();
        if (boundary == null) return parts;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLine(body, start);
            // The next delimiter is searched for anywhere in the bytes, not only at the start of a
            // line as RFC 2046 requires. A part is kept only when another delimiter follows it, so
            // a body with no later delimiter after its last part gives no Part for it.
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            parts.add(part(body, start, Math.max(start, end)));
            pos = next;
        }
        return parts;
    }

    private static Part part(byte[] body, int start, int end) {
        Part p = new Part();
        int pos = start;
        String last = null;
        while (pos < end) {
            int eol = skipLine(body, pos);
            String line = new String(body, pos, eol - pos, StandardCharsets.ISO_8859_1).replaceAll("[\r\n]+$", "");
            pos = eol;
            if (line.isEmpty()) break;
            if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                p.headers.put(last, p.headers.get(last) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                last = line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT);
                p.headers.put(last, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        byte[] raw = java.util.Arrays.copyOfRange(body, Math.min(pos, end), end);
        String cte = p.header("content-transfer-encoding");
        if (cte != null && cte.equalsIgnoreCase("base64")) raw = Base64.getMimeDecoder().decode(raw);
        else if (cte != null && cte.equalsIgnoreCase("quoted-printable")) raw = quotedPrintable(raw);
        p.body = raw;
        return p;
    }

    private static int skipLine(byte[] b, int pos) {
        while (pos < b.length && b[pos] != '\n') pos++;
        return Math.min(b.length, pos + 1);
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] quotedPrintable(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '=' && i + 1 < in.length && (in[i + 1] == '\r' || in[i + 1] == '\n')) {
                i += in[i + 1] == '\r' && i + 2 < in.length && in[i + 2] == '\n' ? 2 : 1;
            } else if (in[i] == '=' && i + 2 < in.length) {
                out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * The parameters of a header value such as {@code attachment; filename="a.txt"}, with names in
     * lower case; RFC 2231 continuations and charsets are joined and decoded, then RFC 2047 words.
     */
    static Map<String, String> params(String value) {
        Map<String, String> out = new LinkedHashMap<>();
        if (value == null) return out;
        Map<String, TreeMap<Integer, String>> pieces = new LinkedHashMap<>();
        Matcher m = Pattern.compile(";\\s*([^=;\\s]+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;]*)").matcher(value);
        while (m.find()) {
            String name = m.group(1).toLowerCase(Locale.ROOT);
            String v = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2).trim();
            Matcher c = Pattern.compile("(.+?)\\*(\\d+)?(\\*)?$").matcher(name);
            if (c.matches()) {
                String base = c.group(1);
                int index = c.group(2) == null ? 0 : Integer.parseInt(c.group(2));
                pieces.computeIfAbsent(base, k -> new TreeMap<>()).put(index, (c.group(3) != null || c.group(2) == null ? "*" : "") + v);
            } else {
                out.put(name, decodeWords(v));
            }
        }
        for (Map.Entry<String, TreeMap<Integer, String>> e : pieces.entrySet()) {
            // The last charset named in any piece decodes the whole joined value, and UTF-8 is
            // used when no piece names one. RFC 2231 puts the charset only on the first piece, so
            // for input that follows it, that is the charset used.
            Charset charset = StandardCharsets.UTF_8;
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (String piece : e.getValue().values()) {
                if (piece.startsWith("*")) {
                    piece = piece.substring(1);
                    int q = piece.indexOf("''");
                    if (q >= 0) {
                        if (q > 0) charset = Charset.forName(piece.substring(0, q));
                        piece = piece.substring(q + 2);
                    }
                    for (int i = 0; i < piece.length(); i++) {
                        char ch = piece.charAt(i);
                        if (ch == '%' && i + 2 < piece.length()) {
                            joined.write(Integer.parseInt(piece.substring(i + 1, i + 3), 16));
                            i += 2;
                        } else {
                            joined.write(ch);
                        }
                    }
                } else {
                    joined.writeBytes(piece.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            out.put(e.getKey(), decodeWords(new String(joined.toByteArray(), charset)));
        }
        return out;
    }

    private static final Pattern WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

    /** Decodes RFC 2047 encoded words (as the client's Slug and file names carry them). */
    static String decodeWords(String s) {
        if (s == null || !s.contains("=?")) return s;
        StringBuilder out = new StringBuilder();
        Matcher m = WORD.matcher(s);
        int last = 0;
        while (m.find()) {
            String between = s.substring(last, m.start());
            if (last == 0 || !between.isBlank()) out.append(between);
            Charset cs = Charset.forName(m.group(1).replaceAll("\\*.*", ""));
            byte[] bytes;
            if (m.group(2).equalsIgnoreCase("B")) {
                bytes = Base64.getDecoder().decode(m.group(3));
            } else {
                bytes = quotedPrintable(m.group(3).replace('_', ' ').getBytes(StandardCharsets.ISO_8859_1));
            }
            out.append(new String(bytes, cs));
            last = m.end();
        }
        return out.append(s.substring(last)).toString();
    }

    /** An RFC 2047 word for a header (the download Title), or the text itself when it is ASCII. */
    static String encodeWord(String s) {
        // All the text goes into one B-encoded word however long it is, while RFC 2047 limits an
        // encoded word to 75 characters and splits longer text over several words. A tab is
        // outside the range tested here, so it also causes encoding.
        if (s.chars().allMatch(c -> c >= 0x20 && c < 0x7f)) return s;
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

}
