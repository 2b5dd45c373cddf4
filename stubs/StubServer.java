// Stand-in for the ValdeTo app's servers, speaking the wire protocol of the app (every host of the
// protocol resolves to 127.0.0.1 through stubs/hosts). sA.php is a sign-in service, so it is a plain
// stand-in; the other scripts do the real work on real state kept in memory (users, sessions,
// selfies and their images, contacts, messages): no canned answers. GET /state dumps that state.
//
// Start from the repo root:  java stubs/StubServer.java [httpPort httpsPort]   (default 80 and 443)
// Runs until killed. https uses stub-keystore.p12 (PKCS12, password "changeit"), looked up next to
// this source file (the single-file launcher sets jdk.launcher.sourcefile), else as
// stubs/stub-keystore.p12 or stub-keystore.p12 in the current directory. Clients trust it with
// -Djavax.net.ssl.trustStore=stubs/stub-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// and resolve the hosts with -Djdk.net.hosts.file=stubs/hosts.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers every request on an http and an https server through one handler. The handler parses
 * query, form or multipart fields into a Req and looks up the user of its session_id. Under LOCK
 * it then dispatches by script name and op to handlers that read and change the in-memory maps,
 * and writes their map back as ISO-8859-1 JSON. sImg.php get is served outside that dispatch. An
 * unknown script or op gets success false.
 */
public class StubServer {

    // ---------------------------------------------------------------- state (guarded by LOCK)

    static final class User { long id; String name, email, passSha, tel, code, title = "", subtitle = "", image = ""; }
    static final class Session { String seed; long user; } // user 0: not logged in
    static final class Selfie { long id, owner; String cat, msg, img, pri; final Set<Long> weilas = new LinkedHashSet<>(); }
    static final class Message { long id, from, to, object; int type; String cat, msg, pri, date; boolean read; }

