package com.quarorex.nfctest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Official firmware releases, matched to devices by board. */
enum OfficialFirmware {
    E3("", "", "", "",
            ""),
    E4("", "", "", "",
            ""),
    BWR42("", "", "", "",
            ""),
    BWRY42("", "", "", "",
            "");

    final String board;
    final String model;
    final String version;
    final String previousSha256;
    final String sha256;

    OfficialFirmware(String board, String model, String version,
                     String previousSha256, String sha256) {
        this.board = board;
        this.model = model;
        this.version = version;
        this.previousSha256 = previousSha256;
        this.sha256 = sha256;
    }

    static OfficialFirmware forDevice(DeviceProfile device) {
        if (device == null) return null;
        for (OfficialFirmware official : values())
            if (official.board.equals(device.board)) return official;
        return null;
    }

    String fileName() {
        return model + "-" + version + "";
    }

    static HttpURLConnection request(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://firmware.example" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    static String login(String username, String password) throws Exception {
        HttpURLConnection connection = request("/api/login");
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject().put("username", username).put("password", password).toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code != 200)
                throw new IOException(code == 429 ? "登录尝试过多，请稍后再试" : "" + code + "");
            try (InputStream in = connection.getInputStream()) {
                String token = new JSONObject(new String(readBounded(in, 65536), StandardCharsets.UTF_8))
                        .getString("token");
                if (!token.matches("")) throw new IOException("登录会话无效");
                return token;
            }
        } finally {
            connection.disconnect();
        }
    }

    FirmwarePackage download(String token) throws Exception {
        HttpURLConnection connection = request("/api/firmware/download?file=" + fileName());
        try {
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int code = connection.getResponseCode();
            if (code == 401) throw new LoginExpired();
            if (code == 403) throw new IOException("当前账号没有固件下载权限");
            if (code != 200) throw new IOException("正式包下载失败（HTTP " + code + "");
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    FirmwarePackage read(InputStream in) throws Exception {
        if (in == null) throw new IOException("无法打开所选文件");
        byte[] zipBytes = readBounded(in, 262144);
        String hash = FirmwarePackage.hash(zipBytes);
        // Accept the current release or the one before it.
        if (!sha256.equals(hash) && !previousSha256.equals(hash))
            throw new IOException("ZIP 与当前正式发布不匹配。请选择 " + fileName());
        byte[] firmware = null;
        byte[] command = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if ("firmware.bin".equals(entry.getName())) firmware = readBounded(zip, 262144);
                if ("firmware.dat".equals(entry.getName())) command = readBounded(zip, 24);
                zip.closeEntry();
            }
        }
        if (firmware == null || command == null) throw new IOException("");
        FirmwarePackage.validateHeader(firmware, command);
        String image = new String(firmware, StandardCharsets.ISO_8859_1);
        if (!image.contains(model + "") || !image.contains(version + ""))
            throw new IOException("固件型号或版本不匹配");
        return FirmwarePackage.official(board, version, firmware, command);
    }

    /** Reads the whole stream, failing as soon as it exceeds {@code limit} bytes. */
    static byte[] readBounded(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > limit) throw new IOException("固件文件大小超限");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static final class LoginExpired extends IOException {
        LoginExpired() {
            super("");
        }
    }
}
