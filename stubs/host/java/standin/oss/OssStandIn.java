/*
 * Stand-in for Aliyun OSS, which cannot be had here: a small object store over HTTP on 127.0.0.1
 * that the real OSS Android SDK talks to when its endpoint is this address (an IP endpoint makes
 * the SDK use path style, /bucket/key). It answers HEAD, GET and PUT of an object and accepts any
 * signature. It starts with the objects of the data file's "objects" key (the firmware, QR and APK
 * files that the server stand-in's records point at) and keeps what is uploaded (the logs) in memory.
 * It speaks HTTP over a plain socket, one request per connection, because the SDK reads the
 * response headers Content-Length, ETag and Last-Modified by their exact case.
 */
package standin.oss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssStandIn {
    private final ServerSocket socket;
    /** Objects by "bucket/key". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final String lastModified;

    private OssStandIn(int port, File dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("objects").entrySet()) {
            objects.put(e.getKey(), content(e.getValue().getAsJsonObject(), data));
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        lastModified = format.format(new Date());
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "oss-stand-in").start();
    }

    /** Starts the store on the port (0: any free port) with the objects of the data file. */
    public static OssStandIn start(int port, File dataFile) throws IOException {
        return new OssStandIn(port, dataFile);
    }

    public void stop() throws IOException {
        socket.close();
    }

    public int port() {
        return socket.getLocalPort();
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
     * An object's bytes: "text" (UTF-8) or "devicesOf" (the QR file of a customer's devices, "" for
     * all). A QR file line is "imei,mac,mac": OssUtils keys the second field by the scanned code and
     * connects to it as the MAC, ToolService takes the second as the QR code and the third as the
     * MAC; so a device's QR code is its MAC.
     */
    private static byte[] content(JsonObject spec, JsonObject data) {
        if (spec.has("text")) {
            return spec.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
        }
        String customerId = spec.get("devicesOf").getAsString();
        StringBuilder lines = new StringBuilder();
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject device = e.getAsJsonObject();
            if (customerId.isEmpty() || customerId.equals(device.get("customerId").getAsString())) {
                lines.append(device.get("imei").getAsString()).append(',')
                        .append(device.get("mac").getAsString()).append(',')
                        .append(device.get("mac").getAsString()).append('\n');
            }
        }
        return lines.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                new Thread(() -> serve(connection), "oss-stand-in-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request per connection: HEAD, GET or PUT of /bucket/key. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
            }
            String method = request[0];
            String name = new URI(request[1]).getPath().substring(1);
            Map<String, String> reply = new LinkedHashMap<>();
            reply.put("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
            byte[] body = objects.get(name);
            int status = 200;
            if (method.equals("PUT")) {
                body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                objects.put(name, body);
                reply.put("ETag", etag(body));
                body = new byte[0];
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                status = 405;
                body = new byte[0];
            } else if (body == null) {
                status = 404;
                reply.put("Content-Type", "application/xml");
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code><Message>The specified"
                        + " key does not exist.</Message><RequestId>" + reply.get("x-oss-request-id") + "</RequestId></Error>")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                reply.put("Content-Type", "application/octet-stream");
                reply.put("ETag", etag(body));
                reply.put("Last-Modified", lastModified);
            }
            System.out.println("[oss] " + method + " " + name + " -> " + status + " (" + (status == 200 ? objects.get(name).length : 0) + " bytes)");
            reply.put("Content-Length", String.valueOf(body.length));
            reply.put("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
            for (Map.Entry<String, String> e : reply.entrySet()) {
                head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            OutputStream out = c.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!method.equals("HEAD")) {
                out.write(body);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    /** All bytes of a stream (the build targets Java 8). */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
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
