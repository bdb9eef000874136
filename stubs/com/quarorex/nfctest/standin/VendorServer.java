/*
 * Stand-in for the update, vendor and firmware servers, which cannot be had: one small HTTP
 * server (the JDK's com.sun.net.httpserver) on this machine for the paths the app calls, working
 * from the files and settings it is given. A URL stream handler sends the app's https requests
 * for the three hosts to it, so the addresses in the code stay as written. Settings (system
 * properties): server.host (default 127.0.0.1), server.apk and server.versionCode/versionName
 * for the release, server.firmware (folder of e3.bin, e3.dat, ... and official packages),
 * server.users (user:password,...), server.notices (a text file, one notice a line),
 * server.uploads (folder for received logs).
 */
package com.quarorex.nfctest.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * start binds the server to a free port (port 0), stores that port in server.port and, once per
 * JVM since the stream handler factory can be set only once, routes https to it; other protocols
 * get null and keep the JDK's own handlers. handle reads the request body first, then picks a
 * responder by path, and an exception is answered with status 400 and its message. login adds a
 * random token to the shared TOKENS set, which download checks against the Bearer header; tokens
 * are kept until the JVM exits. send answers an empty body with length -1, meaning no body.
 */
public final class VendorServer {
    private static final List<String> HOSTS = Arrays.asList("www.nfc-update.example", "www.nfc-vendor.example", "firmware.example");
    private static final Set<String> TOKENS = new HashSet<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;

    private VendorServer() {}

    /** Starts the server once and points the app's https hosts at it. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(System.getProperty("server.host", "127.0.0.1"), 0), 0);
        server.createContext("/", VendorServer::handle);
        server.start();
        System.setProperty("server.port", String.valueOf(server.getAddress().getPort()));
        if (System.getProperty("server.redirect") == null) {
            System.setProperty("server.redirect", "on");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOSTS.contains(url.getHost())) throw new java.net.UnknownHostException(url.getHost());
                    return new URL("http", System.getProperty("server.host", "127.0.0.1"),
                            Integer.parseInt(System.getProperty("server.port")), url.getFile()).openConnection();
                }
            } : null);
        }
    }

    private static void handle(HttpExchange call) throws IOException {
        try {
            String path = call.getRequestURI().getPath(), query = call.getRequestURI().getRawQuery();
            byte[] body = call.getRequestBody().readAllBytes();
            if (path.equals("/NFC-Android/update.json")) update(call);
            else if (path.startsWith("/NFC-Android/releases/") && path.endsWith(".apk")) file(call, apk());
            else if (path.matches("/NFC-Android/firmware/d11/e[34][.](bin|dat)")) file(call, firmware(path.substring(path.lastIndexOf('/') + 1)));
            else if (path.equals("/api/login")) login(call, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            else if (path.equals("/api/firmware/download") && query != null && query.startsWith("file=")) download(call, query.substring(5));
            else if (path.equals("/api/notice")) notices(call);
            else if (path.equals("/NFC-Android/diagnostics/upload") && "POST".equals(call.getRequestMethod())) upload(call, body);
            else send(call, 404, "not found");
        } catch (Exception e) {
            send(call, 400, String.valueOf(e.getMessage()));
        }
    }

    private static File apk() {
        return new File(System.getProperty("server.apk", "target/resources.ap_"));
    }

    private static File firmware(String name) {
        return new File(System.getProperty("server.firmware", "target/firmware"), name);
    }

    private static void update(HttpExchange call) throws Exception {
        byte[] apk = Files.readAllBytes(apk().toPath());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(apk);
        String name = System.getProperty("server.versionName", "1.2.3");
        send(call, 200, new JSONObject().put("schema", 1).put("applicationId", "com.quarorex.nfctest")
                .put("versionCode", Long.parseLong(System.getProperty("server.versionCode", "23"))).put("minSdk", 24)
                .put("size", apk.length).put("sha256", EpaperTag.hex(hash, 0, hash.length)).put("versionName", name)
                .put("apkUrl", "https://www.nfc-update.example/NFC-Android/releases/nfctest-" + name + ".apk").toString());
    }

    private static void file(HttpExchange call, File file) throws Exception {
        if (!file.isFile()) send(call, 404, "no such file");
        else send(call, 200, Files.readAllBytes(file.toPath()));
    }

    private static void login(HttpExchange call, JSONObject body) throws Exception {
        String pair = body.optString("username") + ":" + body.optString("password");
        if (!Arrays.asList(System.getProperty("server.users", "tester:secret").split(",")).contains(pair)) {
            send(call, 401, "bad user or password");
            return;
        }
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        String value = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        synchronized (TOKENS) { TOKENS.add(value); }
        send(call, 200, new JSONObject().put("token", value).toString());
    }

    private static void download(HttpExchange call, String name) throws Exception {
        String auth = call.getRequestHeaders().getFirst("Authorization");
        boolean known;
        synchronized (TOKENS) { known = auth != null && auth.startsWith("Bearer ") && TOKENS.contains(auth.substring(7)); }
        if (!known) send(call, 401, "login required");
        else if (name.contains("/") || name.contains("..")) send(call, 403, "forbidden");
        else file(call, firmware(name));
    }

    private static void notices(HttpExchange call) throws Exception {
        File file = new File(System.getProperty("server.notices", "stubs/notices.txt"));
        if (!file.isFile()) { send(call, 503, "no notices"); return; }
        JSONArray entries = new JSONArray();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty()) entries.put(new JSONObject().put("text", line));
        send(call, 200, new JSONObject().put("notice", new JSONObject().put("enabled", true).put("entries", entries)).toString());
    }

    private static void upload(HttpExchange call, byte[] body) throws Exception {
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (!"nfc-android".equals(call.getRequestHeaders().getFirst("X-YMTX-Diagnostics")) || json.getInt("schema") != 1
                || json.getString("appVersion").isEmpty() || !json.has("phone") || !json.has("sdk")) {
            send(call, 400, "bad diagnostics");
            return;
        }
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] random = new byte[12];
        RANDOM.nextBytes(random);
        String id = "N" + stamp.format(new Date()) + "-" + EpaperTag.hex(random, 0, random.length);
        File folder = new File(System.getProperty("server.uploads", "target/uploads"));
        folder.mkdirs();
        Files.write(new File(folder, id + ".txt").toPath(), json.getString("log").getBytes(StandardCharsets.UTF_8));
        send(call, 201, new JSONObject().put("id", id)
                .put("url", "https://www.nfc-vendor.example/NFC-Android/diagnostics/" + id + ".txt").toString());
    }

    private static void send(HttpExchange call, int code, String text) throws IOException {
        send(call, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange call, int code, byte[] body) throws IOException {
        call.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = call.getResponseBody()) { out.write(body); }
    }
}
