package cc.alnerex.stubs.apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's API server, which can't be had here: one plain-HTTP server on loopback
 * that answers every path the app calls (account, credit, campaign, contacts, purchases, photos,
 * system messages, update checks and downloads, feedback, QoS stats), plus a UDP socket on the
 * same port that receives and counts the analytics events. All state lives in memory for the run.
 * Verification codes go through an SMS-gateway stand-in that prints them. Orders stay unpaid unless
 * {@link #markPaid} is called (by a test). The app reaches it through its "alnerex.server" setting.
 */
public class ApiServer implements cc.alnerex.stubs.sigserver.Accounts {
    static final int CODE_TRIES = 5;
    static final long CODE_LIFETIME = 10 * 60 * 1000L, RESEND_GAP = 30 * 1000L;
    static final int[] SHARE_ACTIONS = { 10001, 10002, 10004, 10005, 10006, 10007, 10008 };

    static class Account {
        int uid;
        String pNum, password, picPath;
        int balance;
        final List<JsonObject> log = new ArrayList<>();
        final Map<String, Integer> shares = new HashMap<>();
    }

    static class Code {
        String code;
        long sent;
        int triesLeft = CODE_TRIES;
        String password;
    }

    static class Order {
        String id, productId;
        int uid, points;
        boolean paid, delivered;
    }

    static class Reply {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        final Map<String, String> headers = new HashMap<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Account> byUid = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** Tokens that a later sign-in of their account replaced. */
    private final Map<String, Account> replaced = new HashMap<>();
    private final Map<String, Code> signUps = new HashMap<>(), resets = new HashMap<>();
    private final Map<String, List<Integer>> invitedBy = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<JsonObject> sysMessages = new ArrayList<>();
    private final Map<Integer, Long> readUpTo = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, Integer> events = new TreeMap<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 100001, nextId = 1, qosItems;

    private final int offeredVersion;
    private final byte[] apk;
    private HttpServer http;
    private ExecutorService workers;
    private DatagramSocket udp;

    /** offeredVersion 0 (and no APK) offers no update. */
    public ApiServer(int offeredVersion, byte[] apk) {
        this.offeredVersion = offeredVersion;
        this.apk = apk;
        addProduct("credit_100", 100, 6.0);
        addProduct("credit_500", 500, 30.0);
        addProduct("credit_1000", 1000, 58.0);
    }

    private void addProduct(String sku, int points, double cny) {
        JsonObject p = new JsonObject();
        p.addProperty("id", "p" + points);
        p.addProperty("name", sku);
        p.addProperty("point", points);
        JsonObject price = new JsonObject();
        price.addProperty("CNY", cny);
        p.add("price", price);
        products.put("p" + points, p);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int version = args.length > 2 ? Integer.parseInt(args[1]) : 0;
        byte[] apk = args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : null;
        ApiServer server = new ApiServer(version, apk);
        server.start(port);
        new cc.alnerex.stubs.sigserver.SignalServer(server).start();
        System.out.println("API and signalling servers on 127.0.0.1:" + server.port()
                + " (start the app with -Dalnerex.server=127.0.0.1:" + server.port() + ")");
    }

    @Override
    public synchronized boolean signedIn(int uid, String ticket) {
        Account a = tokens.get(ticket);
        return a != null && a.uid == uid;
    }

    @Override
    public synchronized boolean replaced(int uid, String ticket) {
        Account a = replaced.get(ticket);
        return a != null && a.uid == uid;
    }

    @Override
    public synchronized String picPath(int uid) {
        Account a = byUid.get(uid);
        return a == null ? null : a.picPath;
    }

    @Override
    public synchronized Map<String, Integer> numbers() {
        Map<String, Integer> numbers = new HashMap<>();
        for (Account a : accounts.values()) numbers.put(a.pNum, a.uid);
        return numbers;
    }

    /** Port 0 takes a free port; see {@link #port()}. */
    public void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(workers = Executors.newCachedThreadPool());
        http.start();
        udp = new DatagramSocket(http.getAddress().getPort(), loopback);
        Thread t = new Thread(this::receiveEvents, "api-server-udp");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        workers.shutdown();
        udp.close();
    }

    // ---- what tests and the operator may do from outside HTTP

    /** Marks an order paid, as the payment provider would, and credits its points. */
    public synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return;
        o.paid = true;
        credit(byUid.get(o.uid), o.points * 100, 2, new JsonObject());
    }

    public synchronized void postSysMessage(String title, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("id", (long) sysMessages.size() + 1);
        m.addProperty("serverTime", System.currentTimeMillis());
        m.addProperty("title", title);
        m.addProperty("content", content);
        sysMessages.add(m);
    }

    /** Analytics events received so far, by event name ("_n"). */
    public synchronized Map<String, Integer> events() {
        return new TreeMap<>(events);
    }

    /** The SMS gateway: prints what it would send. */
    protected void sendSms(String pNum, String text) {
        System.out.println("SMS to " + pNum + ": " + text);
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) parseForm(query, params);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], params, files);
            }
            String token = ex.getRequestHeaders().getFirst("token");
            if (token != null && !params.containsKey("token")) params.put("token", token);
            synchronized (this) {
                r = route(ex.getRequestURI().getPath(), params, files, ex.getRequestHeaders().getFirst("Range"));
            }
        } catch (RuntimeException e) {
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text parts go to params, parts with a file name to files. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = all.split("--" + java.util.regex.Pattern.quote(boundary.replace("\"", "")));
        for (String part : parts) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find()) continue;
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) files.put(m.group(1), bytes);
            else params.put(m.group(1), new String(bytes, head.contains("ISO-8859-1") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
        }
    }

    static Reply json(JsonObject o) {
        Reply r = new Reply();
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Reply text(String s) {
        Reply r = new Reply();
        r.type = "text/plain; charset=UTF-8";
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** The body ErrorMessages reads for 401, 404, 422 and 500. */
    static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        Reply r = json(o);
        r.status = status;
        return r;
    }

    /** success as the int 1/0 or as a boolean, whichever the endpoint's reader takes. */
    static JsonObject result(boolean asInt, boolean ok) {
        JsonObject o = new JsonObject();
        if (asInt) o.addProperty("success", ok ? 1 : 0);
        else o.addProperty("success", ok);
        return o;
    }

    static JsonObject failure(boolean asInt, int code, String error) {
        JsonObject o = result(asInt, false);
        o.addProperty("error_code", code);
        o.addProperty("error", error);
        return o;
    }

    // ---- the endpoints

    Reply route(String path, Map<String, String> p, Map<String, byte[]> files, String range) {
        switch (path) {
            case "/app/createRegistrant": return json(createRegistrant(pNum(p)));
            case "/app/verifyRegistrant": return json(verifyRegistrant(pNum(p), p.get("verCode"), p.get("password")));
            case "/app/resendVercodeBySMS": return json(resend(pNum(p)));
            case "/app/authenticate": return json(authenticate(pNum(p), p.get("password")));
            case "/app/requestResetPassword": return json(requestReset(pNum(p)));
            case "/app/resetPasswordByVercode": return json(reset(pNum(p), p.get("verCode"), p.get("password")));
            case "/app/changePassword": return json(changePassword(pNum(p), p.get("oldPassword"), p.get("newPassword")));
            case "/api/globalConfig": return json(globalConfig());
            case "/campaign/getCampaignDesc": return json(campaignDesc());
            case "/buy/getProductList": return json(productList());
            case "/api/checkVersion": return checkVersion(p.get("v"));
            case "/latest": return latest();
            case "/s": qosItems += JsonParser.parseString(p.get("data")).getAsJsonObject().getAsJsonArray("items").size();
                return text("");
            case "/feedback/uploadFeedback": return uploadFeedback(p, files);
            default: break;
        }
        if (path.startsWith("/download")) return download(range);
        if (photos.containsKey(photoKey(path))) {
            Reply r = new Reply();
            r.type = "image/jpeg";
            r.body = photos.get(photoKey(path));
            return r;
        }
        Account a = byUid.get(toInt(p.get("uid")));
        if (!path.matches("/(api|credit|campaign|contact|buy|profile)/.*")) return error(404, "no such path: " + path);
        if (a == null || p.get("token") == null || tokens.get(p.get("token")) != a) return error(401, "invalid token");
        switch (path) {
            case "/api/updateToken": return json(updateToken(a, p.get("token")));
            case "/credit/getUserCredit": return json(userCredit(a));
            case "/api/getBalanceChangeLog": return json(balanceLog(a, p));
            case "/campaign/setUserCampaignAcitivity": return json(share(a, toInt(p.get("actId"))));
            case "/contact/inviteUsers": return json(invite(a, p.get("pNums")));
            case "/contact/getRegisteredBuddies": return json(buddies(a));
            case "/buy/google/generateOrder": return json(newOrder(a, p.get("productId"), "tradeId"));
            case "/buy/google/validate": return json(googleValidate(a, p.get("signedData")));
            case "/buy/weChat/prepay": return json(prepay(a, p.get("productId")));
            case "/buy/weChat/queryOrder": return json(queryOrder(a, p.get("prepayId")));
            case "/profile/upload_photo": return json(uploadPhoto(a, files.get("photo")));
            case "/api/sysMessages": return sysMessages(a);
            case "/api/sysMessageInbox": return json(sysMessageInbox(a, p));
            default: return error(404, "no such path: " + path);
        }
    }

    private static String pNum(Map<String, String> p) {
        String n = p.get("pNum");
        return n == null ? "" : n.replaceAll("[^+0-9]", "");
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String newCode(Map<String, Code> pending, String pNum, String why) {
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.sent = System.currentTimeMillis();
        pending.put(pNum, c);
        sendSms(pNum, "your " + why + " code is " + c.code);
        return c.code;
    }

    /** Checks a code: null if it matches, else the failure (error_code 2 with triesLeft, 5 expired, 4 frozen). */
    private JsonObject checkCode(Map<String, Code> pending, String pNum, String code, boolean asInt) {
        Code c = pending.get(pNum);
        if (c == null) return failure(asInt, 1, "no code was sent to this number");
        if (c.triesLeft <= 0) return failure(asInt, 4, "this number is frozen");
        if (System.currentTimeMillis() - c.sent > CODE_LIFETIME) return failure(asInt, 5, "the code has expired");
        if (!c.code.equals(code)) {
            JsonObject o = failure(asInt, 2, "wrong code");
            o.addProperty("triesLeft", --c.triesLeft);
            return o;
        }
        pending.remove(pNum);
        return null;
    }

    JsonObject createRegistrant(String pNum) {
        if (pNum.length() < 4) return failure(true, 1, "invalid number");
        if (accounts.containsKey(pNum)) return failure(true, 2, "this number is already registered");
        Code c = signUps.get(pNum);
        if (c != null && c.triesLeft <= 0) return failure(true, 4, "this number is frozen");
        if (c != null && System.currentTimeMillis() - c.sent < CODE_LIFETIME) return failure(true, 3, "a code is pending");
        newCode(signUps, pNum, "sign-up");
        return result(true, true);
    }

    JsonObject resend(String pNum) {
        Code c = signUps.get(pNum);
        if (c == null) return failure(true, 1, "no sign-up for this number");
        if (c.triesLeft <= 0) return failure(true, 4, "this number is frozen");
        if (System.currentTimeMillis() - c.sent < RESEND_GAP) return failure(true, 7, "too frequent");
        newCode(signUps, pNum, "sign-up");
        return result(true, true);
    }

    /** The reply's Date header (set by the HTTP server) dates the inviters' conversations. */
    JsonObject verifyRegistrant(String pNum, String code, String password) {
        if (password == null || password.isEmpty()) return failure(true, 1, "no password");
        JsonObject fail = checkCode(signUps, pNum, code, true);
        if (fail != null) return fail;
        Account a = new Account();
        a.uid = nextUid++;
        a.pNum = pNum;
        a.password = password;
        accounts.put(pNum, a);
        byUid.put(a.uid, a);
        JsonObject o = result(true, true);
        JsonArray inviters = new JsonArray();
        for (int uid : invitedBy.getOrDefault(pNum, new ArrayList<>())) {
            Account inviter = byUid.get(uid);
            JsonObject i = new JsonObject();
            i.addProperty("id", String.valueOf(uid));
            i.addProperty("pNum", inviter.pNum);
            if (inviter.picPath != null) i.addProperty("picPath", inviter.picPath);
            inviters.add(i);
        }
        o.add("inviters", inviters);
        return o;
    }

    private String newToken(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), a);
        return sb.toString();
    }

    private JsonObject signedIn(boolean asInt, Account a) {
        JsonObject o = result(asInt, true);
        o.addProperty("uid", a.uid);
        o.addProperty("token", newToken(a));
        return o;
    }

    JsonObject authenticate(String pNum, String password) {
        Account a = accounts.get(pNum);
        if (a == null) return failure(true, 1, "no account for this number");
        if (!a.password.equals(password)) return failure(true, 2, "the password does not match the number");
        // a new sign-in replaces the account's older tokens: their devices were signed in elsewhere
        tokens.forEach((t, x) -> {
            if (x == a) replaced.put(t, a);
        });
        tokens.values().removeIf(x -> x == a);
        return signedIn(true, a);
    }

    JsonObject requestReset(String pNum) {
        if (!accounts.containsKey(pNum)) return failure(false, 1, "no account for this number");
        Code c = resets.get(pNum);
        if (c != null && System.currentTimeMillis() - c.sent < RESEND_GAP) return failure(false, 2, "too frequent");
        newCode(resets, pNum, "password reset");
        return result(false, true);
    }

    JsonObject reset(String pNum, String code, String password) {
        Account a = accounts.get(pNum);
        if (a == null || password == null || password.isEmpty()) return failure(false, 1, "no account for this number");
        JsonObject fail = checkCode(resets, pNum, code, false);
        if (fail != null) {
            // the reset screen knows 1 (back to login) and 2 (triesLeft, frozen at 0)
            int why = fail.get("error_code").getAsInt();
            if (why == 2) return fail;
            JsonObject f = failure(false, why == 4 ? 2 : 1, fail.get("error").getAsString());
            if (why == 4) f.addProperty("triesLeft", 0);
            return f;
        }
        a.password = password;
        tokens.values().removeIf(x -> x == a);
        return signedIn(false, a);
    }

    JsonObject changePassword(String pNum, String oldPassword, String newPassword) {
        Account a = accounts.get(pNum);
        if (a == null || newPassword == null || newPassword.isEmpty()) return failure(true, 1, "no account for this number");
        if (!a.password.equals(oldPassword)) return failure(true, 2, "the password does not match the number");
        a.password = newPassword;
        tokens.values().removeIf(x -> x == a);
        return signedIn(true, a);
    }

    JsonObject updateToken(Account a, String old) {
        JsonObject o = result(false, true);
        o.addProperty("token", newToken(a));
        return o;
    }

    JsonObject userCredit(Account a) {
        JsonObject o = result(false, true);
        JsonObject balance = new JsonObject();
        balance.addProperty("amount", a.balance);
        o.add("balance", balance);
        return o;
    }

    /** Adds amount (hundredths of a point) and logs it; created stays unique so paging by it is exact. */
    private void credit(Account a, int amount, int actionId, JsonObject actionData) {
        a.balance += amount;
        long created = System.currentTimeMillis();
        if (!a.log.isEmpty()) created = Math.max(created, a.log.get(a.log.size() - 1).get("created").getAsLong() + 1);
        JsonObject e = new JsonObject();
        e.addProperty("created", created);
        e.addProperty("amount", amount);
        e.addProperty("actionId", actionId);
        e.add("actionData", actionData);
        a.log.add(e);
    }

    /** Newest first; before/after bound created, limit (default 20) the page size. */
    JsonObject balanceLog(Account a, Map<String, String> p) {
        long before = p.containsKey("before") ? Long.parseLong(p.get("before")) : Long.MAX_VALUE;
        long after = p.containsKey("after") ? Long.parseLong(p.get("after")) : Long.MIN_VALUE;
        int limit = p.containsKey("limit") ? toInt(p.get("limit")) : 20;
        JsonArray page = new JsonArray();
        for (int i = a.log.size() - 1; i >= 0 && page.size() < limit; i--) {
            long created = a.log.get(i).get("created").getAsLong();
            if (created < before && created > after) page.add(a.log.get(i));
        }
        JsonObject o = result(false, true);
        o.add("log", page);
        return o;
    }

    /** This server's settings: rate 100 in the countries the app lists, no free minutes, codec NVWA, engine by the app's own list. */
    JsonObject globalConfig() {
        JsonArray config = new JsonArray();
        JsonObject rates = new JsonObject();
        for (String iso : new String[] { "CN", "HK", "TW", "US", "CA", "SG", "JP", "KR", "TH", "PH", "IN" }) {
            rates.addProperty(iso, 100);
        }
        config.add(entry("bkout_rate", rates));
        config.add(entry("bkout_free_min", new com.google.gson.JsonPrimitive(0)));
        config.add(entry("enable_jc1", new com.google.gson.JsonPrimitive(false)));
        config.add(entry("enable_utopia", new com.google.gson.JsonPrimitive(0)));
        JsonObject o = result(false, true);
        o.add("config", config);
        return o;
    }

    private static JsonObject entry(String name, com.google.gson.JsonElement value) {
        JsonObject e = new JsonObject();
        e.addProperty("name", name);
        e.add("value", value);
        return e;
    }

    /** Each share channel pays 1 point, once a day (cycle type 4). */
    JsonObject campaignDesc() {
        JsonArray actions = new JsonArray();
        for (int id : SHARE_ACTIONS) {
            JsonObject rule = new JsonObject();
            rule.addProperty("id", id);
            rule.addProperty("amount", 1);
            rule.addProperty("maxNumPerCycle", 1);
            rule.addProperty("cycleType", 4);
            actions.add(rule);
        }
        JsonObject campaign = new JsonObject();
        campaign.add("actions", actions);
        JsonObject o = result(false, true);
        o.add("campaign", campaign);
        return o;
    }

    JsonObject share(Account a, int actId) {
        boolean known = false;
        for (int id : SHARE_ACTIONS) known |= id == actId;
        if (!known) return failure(false, 1, "no such campaign action");
        String key = actId + "@" + (System.currentTimeMillis() / (24 * 3600 * 1000L));
        int done = a.shares.getOrDefault(key, 0);
        double bonus = done < 1 ? 1 : 0;
        if (bonus > 0) {
            a.shares.put(key, done + 1);
            JsonObject data = new JsonObject();
            data.addProperty("activityId", actId);
            credit(a, 100, 21, data);
        }
        JsonObject o = result(false, true);
        JsonObject b = new JsonObject();
        b.addProperty("amount", bonus);
        o.add("bonus_v1", b);
        o.addProperty("credit", a.balance);
        return o;
    }

    JsonObject invite(Account a, String pNums) {
        int n = 0;
        for (String pNum : String.valueOf(pNums).split(",")) {
            pNum = pNum.replaceAll("[^+0-9]", "");
            if (pNum.isEmpty() || accounts.containsKey(pNum)) continue;
            List<Integer> by = invitedBy.computeIfAbsent(pNum, k -> new ArrayList<>());
            if (!by.contains(a.uid)) by.add(a.uid);
            sendSms(pNum, a.pNum + " invites you");
            n++;
        }
        JsonObject o = result(false, true);
        o.addProperty("invited", n);
        return o;
    }

    /** The numbers this user invited that have since signed up. */
    JsonObject buddies(Account a) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, List<Integer>> e : invitedBy.entrySet()) {
            Account b = accounts.get(e.getKey());
            if (b != null && e.getValue().contains(a.uid)) {
                JsonObject o = new JsonObject();
                o.addProperty("uid", b.uid);
                o.addProperty("pNum", b.pNum);
                list.add(o);
            }
        }
        JsonObject o = result(false, true);
        o.add("buddies", list);
        return o;
    }

    JsonObject productList() {
        JsonArray list = new JsonArray();
        for (JsonObject p : products.values()) list.add(p);
        JsonObject o = result(false, true);
        o.add("products", list);
        return o;
    }

    JsonObject newOrder(Account a, String productId, String idName) {
        JsonObject product = products.get(productId);
        if (product == null) return failure(false, 1, "no such product");
        Order order = new Order();
        order.id = "o" + (nextId++) + "-" + Integer.toHexString(random.nextInt());
        order.uid = a.uid;
        order.productId = productId;
        order.points = product.get("point").getAsInt();
        orders.put(order.id, order);
        JsonObject o = result(false, true);
        o.addProperty(idName, order.id);
        return o;
    }

    /** The purchase's developer payload is the tradeId; only an order marked paid is credited (status 0). */
    JsonObject googleValidate(Account a, String signedData) {
        String tradeId = null;
        try {
            tradeId = JsonParser.parseString(signedData).getAsJsonObject().get("developerPayload").getAsString();
        } catch (RuntimeException e) {
            // unreadable purchase data: no order
        }
        return delivery(a, tradeId == null ? null : orders.get(tradeId), false);
    }

    private JsonObject delivery(Account a, Order order, boolean wechat) {
        if (order == null || order.uid != a.uid) return failure(false, 1, "no such order");
        boolean credited = order.paid && !order.delivered;
        order.delivered |= credited;
        JsonObject o = result(false, true);
        if (wechat) o.addProperty("status", order.paid ? "SUCCESS" : "NOTPAY");
        else o.addProperty("status", credited ? 0 : 1);
        o.addProperty("points", credited ? order.points : 0);
        return o;
    }

    JsonObject prepay(Account a, String productId) {
        JsonObject o = newOrder(a, productId, "prepayid");
        if (!o.get("success").getAsBoolean()) return o;
        o.addProperty("appid", "wx-stand-in");
        o.addProperty("partnerid", "stand-in");
        o.addProperty("pkg", "Sign=WXPay");
        o.addProperty("noncestr", Integer.toHexString(random.nextInt()));
        o.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        o.addProperty("sign", md5(o.get("prepayid").getAsString() + o.get("noncestr").getAsString()));
        return o;
    }

    JsonObject queryOrder(Account a, String prepayId) {
        return delivery(a, orders.get(String.valueOf(prepayId)), true);
    }

    JsonObject uploadPhoto(Account a, byte[] photo) {
        if (photo == null || photo.length == 0) return failure(false, 1, "no photo");
        a.picPath = "photo/" + a.uid + "_" + (nextId++) + "/";
        photos.put(a.picPath, photo);
        JsonObject o = result(false, true);
        o.addProperty("picPath", a.picPath);
        return o;
    }

    /** "/<picPath><n>.jpg" gives picPath. */
    private static String photoKey(String path) {
        return path.replaceFirst("^/", "").replaceFirst("[0-9]*\\.jpg$", "");
    }

    /** A JSON array of the messages after the last one the user marked read, or a blank body. */
    Reply sysMessages(Account a) {
        JsonArray list = new JsonArray();
        long read = readUpTo.getOrDefault(a.uid, 0L);
        for (JsonObject m : sysMessages) if (m.get("id").getAsLong() > read) list.add(m);
        if (list.size() == 0) return text("");
        Reply r = text(list.toString());
        r.type = "application/json; charset=UTF-8";
        return r;
    }

    JsonObject sysMessageInbox(Account a, Map<String, String> p) {
        long last = Math.max(p.containsKey("fid") ? Long.parseLong(p.get("fid")) : 0, p.containsKey("bid") ? Long.parseLong(p.get("bid")) : 0);
        readUpTo.put(a.uid, Math.max(last, readUpTo.getOrDefault(a.uid, 0L)));
        return result(false, true);
    }

    /** Blank unless the server was started with a newer version to offer. */
    Reply latest() {
        if (offeredVersion == 0) return text("");
        JsonObject data = new JsonObject();
        data.addProperty("version", offeredVersion);
        data.addProperty("size", apk.length);
        data.addProperty("md5", md5(apk));
        data.addProperty("id", String.valueOf(offeredVersion));
        data.addProperty("releaseNote", "version " + offeredVersion);
        data.addProperty("name", "alnerex." + offeredVersion + ".apk");
        JsonObject o = result(false, true);
        o.add("data", data);
        return json(o);
    }

    /** v is "5.0.0.500": an answer only when the offered version is newer than its last part. */
    Reply checkVersion(String v) {
        int current = toInt(v == null ? "" : v.substring(v.lastIndexOf('.') + 1));
        if (offeredVersion <= current) return text("");
        JsonObject o = new JsonObject();
        o.addProperty("description", "version " + offeredVersion);
        o.addProperty("url", "http://127.0.0.1:" + port() + "/download/alnerex." + offeredVersion + ".apk");
        o.addProperty("type", 1);
        o.addProperty("size", apk.length);
        o.addProperty("ver", String.valueOf(offeredVersion));
        return json(o);
    }

    /** The APK, whole or from "Range: bytes=<offset>-". */
    Reply download(String range) {
        if (apk == null) return error(404, "no update");
        int from = range != null && range.startsWith("bytes=") ? toInt(range.substring(6, range.indexOf('-'))) : 0;
        if (from < 0 || from > apk.length) return error(416, "bad range");
        Reply r = new Reply();
        r.type = "application/vnd.android.package-archive";
        r.body = java.util.Arrays.copyOfRange(apk, from, apk.length);
        if (range != null) {
            r.status = 206;
            r.headers.put("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
        }
        return r;
    }

    Reply uploadFeedback(Map<String, String> p, Map<String, byte[]> files) {
        Map<String, String> f = new TreeMap<>(p);
        for (Map.Entry<String, byte[]> e : files.entrySet()) f.put(e.getKey(), e.getValue().length + " bytes");
        feedback.add(f);
        System.out.println("feedback " + f);
        return json(result(false, true));
    }

    // ---- UDP analytics events: 12-byte header (length little-endian first), then a msgpack map or array of maps

    private void receiveEvents() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
                int length = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;
                if (length != packet.getLength() || length < 12) continue;
                Value v = new MessagePack().read(java.util.Arrays.copyOfRange(buf, 12, length));
                for (Value e : v.isArrayValue() ? v.asArrayValue().getElementArray() : new Value[] { v }) {
                    Value name = e.asMapValue().get(ValueFactory.createRawValue("_n"));
                    synchronized (this) {
                        events.merge(name == null ? "?" : name.asRawValue().getString(), 1, Integer::sum);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a closed socket ends the loop; a malformed event is dropped
            }
        }
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
