/*
 * Checks the update, notice and diagnostics tabs against local HTTP servers, plus the helpers that
 * guard them: UpdatePolicy.apkUrl, ShareProvider, WebsiteNotices.parse and
 * OfficialFirmware.readBounded. Tests steer the server through the system properties
 * server.versionCode, server.firmware and server.port, and clear or restore each of these in
 * finally so later tests see the defaults. receipt() answers every request with a fixed status and
 * body, which drives DiagnosticUpload.send into its receipt checks.
 */
package com.quarorex.nfctest;

import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServerTabsTest extends AppTest {
    @Test
    public void updateCheckSaysNewestOrStopsAtTheHashCheck() throws Exception {
        // With the default version the app reports 1.2.3 as the newest build. With a server
        // version code of 24, the check instead stops at the size or SHA-256 check of the package.
        start("更新", "检查更新");
        assertTrue(screen().contains("当前已是最新测试版 1.2.3"));
        System.setProperty("server.versionCode", "24");
        try {
            tap("检查更新");
        } finally {
            System.clearProperty("server.versionCode");
        }
        assertTrue(screen().contains("检查更新未完成：安装包大小或SHA-256校验失败；可稍后重试"));
    }

    @Test
    public void firmwareUpdateReachesTheCodesOwnStops() throws Exception {
        File folder = Files.createTempDirectory("firmware").toFile();
        // The firmware folder holds e4.bin of 4096 zero bytes and e4.dat of 24 bytes. The download
        // must stop at the SHA-256 comparison before OTA starts.
        Files.write(new File(folder, "e4.bin").toPath(), new byte[4096]);
        Files.write(new File(folder, "e4.dat").toPath(), new byte[24]);
        System.setProperty("server.firmware", folder.getPath());
        try {
            start();
            connect();
            tap("更新", "下载并升级固件");
            assertTrue(screen().contains("固件 SHA-256 不匹配，未开始 OTA"));
        } finally {
            System.clearProperty("server.firmware");
        }
        forget();
        System.setProperty("tag.model", "hs213li-e4");
        start();
        connect();
        // A second connection, with the hs213li-e4 model, goes through the account login and must
        // end with the invalid-session error.
        tap("更新", "账号=tester", "密码=secret", "登录并下载正式包");
        assertTrue(screen(), screen().contains("登录会话无效"));
    }

    @Test
    public void noticesAreListed() throws Exception {
        start("公告");
        assertTrue(screen().contains("• 价签固件 V139 已发布，请在更新页升级"));
    }

    @Test
    public void diagnosticsUploadShowsTheStoredReceipt() throws Exception {
        start("首页", "上传日志");
        // The receipt number is cut from the text after 编号. The file under target/uploads with
        // that number must hold the log line written during the upload.
        String id = screen().replaceAll("(?s).*编号 (\\S+).*", "$1");
        assertTrue(screen().contains("地址 " + DiagnosticUpload.BASE + id + ".txt"));
        assertTrue(new String(Files.readAllBytes(new File("target/uploads/" + id + ".txt").toPath()), "UTF-8").contains("UI 正在上传日志…"));
    }

    private static void receipt(int code, String body, String error) throws Exception {
        // Port 0 lets the system pick a free port. server.port points at it for the single send
        // and is set back in finally.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", call -> {
            byte[] bytes = body.getBytes("UTF-8");
            call.sendResponseHeaders(code, bytes.length);
            call.getResponseBody().write(bytes);
            call.close();
        });
        server.start();
        com.quarorex.nfctest.standin.VendorServer.start();
        String port = System.getProperty("server.port");
        System.setProperty("server.port", String.valueOf(server.getAddress().getPort()));
        try {
            DiagnosticUpload.send("1.2.3", "phone", "35", "log");
            fail(error);
        } catch (IOException e) {
            assertEquals(error, e.getMessage());
        } finally {
            System.setProperty("server.port", port);
            server.stop(0);
        }
    }

    @Test
    public void diagnosticReceiptsAreChecked() throws Exception {
        String id = "N20261224T080000-0123456789abcdef01234567";
        // A 200 reply is rejected on its status alone. The 201 replies fail the format check when
        // the id is short, or when the url names another host even though the id has the long
        // form.
        receipt(200, "{}", "日志上传 HTTP 200");
        receipt(201, new JSONObject().put("id", "N1-x").put("url", DiagnosticUpload.BASE + "N1-x.txt").toString(), "诊断回执格式不正确");
        receipt(201, new JSONObject().put("id", id).put("url", "https://elsewhere.example/" + id + ".txt").toString(), "诊断回执格式不正确");
    }

    @Test
    public void apkUrlAcceptsOnlyTheReleasePath() throws Exception {
        // Only https to the update host passes, on the default port with or without an explicit
        // 443, under the releases folder and ending in .apk. http, other hosts, user info, port
        // 8443, encoded dot segments, queries, other folders and other extensions are refused.
        UpdatePolicy.apkUrl("https://www.nfc-update.example/NFC-Android/releases/app-1.apk");
        UpdatePolicy.apkUrl("https://www.nfc-update.example:443/NFC-Android/releases/app-1.apk");
        for (String bad : new String[]{"http://www.nfc-update.example/NFC-Android/releases/a.apk",
                "https://evil.example/NFC-Android/releases/a.apk", "https://u@www.nfc-update.example/NFC-Android/releases/a.apk",
                "https://www.nfc-update.example:8443/NFC-Android/releases/a.apk", "https://www.nfc-update.example/NFC-Android/releases/%2e%2e/a.apk",
                "https://www.nfc-update.example/NFC-Android/releases/a.apk?x=1", "https://www.nfc-update.example/NFC-Android/a.apk",
                "https://www.nfc-update.example/NFC-Android/releases/a.zip"}) {
            try { UpdatePolicy.apkUrl(bad); fail(bad); } catch (IOException e) { assertEquals("更新地址不符合要求", e.getMessage()); }
        }
    }

    @Test
    public void shareProviderServesOnlyTheUpdateForReading() throws Exception {
        ShareProvider provider = Robolectric.setupContentProvider(ShareProvider.class, "com.quarorex.nfctest.share");
        Uri update = Uri.parse("content://com.quarorex.nfctest.share/update");
        // Each row is path segment, mode and expected message: a missing update file, any other
        // name, and a write mode all throw FileNotFoundException.
        String[][] failures = {{"update", "r", "文件不存在"}, {"other", "r", "无效文件"}, {"update", "rw", "只读"}};
        for (String[] f : failures) {
            try { provider.openFile(Uri.parse("content://com.quarorex.nfctest.share/" + f[0]), f[1]); fail(f[2]); }
            catch (FileNotFoundException e) { assertEquals(f[2], e.getMessage()); }
        }
        // Once update.apk exists in the cache directory, openFile gives size 7, getType gives the
        // package archive type, and query gives a row of name and size.
        Files.write(new File(provider.getContext().getCacheDir(), "update.apk").toPath(), new byte[7]);
        assertTrue(provider.openFile(update, "r").getStatSize() == 7);
        assertEquals("application/vnd.android.package-archive", provider.getType(update));
        assertEquals("application/octet-stream", provider.getType(Uri.parse("content://com.quarorex.nfctest.share/x")));
        Cursor cursor = provider.query(update, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("update.apk", cursor.getString(0));
        assertEquals(7, cursor.getLong(1));
        // A path with an extra segment after update gives no cursor.
        assertNull(provider.query(Uri.parse("content://com.quarorex.nfctest.share/update/x"), null, null, null, null));
    }

    @Test
    public void noticesParseAndReadsAreBounded() throws Exception {
        // With notices disabled the list is empty. With entries, texts are trimmed, empty texts
        // and non-object items are skipped, and the top-level text is ignored. Without entries,
        // the text is split on line breaks and blank lines are dropped, and a missing notice
        // object throws JSONException.
        assertTrue(WebsiteNotices.parse(new JSONObject("{\"notice\":{\"enabled\":false,\"text\":\"a\"}}")).isEmpty());
        assertEquals(java.util.List.of("a", "b"), WebsiteNotices.parse(new JSONObject(
                "{\"notice\":{\"enabled\":true,\"entries\":[{\"text\":\" a \"},{\"text\":\"\"},1,{\"text\":\"b\"}],\"text\":\"c\"}}")));
        assertEquals(java.util.List.of("c", "d"), WebsiteNotices.parse(new JSONObject("{\"notice\":{\"enabled\":true,\"text\":\"c\\r\\n\\nd\"}}")));
        try { WebsiteNotices.parse(new JSONObject("{}")); fail(); } catch (org.json.JSONException expected) { }
        // readBounded accepts exactly the 5000-byte limit and throws the size error at 5001 bytes.
        assertArrayEquals(new byte[5000], OfficialFirmware.readBounded(new ByteArrayInputStream(new byte[5000]), 5000));
        try { OfficialFirmware.readBounded(new ByteArrayInputStream(new byte[5001]), 5000); fail(); }
        catch (IOException e) { assertEquals("固件文件大小超限", e.getMessage()); }
    }
}
