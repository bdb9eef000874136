/*
 * Posts a diagnostic log as a JSON body and returns the server's receipt. send builds the body
 * from a schema number, app and device details and the log, and refuses bodies over 250,000 UTF-8
 * bytes. It POSTs with fixed-length streaming and accepts only a 201 reply whose small JSON
 * receipt has a well-formed id and a url equal to BASE plus id plus ".txt". Any other outcome
 * leaves as an exception.
 */
package com.quarorex.nfctest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class DiagnosticUpload {
    public static final String BASE = "https://www.nfc-vendor.example/NFC-Android/diagnostics/";
    /**
     * Built only inside send, after both id and url have passed its checks.
     */
    public static final class Result {
        public final String id, url;
        Result(String id, String url) { this.id = id; this.url = url; }
    }

    private DiagnosticUpload() {}

    public static Result send(String app, String phone, String sdk, String log) throws Exception {
        JSONObject body = new JSONObject();
        body.put("schema", 1); body.put("appVersion", app); body.put("phone", phone);
        body.put("sdk", sdk); body.put("log", log);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > 250_000) throw new IOException("日志超出大小，请先分享日志文件");
        HttpURLConnection connection = (HttpURLConnection)
            new URL(BASE + "upload").openConnection();
        try {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setConnectTimeout(15_000); connection.setReadTimeout(25_000);
            // Redirects are not followed, so a 3xx reply fails the 201 check below instead of
            // being posted elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-YMTX-Diagnostics", "nfc-android");
            // The declared length must equal the bytes written, which is why the body is encoded
            // before the connection opens.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED)
                throw new IOException("日志上传 HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The size check runs before each write, so a receipt over 8192 bytes fails
                    // and the buffer never goes past the cap.
                    if (response.size() + read > 8192) throw new IOException("上传回执过大");
                    response.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(response.toString("UTF-8"));
                String id = json.getString("id"), url = json.getString("url");
                // The id must be N, eight digits, T, six digits, a hyphen and 24 lowercase hex
                // characters. The url must match exactly, not just by prefix.
                if (!id.matches("N[0-9]{8}T[0-9]{6}-[a-f0-9]{24}")
                        || !url.equals(BASE + id + ".txt"))
                    throw new IOException("诊断回执格式不正确");
                return new Result(id, url);
            }
        } finally { connection.disconnect(); }
    }
}
