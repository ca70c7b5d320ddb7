/*
 * Stand-in for Aliyun OSS, which cannot be had here: a small object store over HTTP on 127.0.0.1
 * that the real OSS Android SDK talks to when its endpoint is this address (an IP endpoint makes
 * the SDK use path style, /bucket/key). It answers HEAD, GET and PUT of an object and accepts any
 * signature. It starts with the objects of the data file's "objects" key (the firmware, QR and APK
 * files that the server stand-in's records point at) and keeps what is uploaded (the logs) in memory.
 */
package standin.oss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssStandIn {
    private final HttpServer http;
    /** Objects by "bucket/key". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final String lastModified;

    private OssStandIn(int port, File dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("objects").entrySet()) {
            objects.put(e.getKey(), content(e.getValue().getAsJsonObject(), data, dataFile));
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = format.format(new Date());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the store on the port (0: any free port) with the objects of the data file. */
    public static OssStandIn start(int port, File dataFile) throws IOException {
        return new OssStandIn(port, dataFile);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The endpoint to give the SDK (setting check.oss.endpoint); an object is at url()/bucket/key. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The live objects by "bucket/key", uploads included. */
    public Map<String, byte[]> objects() {
        return objects;
    }

    /**
     * An object's bytes: "text" (UTF-8), "file" (relative to the data file) or "devicesOf" (the QR
     * file of a customer's devices, "" for all: lines "imei,qrcode,mac" as OssUtils and ToolService
     * read them, the QR code second and the MAC third).
     */
    private static byte[] content(JsonObject spec, JsonObject data, File dataFile) throws IOException {
        if (spec.has("text")) {
            return spec.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
        }
        if (spec.has("file")) {
            return Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), spec.get("file").getAsString()).toPath());
        }
        String customerId = spec.get("devicesOf").getAsString();
        StringBuilder lines = new StringBuilder();
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject device = e.getAsJsonObject();
            if (customerId.isEmpty() || customerId.equals(device.get("customerId").getAsString())) {
                lines.append(device.get("imei").getAsString()).append(',')
                        .append(device.get("qrcode").getAsString()).append(',')
                        .append(device.get("mac").getAsString()).append('\n');
            }
        }
        return lines.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        String method = ex.getRequestMethod();
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
        if (method.equals("PUT")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            objects.put(name, body);
            System.out.println("[oss] PUT " + name + " (" + body.length + " bytes)");
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] body = objects.get(name);
            System.out.println("[oss] " + method + " " + name + (body == null ? " (no such key)" : ""));
            if (body == null) {
                byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                        + "<Message>The specified key does not exist.</Message><Key>" + name + "</Key></Error>")
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/xml");
                ex.sendResponseHeaders(404, method.equals("HEAD") ? -1 : error.length);
                if (method.equals("GET")) {
                    ex.getResponseBody().write(error);
                }
            } else {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.getResponseHeaders().set("ETag", etag(body));
                ex.getResponseHeaders().set("Last-Modified", lastModified);
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
        } else {
            ex.sendResponseHeaders(405, -1);
        }
        ex.close();
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