    static final Object LOCK = new Object();
    static final Map<Long, User> users = new LinkedHashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<Long, Selfie> selfies = new LinkedHashMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final List<long[]> contacts = new ArrayList<>(); // pairs, in the order they were made
    static final Map<Long, Message> messages = new LinkedHashMap<>();
    static long nextUser = 1, nextSelfie = 1, nextMessage = 1;
    static final Set<String> cleartext = new LinkedHashSet<>(); // session ids that came over plain http

    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] K1 = random(16), K2 = random(16); // AES-128 key and IV, the same for every client
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One request: its form/query/multipart fields and the logged-in user of its session_id, if any. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        User user;

        String get(String key) { return p.getOrDefault(key, ""); }

        long id(String key) { return num(key, -1); }

        int num(String key, int def) {
            try { return Integer.parseInt(get(key).trim()); } catch (NumberFormatException e) { return def; }
        }
    }

    // ---------------------------------------------------------------- server

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        Path keystore = keystore();
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        var pool = Executors.newFixedThreadPool(8);
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(pool);
            server.start();
        }
        System.out.println("StubServer: http " + httpPort + ", https " + httpsPort + ", keystore " + keystore);
    }

    static Path keystore() {
        List<Path> candidates = new ArrayList<>();
        String source = System.getProperty("jdk.launcher.sourcefile");
        if (source != null) candidates.add(Path.of(source).toAbsolutePath().resolveSibling("stub-keystore.p12"));
        candidates.add(Path.of("stubs", "stub-keystore.p12"));
        candidates.add(Path.of("stub-keystore.p12"));
        return candidates.stream().filter(Files::isRegularFile).findFirst()
                .orElseThrow(() -> new IllegalStateException("stub-keystore.p12 not found in " + candidates));
    }

    static SSLContext sslContext(Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { store.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            Req r = parse(ex);
            String op = r.get("op");
            if (!(ex instanceof HttpsExchange) && !r.get("session_id").isEmpty()) synchronized (LOCK) { cleartext.add(r.get("session_id")); }
            System.out.println(ex.getRequestMethod() + " " + script + (op.isEmpty() ? "" : " op=" + op));
            if (script.equals("sImg.php") && op.equals("get")) {
                image(ex, r);
                return;
            }
            Map<String, Object> out;
            synchronized (LOCK) {
                Session session = sessions.get(r.get("session_id"));
                r.user = session == null ? null : users.get(session.user);
                out = path.equals("/state") ? state() : dispatch(script, op, r);
                if (out == null) out = reply(r, false); // unknown script or op
            }
            send(ex, 200, "application/json; charset=ISO-8859-1", json(out).getBytes(ISO_8859_1));
        } catch (Exception e) {
            System.out.println("error: " + e);
            try { send(ex, 500, "text/plain", new byte[0]); } catch (IOException ignored) { }
        }
    }

    static Map<String, Object> dispatch(String script, String op, Req r) throws Exception {
        switch (script) {
            case "sA.php": return sA(op, r);
            case "sC.php": return sC(op, r);
            case "sM.php": return sM(op, r);
            case "sN.php": return sN(op, r);
            case "sCo.php": return sCo(op, r);
            case "sSelf.php": return sSelf(op, r);
            case "sCat.php": return sCat(op, r);
            case "sCh.php": return sCh(op, r);
            default: return null;
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    // ---------------------------------------------------------------- sA.php: sign-in (plain stand-in)

    static Map<String, Object> sA(String op, Req r) throws Exception {
        switch (op) {
            case "k":
                return obj("success", true, "k1", hex(K1), "k2", hex(K2));
            case "": {
                Session s = new Session();
                s.seed = hex(random(16));
                String id = hex(random(16));
                sessions.put(id, s);
                return obj("success", true, "session_id", id, "seed", s.seed);
            }
            case "auth": {
                Session s = sessions.get(r.get("session_id"));
                if (s == null) return obj("success", false, "msg", "Session expired");
                User u = byEmail(decrypt(r.get("e")));
                if (u == null || !sha256(s.seed + u.passSha).equalsIgnoreCase(r.get("p").trim()))
                    return obj("success", false, "msg", "Wrong e-mail or password");
                s.user = u.id;
                String code = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, u.code.getBytes(UTF_8)));
                return obj("success", true, "code", code, "n", u.name);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- sC.php: accounts and pages

    static Map<String, Object> sC(String op, Req r) {
        if (op.equals("new")) {
            String name = r.get("name").trim(), email = decrypt(r.get("email")), pass = decrypt(r.get("password"));
            if (name.isEmpty() || email == null || email.isBlank() || pass == null || pass.isEmpty() || byEmail(email) != null)
                return reply(r, false);
            User u = new User();
            u.id = nextUser++;
            u.name = name;
            u.email = email.trim();
            u.passSha = pass;
            u.tel = r.get("tel");
            u.code = hex(random(32));
            users.put(u.id, u);
            return reply(r, true);
        }
        if (op.equals("recPass")) return reply(r, byEmail(decrypt(r.get("e"))) != null);
        if (r.user == null) return reply(r, false);
        switch (op) {
            case "getPage": {
                User owner = byCode(r.get("p"));
                return owner == null ? reply(r, false)
                        : reply(r, true, "ti", owner.title, "st", owner.subtitle, "im", owner.image, "in", owner.name, "p", owner.code);
            }
            case "isMyCode":
                return reply(r, true, "check", r.user.code.equals(r.get("id").trim()));
            case "editPageTitle":
                r.user.title = r.get("m");
                return reply(r, true);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- sM.php / sN.php: messages

    static Map<String, Object> sM(String op, Req r) {
        if (r.user == null) return reply(r, false);
        long me = r.user.id;
        switch (op) {
            case "new": {
                int type = r.num("id3", 0);
                if (type == 2) {
                    String cat = decodeOnce(r.get("cat")), msg = decodeOnce(r.get("msg"));
                    String pri = r.get("pri").equals("1") ? "1" : "0";
                    if (pri.equals("0") && !isContact(me, r.id("id1"))) return reply(r, false);
                    for (long to : pri.equals("1") ? contactsOf(me) : List.of(r.id("id1")))
                        addMessage(me, to, 2, 0, cat, msg, pri);
                    return reply(r, true);
                }
                if (!isContact(me, r.id("id1")) || !sendable(type, r.id("id2"), me)) return reply(r, false);
                addMessage(me, r.id("id1"), type, r.id("id2"), "", "", "0");
                return reply(r, true);
            }
            case "sendAll": {
                int type = r.num("id2", 0);
                if (!sendable(type, r.id("id1"), me)) return reply(r, false);
                List<Long> all = contactsOf(me);
                for (long to : all) addMessage(me, to, type, r.id("id1"), "", "", "0");
                return reply(r, true, "total", String.valueOf(all.size()));
            }
            case "del": {
                Message m = messages.get(r.id("id"));
                if (m == null || (m.to != me && m.from != me)) return reply(r, false);
                messages.remove(m.id);
                return reply(r, true);
            }
            case "mypager":
                return page(r, messageRows(m -> m.to == me && (m.type == 1 || m.type == 2)));
            case "mypagerC": {
                long other = r.id("id");
                return page(r, messageRows(m -> (m.type == 1 || m.type == 2)
                        && (m.from == me && m.to == other || m.from == other && m.to == me)));
            }
            case "mypagerN":
                return reply(r, true, "rows", messageRows(m -> m.to == me && !m.read));
            default:
                return null;
        }
    }

    static Map<String, Object> sN(String op, Req r) {
        if (r.user == null) return reply(r, false);
        if (!op.equals("edit")) return null;
        Message m = messages.get(r.id("id"));
        if (m == null || m.to != r.user.id) return reply(r, false);
        m.read = true;
        return reply(r, true);
    }

    /** Whether a type-1 (selfie, which must exist and be mine or public) or type-3 (weila) message can go out. */
    static boolean sendable(int type, long object, long me) {
        if (type == 3) return true;
        Selfie s = selfies.get(object);
        return type == 1 && s != null && (s.owner == me || s.pri.equals("1"));
    }

    static void addMessage(long from, long to, int type, long object, String cat, String msg, String pri) {
        Message m = new Message();
        m.id = nextMessage++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.object = type == 1 ? object : 0;
        m.cat = cat;
        m.msg = msg;
        m.pri = type == 1 ? selfies.get(object).pri : pri;
        m.date = LocalDateTime.now().format(DATE);
        messages.put(m.id, m);
    }

    /** Rows of the messages matching the filter, newest first. */
    static List<Map<String, Object>> messageRows(Predicate<Message> filter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Message m : messages.values()) {
            if (!filter.test(m)) continue;
            User from = users.get(m.from);
            Selfie s = m.type == 1 ? selfies.get(m.object) : null; // null as well once the selfie is deleted
            rows.add(obj("id", String.valueOf(m.object), "cat", s != null ? s.cat : m.cat, "msg", s != null ? s.msg : m.msg,
                    "img", s != null ? s.img : "", "pri", m.pri, "idm", String.valueOf(m.id), "nam", from.name, "dat", m.date,
                    "idc", String.valueOf(m.from), "typ", String.valueOf(m.type), "code", from.code));
        }
        Collections.reverse(rows);
        return rows;
    }

    // ---------------------------------------------------------------- sCo.php: contacts

    static Map<String, Object> sCo(String op, Req r) {
        if (r.user == null) return reply(r, false);
        long me = r.user.id;
        switch (op) {
            case "mypager": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (long id : contactsOf(me)) {
                    User u = users.get(id);
                    rows.add(obj("id", String.valueOf(id), "nam", u.name, "img", u.image));
                }
                return page(r, rows);
            }
            case "new": {
                User other = byCode(r.get("id"));
                if (other == null || other.id == me) return reply(r, false);
                if (!isContact(me, other.id)) contacts.add(new long[] {me, other.id});
                return reply(r, true);
            }
            default:
                return null;
        }
    }

    static List<Long> contactsOf(long me) {
        List<Long> out = new ArrayList<>();
        for (long[] c : contacts) {
            if (c[0] == me) out.add(c[1]);
            else if (c[1] == me) out.add(c[0]);
        }
        return out;
    }

    static boolean isContact(long me, long other) { return contactsOf(me).contains(other); }

    // ---------------------------------------------------------------- sSelf.php / sCat.php / sCh.php: selfies

    static Map<String, Object> sSelf(String op, Req r) {
        if (r.user == null) return reply(r, false);
        long me = r.user.id;
        switch (op) {
            case "new":
            case "newF": {
                String cat = decodeOnce(r.get("cat")), msg = decodeOnce(r.get("msg"));
                byte[] pic = op.equals("new") ? mimeDecode(r.get("pic")) : r.parts.get("file");
                if (cat.isBlank() || pic == null || !isImage(pic)) return reply(r, false);
                Selfie s = new Selfie();
                s.id = nextSelfie++;
                s.owner = me;
                s.cat = cat;
                s.msg = msg;
                s.pri = r.get("pri").equals("1") ? "1" : "0";
                s.img = s.id + (r.get("ext").matches("\\.[A-Za-z0-9]{1,5}") ? r.get("ext").toLowerCase() : ".jpg");
                selfies.put(s.id, s);
                images.put(s.img, pic);
                return reply(r, true);
            }
            case "mypager":
                return page(r, selfieRows(me, newest(s -> s.owner == me)));
            case "pagepager": {
                User owner = byCode(r.get("id"));
                if (owner == null) return reply(r, false);
                return page(r, selfieRows(me, newest(s -> s.owner == owner.id && (owner.id == me || s.pri.equals("1")))));
            }
            case "weila": {
                Selfie s = selfies.get(r.id("id"));
                if (s == null || !s.pri.equals("1")) return reply(r, false);
                s.weilas.add(me);
                return reply(r, true);
            }
            case "weilaOff": {
                Selfie s = selfies.get(r.id("id"));
                if (s == null) return reply(r, false);
                s.weilas.remove(me);
                return reply(r, true);
            }
            case "del": {
                Selfie s = mine(r);
                if (s == null) return reply(r, false);
                selfies.remove(s.id);
                images.remove(s.img);
                return reply(r, true);
            }
            case "setPrivacy": {
                Selfie s = mine(r);
                String pri = r.get("pri");
                if (s == null || !(pri.equals("0") || pri.equals("1"))) return reply(r, false);
                s.pri = pri;
                return reply(r, true, "pri", s.pri);
            }
            case "get": {
                Selfie s = visible(r);
                if (s == null) return reply(r, false);
                User owner = users.get(s.owner);
                return reply(r, true, "id", String.valueOf(s.id), "cat", s.cat, "msg", s.msg, "img", s.img, "pri", s.pri,
                        "code", owner.code, "nam", owner.name, "count", String.valueOf(s.weilas.size()),
                        "wei", s.weilas.contains(me) ? "1" : "0");
            }
            case "edit": {
                Selfie s = mine(r);
                if (s == null) return reply(r, false);
                s.msg = r.get("m");
                return reply(r, true);
            }
            case "getCount": {
                Selfie s = visible(r);
                return s == null ? reply(r, false) : reply(r, true, "count", String.valueOf(s.weilas.size()));
            }
            default:
                return null;
        }
    }

    static Map<String, Object> sCat(String op, Req r) {
        if (r.user == null) return reply(r, false);
        long me = r.user.id;
        String cat = r.get("cat");
        switch (op) {
            case "pager": return page(r, selfieRows(me, newest(s -> s.pri.equals("1") && s.cat.equals(cat))));
            case "mypager": return page(r, selfieRows(me, newest(s -> s.owner == me && s.cat.equals(cat))));
            default: return null;
        }
    }

    static Map<String, Object> sCh(String op, Req r) {
        if (r.user == null) return reply(r, false);
        if (!op.equals("pager")) return null;
        List<Selfie> list = newest(s -> s.pri.equals("1")); // stable sort keeps newest first among ties
        list.sort(Comparator.comparingInt((Selfie s) -> s.weilas.size()).reversed());
        return page(r, selfieRows(r.user.id, list));
    }

    static Selfie mine(Req r) {
        Selfie s = selfies.get(r.id("id"));
        return s != null && s.owner == r.user.id ? s : null;
    }

    /** The selfie of field "id" if it is mine, public, or was sent to me in a message. */
    static Selfie visible(Req r) {
        long me = r.user.id;
        Selfie s = selfies.get(r.id("id"));
        if (s == null || s.owner == me || s.pri.equals("1")) return s;
        for (Message m : messages.values()) if (m.type == 1 && m.object == s.id && m.to == me) return s;
        return null;
    }

    static List<Selfie> newest(Predicate<Selfie> filter) {
        List<Selfie> out = new ArrayList<>();
        for (Selfie s : selfies.values()) if (filter.test(s)) out.add(s);
        Collections.reverse(out);
        return out;
    }

    static List<Map<String, Object>> selfieRows(long me, List<Selfie> list) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Selfie s : list) {
            User owner = users.get(s.owner);
            rows.add(obj("id", String.valueOf(s.id), "cat", s.cat, "msg", s.msg, "img", s.img,
                    "wei", s.weilas.contains(me) ? "1" : "0", "pri", s.pri, "code", owner.code, "nam", owner.name,
                    "num", String.valueOf(s.weilas.size())));
        }
        return rows;
    }

    // ---------------------------------------------------------------- sImg.php: images

    static void image(HttpExchange ex, Req r) throws IOException {
        byte[] bytes;
        synchronized (LOCK) {
            Session session = sessions.get(r.get("session_id"));
            bytes = session != null && users.containsKey(session.user) ? images.get(r.get("id")) : null;
        }
        if (bytes == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "image/jpeg", scaled(bytes, r.num("w", 0), r.num("h", 0)));
    }

    /** The image scaled down to fit w x h (a size of 0 or less leaves that side free), never up. */
    static byte[] scaled(byte[] bytes, int w, int h) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null) return bytes;
        double f = Math.min(w > 0 ? (double) w / src.getWidth() : 1, h > 0 ? (double) h / src.getHeight() : 1);
        if (f >= 1) return bytes;
        int nw = Math.max(1, (int) Math.round(src.getWidth() * f)), nh = Math.max(1, (int) Math.round(src.getHeight() * f));
        BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, nw, nh);
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    static boolean isImage(byte[] bytes) {
        try { return ImageIO.read(new ByteArrayInputStream(bytes)) != null; } catch (Exception e) { return false; }
    }

    // ---------------------------------------------------------------- GET /state

    static Map<String, Object> state() {
        List<Object> us = new ArrayList<>(), ss = new ArrayList<>(), cs = new ArrayList<>(), ms = new ArrayList<>();
        for (User u : users.values())
            us.add(obj("id", String.valueOf(u.id), "name", u.name, "email", u.email, "code", u.code, "tel", u.tel,
                    "pageTitle", u.title));
        for (Selfie s : selfies.values())
            ss.add(obj("id", String.valueOf(s.id), "owner", String.valueOf(s.owner), "cat", s.cat, "msg", s.msg, "img", s.img,
                    "pri", s.pri, "weilas", s.weilas.stream().map(String::valueOf).toList(), "bytes", images.get(s.img).length));
        for (long[] c : contacts) cs.add(List.of(String.valueOf(c[0]), String.valueOf(c[1])));
        for (Message m : messages.values())
            ms.add(obj("id", String.valueOf(m.id), "from", String.valueOf(m.from), "to", String.valueOf(m.to),
                    "type", String.valueOf(m.type), "object", String.valueOf(m.object), "cat", m.cat, "msg", m.msg,
                    "pri", m.pri, "read", m.read));
        long loggedIn = sessions.values().stream().filter(s -> users.containsKey(s.user)).count();
        return obj("users", us, "selfies", ss, "contacts", cs, "messages", ms, "sessions", loggedIn,
                "cleartext", new ArrayList<>(cleartext));
    }

    // ---------------------------------------------------------------- replies and JSON

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> reply(Req r, boolean success, Object... kv) {
        Map<String, Object> m = obj("session", r.user != null, "success", success);
        m.putAll(obj(kv));
        return m;
    }

    /** Rows of page "page" (1-based) with "rp" rows per page (rp missing or 0: all rows). */
    static Map<String, Object> page(Req r, List<Map<String, Object>> rows) {
        int page = Math.max(1, r.num("page", 1)), rp = r.num("rp", 0);
        int from = rp > 0 ? (int) Math.min(rows.size(), (long) (page - 1) * rp) : 0;
        int to = rp > 0 ? Math.min(rows.size(), from + rp) : rows.size();
        return reply(r, true, "page", String.valueOf(page), "total", String.valueOf(rows.size()), "rows", rows.subList(from, to));
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            for (Map.Entry<?, ?> e : m.entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':')
                        .append(json(e.getValue()));
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            for (Object o : c) sb.append(sb.length() > 1 ? "," : "").append(json(o));
            sb.append(']');
        } else {
            sb.append(v); // Boolean or Number
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- request parsing

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/form-data") && boundary.find()) multipart(body, boundary.group(1), r);
        else form(new String(body, UTF_8), r.p);
        return r;
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                        URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), UTF_8));
            } catch (IllegalArgumentException ignored) { } // malformed %-escape: skip the field
        }
    }

    /** multipart/form-data: each part's bytes (kept exact via ISO-8859-1) and its text (UTF-8) by part name. */
    static void multipart(byte[] body, String boundary, Req r) {
        String all = new String(body, ISO_8859_1), delimiter = "\r\n--" + boundary;
        int pos = all.startsWith("--" + boundary) ? -2 : all.indexOf(delimiter); // index of the "\r\n" before "--"
        while (pos != -1) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) break; // closing delimiter
            int end = all.indexOf(delimiter, start), headEnd = all.indexOf("\r\n\r\n", start);
            if (end < 0 || headEnd < 0 || headEnd > end) break;
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(all.substring(start, headEnd));
            if (name.find()) {
                byte[] bytes = all.substring(headEnd + 4, end).getBytes(ISO_8859_1);
                r.parts.put(name.group(1), bytes);
                r.p.put(name.group(1), new String(bytes, UTF_8));
            }
            pos = end;
        }
    }

    /** Fields sent URL-encoded once more than the form needs (cat and msg): decode them once more. */
    static String decodeOnce(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static byte[] mimeDecode(String s) {
        try { return Base64.getMimeDecoder().decode(s); } catch (IllegalArgumentException e) { return null; }
    }

    // ---------------------------------------------------------------- crypto and lookups

    static byte[] aes(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(K1, "AES"), new IvParameterSpec(K2));
        return cipher.doFinal(input);
    }

    /** An encrypted field: MIME-Base64 of the Base64 text of the AES ciphertext; null when it does not decrypt. */
    static String decrypt(String field) {
        try {
            String text = new String(Base64.getMimeDecoder().decode(field), UTF_8);
            return new String(aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(text)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String sha256(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    static User byEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    static User byCode(String code) {
        for (User u : users.values()) if (u.code.equals(code.trim())) return u;
        return null;
    }
}
