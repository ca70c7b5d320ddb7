/*
 * Stand-in for the company's back-end server (network/ApiService.java), which cannot be had here:
 * a small HTTP server on 127.0.0.1 that does what each ApiService call asks, computed from the data
 * file (stubs/data/server.json: accounts, customer configs, QR rules, authorization codes, lock,
 * QR and app files, devices). Its records of files point at the OSS stand-in. What the calls change
 * (accounts, passwords, plans, tokens, verification codes, associations, log records) lives in
 * memory. Verification codes are delivered, as a mail or SMS service would, to an outbox: printed
 * and appended to a file.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.soltavex.production.check.TApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.oss.OssStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerStandIn {
    /** The key OssUtils decrypts the OSS keys with. */
    private static final String OSS_KEY_AES = "AES_KEY_16_BYTES";

    private final HttpServer http;
    private final JsonObject data;
    private final File outbox;
    private final String ossUrl;
    private final Random random = new SecureRandom();
    /** token -> account and expiry (milliseconds since the epoch). */
    private final Map<String, Object[]> tokens = new HashMap<>();
    /** Verification codes sent: account, type ("1" register, "2" forgot), code, expiry, used. */
    private final List<Object[]> codes = new ArrayList<>();
    /** Device SN -> IoT QR code it is associated with. */
    private final Map<String, String> associations = new HashMap<>();
    private final List<JsonObject> logRecords = new ArrayList<>();

    private ServerStandIn(int port, File dataFile, File outbox, String ossUrl) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        this.outbox = outbox;
        this.ossUrl = ossUrl;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /**
     * Starts the server on the port (0: any free port) with the data file; codes go to the outbox
     * file (null: printed only); file records point at ossUrl (the OSS stand-in's url()).
     */
    public static ServerStandIn start(int port, File dataFile, File outbox, String ossUrl) throws IOException {
        return new ServerStandIn(port, dataFile, outbox, ossUrl);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live data of the records (tests may change them, e.g. raise an app version). */
    public JsonObject data() {
        return data;
    }

    /** The log files recorded so far (account, customerId, fileUrl, time). */
    public List<JsonObject> logRecords() {
        return logRecords;
    }

    /** The base URL to give the app (setting check.server.url). */
    public String url() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    /**
     * Starts the OSS stand-in and the server for a person. Arguments, all optional: data file
     * (stubs/data/server.json), server port (8088), OSS port (8089), outbox file (target/outbox.txt).
     */
    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/data/server.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        int ossPort = args.length > 2 ? Integer.parseInt(args[2]) : 8089;
        File outbox = new File(args.length > 3 ? args[3] : "target/outbox.txt");
        OssStandIn oss = OssStandIn.start(ossPort, dataFile);
        ServerStandIn server = start(port, dataFile, outbox, oss.url());
        System.out.println("server: " + server.url() + "  (-Dcheck.server.url=" + server.url() + ")");
        System.out.println("OSS:    " + oss.url() + "  (-Dcheck.oss.endpoint=" + oss.url() + ")");
        System.out.println("outbox: " + outbox.getAbsolutePath());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(OssStandIn.read(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        String[] s = path.split("/");
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        if (path.equals("customer/login/101")) {
            login(p, r);
        } else if (s.length == 3 && s[0].equals("register") && (s[1].equals("10005") || s[1].equals("10006"))) {
            sendCode(s[1].equals("10005") ? p.get("phone") : p.get("email"), s[2], r);
        } else if (s.length == 3 && s[0].equals("register") && s[1].matches("1000[1-4]")) {
            boolean email = s[1].equals("10001") || s[1].equals("10002");
            boolean register = s[1].equals("10001") || s[1].equals("10003");
            registerOrReset(register, email ? p.get("email") : p.get("phone"), s[2], p.get("password"), r);
        } else if (s.length == 4 && path.startsWith("others/version/android/")) {
            version(Integer.parseInt(s[3]), p.get("packageName"), p.get("productkey"), r);
        } else if (path.equals("user/customer/config/104")) {
            addPlan(p.get("empowerNumber"), p.get("token"), r);
        } else if (path.equals("user/bikeLock/1041")) {
            qrRule(p.get("customerId"), p.get("token"), r);
        } else if (path.equals("user/bikeLock/1044")) {
            associate(p, r);
        } else if (s.length == 5 && path.startsWith("user/customer/config/103/")) {
            logRecord(s[4], p.get("fileUrl"), p.get("token"), r);
        } else if (path.equals("user/config/101")) {
            ossKey(p.get("token"), r);
        } else {
            fail(r, 404, "no such call: " + path);
        }
        System.out.println("[server] " + ex.getRequestMethod() + " " + path + " -> " + r.get("code"));
        byte[] body = r.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** 200 with the token, its expiry, the role, and the account's configs and files; 202; 1004. */
    private void login(Map<String, String> p, JsonObject r) {
        JsonObject account = account(p.get("account"));
        if (account == null || !account.get("password").getAsString().equals(p.get("password"))) {
            fail(r, 202, "wrong account or password");
            return;
        }
        if (account.get("blocked").getAsBoolean()) {
            fail(r, 1004, "account blocked, contact the administrator");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiry = System.currentTimeMillis() + data.get("tokenValidSeconds").getAsLong() * 1000;
        tokens.put(token, new Object[]{account.get("account").getAsString(), expiry});
        JsonArray customers = account.getAsJsonArray("customers");
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.addProperty("expiredTimeStamp", expiry);
        JsonObject user = new JsonObject();
        user.addProperty("role", account.get("role").getAsInt());
        d.add("user", user);
        JsonArray configs = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("customers")) {
            if (customers.contains(c.getAsJsonObject().get("id"))) {
                configs.add(c);
            }
        }
        d.add("customerConfig", configs);
        d.add("lockFile", files("lockFiles", customers));
        d.add("qrFile", files("qrFiles", customers));
        r.add("data", d);
    }

    /** The records of a file list for the customers, each "file" (bucket/key) given as a fileUrl. */
    private JsonArray files(String list, JsonArray customers) {
        JsonArray files = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            if (customers.contains(f.get("customerId"))) {
                f.addProperty("fileUrl", ossUrl + "/" + f.remove("file").getAsString());
                files.add(f);
            }
        }
        return files;
    }

    /** Type 1 (register): 203 when the account exists; type 2 (forgot): 202 when it does not. */
    private void sendCode(String encrypted, String type, JsonObject r) {
        String account;
        try {
            account = aes(Cipher.DECRYPT_MODE, encrypted, TApplication.AES_KEY);
        } catch (Exception e) {
            fail(r, 201, "the account could not be read");
            return;
        }
        boolean exists = account(account) != null;
        if (!type.equals("1") && !type.equals("2")) {
            fail(r, 201, "unknown type " + type);
        } else if (type.equals("1") && exists) {
            fail(r, 203, "account already exists");
        } else if (type.equals("2") && !exists) {
            fail(r, 202, "account does not exist");
        } else {
            String code = String.format("%06d", random.nextInt(1000000));
            long seconds = data.get("codeValidSeconds").getAsLong();
            codes.add(new Object[]{account, type, code, System.currentTimeMillis() + seconds * 1000, false});
            deliver(account, code, type.equals("1") ? "registration" : "password reset", seconds);
            r.addProperty("data", 1);
        }
    }

    private void deliver(String account, String code, String purpose, long seconds) {
        String line = new Date() + "  to " + account + ": your " + purpose + " verification code is "
                + code + " (valid " + seconds + " s)";
        System.out.println("[outbox] " + line);
        if (outbox != null) {
            outbox.getAbsoluteFile().getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
                w.write(line + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Register a new account or reset a password with a code sent for that: 202, 203, 204, 205. */
    private void registerOrReset(boolean register, String name, String code, String password, JsonObject r) {
        JsonObject account = account(name);
        if (register && account != null) {
            fail(r, 203, "account already exists");
            return;
        }
        if (!register && account == null) {
            fail(r, 202, "account does not exist");
            return;
        }
        Object[] sent = null;
        for (Object[] c : codes) {
            if (c[0].equals(name) && c[1].equals(register ? "1" : "2") && c[2].equals(code)) {
                sent = c;
            }
        }
        if (sent == null) {
            fail(r, 202, "wrong verification code");
        } else if ((Boolean) sent[4]) {
            fail(r, 205, "verification code already used");
        } else if (System.currentTimeMillis() > (Long) sent[3]) {
            fail(r, 204, "verification code expired");
        } else if (password == null || password.isEmpty()) {
            fail(r, 201, "password missing");
        } else {
            sent[4] = true;
            if (register) {
                account = new JsonObject();
                account.addProperty("account", name);
                account.addProperty("role", 1);
                account.addProperty("blocked", false);
                account.add("customers", new JsonArray());
                data.getAsJsonArray("accounts").add(account);
            }
            account.addProperty("password", password);
            r.addProperty("data", 1);
        }
    }

    /** 200 with the newest version of the package (for the product key) when newer than asked. */
    private void version(int asked, String packageName, String productKey, JsonObject r) {
        JsonObject newest = null;
        for (JsonElement e : data.getAsJsonArray("appVersions")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("packageName").getAsString().equals(packageName)
                    && (!v.has("productkey") || v.get("productkey").getAsString().equals(productKey))
                    && (newest == null || v.get("versionCode").getAsInt() > newest.get("versionCode").getAsInt())) {
                newest = v;
            }
        }
        if (newest == null || newest.get("versionCode").getAsInt() <= asked) {
            fail(r, 202, "no newer version");
            return;
        }
        JsonObject d = new JsonObject();
        d.addProperty("url", ossUrl + "/" + newest.get("file").getAsString());
        d.add("content", newest.get("content"));
        d.add("required", newest.get("required"));
        d.add("versionCode", newest.get("versionCode"));
        r.add("data", d);
    }

    /** 200 adds the code's customer to the account; 104 when the code gives this account no right. */
    private void addPlan(String empowerNumber, String token, JsonObject r) {
        JsonObject account = session(token, r);
        if (account != null) {
            JsonObject grant = null;
            for (JsonElement e : data.getAsJsonArray("authCodes")) {
                if (e.getAsJsonObject().get("code").getAsString().equals(empowerNumber)) {
                    grant = e.getAsJsonObject();
                }
            }
            JsonArray customers = account.getAsJsonArray("customers");
            if (grant == null || grant.has("accounts") && !grant.getAsJsonArray("accounts").contains(account.get("account"))) {
                fail(r, 104, "no permission to use this authorization code");
            } else if (customers.contains(grant.get("customerId"))) {
                fail(r, 203, "this production plan is already added");
            } else {
                customers.add(grant.get("customerId"));
                r.addProperty("msg", "production plan added");
            }
        }
        r.add("date", r.get("msg"));
    }

    /** The customer's QR code rule (empty values when it has none); 104 for another's customer. */
    private void qrRule(String customerId, String token, JsonObject r) {
        JsonObject account = session(token, r);
        if (account == null) {
            return;
        }
        if (!account.getAsJsonArray("customers").contains(new JsonPrimitive(String.valueOf(customerId)))) {
            fail(r, 104, "no permission for this customer");
            return;
        }
        JsonObject rule = data.getAsJsonObject("qrRules").getAsJsonObject(customerId);
        JsonObject d = new JsonObject();
        for (String key : new String[]{"qrcodeStart", "qrcodeEnd", "qrcodeLength"}) {
            d.addProperty(key, rule == null ? "" : rule.get(key).getAsString());
        }
        r.add("data", d);
    }

    /** Associates a device SN with the QR code (the MAC) of an IoT customer's device (role 5 only). */
    private void associate(Map<String, String> p, JsonObject r) {
        r.addProperty("responseTime", String.valueOf(System.currentTimeMillis()));
        JsonObject account = session(p.get("token"), r);
        if (account == null) {
            return;
        }
        String iotCustomerId = p.getOrDefault("iotCustomerId", "");
        String iotQrcode = p.getOrDefault("iotQrcode", "");
        String sn = p.getOrDefault("snNumber", "");
        JsonArray customers = account.getAsJsonArray("customers");
        if (account.get("role").getAsInt() != 5 || !customers.contains(new JsonPrimitive(iotCustomerId))
                || !customers.contains(new JsonPrimitive(p.getOrDefault("customerId", "")))) {
            fail(r, 104, "no permission to associate devices of these customers");
            return;
        }
        if (iotQrcode.isEmpty() || sn.isEmpty()) {
            fail(r, 201, "IoT QR code or SN missing");
            return;
        }
        boolean known = false;
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            known |= d.get("mac").getAsString().equals(iotQrcode) && d.get("customerId").getAsString().equals(iotCustomerId);
        }
        if (!known) {
            fail(r, 202, "IoT QR code " + iotQrcode + " is not a device of this customer");
            return;
        }
        String before = associations.put(sn, iotQrcode);
        r.addProperty("msg", before == null || before.equals(iotQrcode) ? "associated " + sn + " with " + iotQrcode
                : "associated " + sn + " with " + iotQrcode + " instead of " + before);
        r.addProperty("result", "success");
        System.out.println("[server] " + r.get("msg").getAsString());
    }

    /** Records an uploaded log file of a customer. */
    private void logRecord(String customerId, String fileUrl, String token, JsonObject r) {
        JsonObject account = session(token, r);
        if (account == null) {
            return;
        }
        if (fileUrl == null || fileUrl.isEmpty()) {
            fail(r, 201, "fileUrl missing");
            return;
        }
        JsonObject record = new JsonObject();
        record.add("account", account.get("account"));
        record.addProperty("customerId", customerId);
        record.addProperty("fileUrl", fileUrl);
        record.addProperty("time", System.currentTimeMillis());
        logRecords.add(record);
        System.out.println("[server] log record " + record);
        r.addProperty("data", 1);
    }

    /** The OSS key ID and secret, AES-encrypted as OssUtils decrypts them. */
    private void ossKey(String token, JsonObject r) {
        if (session(token, r) == null) {
            return;
        }
        try {
            JsonObject d = new JsonObject();
            d.addProperty("AliOSSKeyID", aes(Cipher.ENCRYPT_MODE, data.get("ossKeyId").getAsString(), OSS_KEY_AES));
            d.addProperty("AliOSSKeySecret", aes(Cipher.ENCRYPT_MODE, data.get("ossKeySecret").getAsString(), OSS_KEY_AES));
            r.add("data", d);
        } catch (Exception e) {
            fail(r, 501, "system configuration error");
        }
    }

    /** The token's account; else null with 101 (unknown token) or 102 (expired) in r. */
    private JsonObject session(String token, JsonObject r) {
        Object[] t = token == null ? null : tokens.get(token);
        if (t == null) {
            fail(r, 101, "token error");
            return null;
        }
        if (System.currentTimeMillis() > (Long) t[1]) {
            fail(r, 102, "token expired");
            return null;
        }
        return account((String) t[0]);
    }

    private JsonObject account(String name) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("account").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void fail(JsonObject r, int code, String msg) {
        r.addProperty("code", code);
        r.addProperty("msg", msg);
    }

    /** AES/CBC/PKCS5Padding with the app's IV, as Base64 text without line breaks (AESUtil's form). */
    private static String aes(int mode, String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(TApplication.AES_VI.getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static void decode(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(name, "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
