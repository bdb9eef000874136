/*
 * Checks a fixed HTTPS endpoint for update metadata and, when it names a newer build of this
 * package, downloads and vets the APK before handing it over. check drives the whole sequence:
 * bounded JSON fetch, package id, version and minimum SDK checks, a download into a temporary
 * cache file, then UpdatePolicy checks of size, SHA-256, package, version and signers, and finally
 * a rename to update.apk. Results go through the Listener: status for progress and errors, and
 * ready only after every check passes.
 */
package com.quarorex.nfctest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** 更新检查与下载客户端：固定 HTTPS 源，下载后校验再交给调用方。 */
public final class UpdateClient {
    public interface Listener { void status(String text); void ready(File apk, String version); }
    private final Context context;
    private final Listener listener;

    public UpdateClient(Context context, Listener listener) {
        this.context = context; this.listener = listener;
    }

    /**
     * Never throws: HTTP errors, missing JSON keys and rejected checks all end as one status
     * message suggesting a retry.
     */
    public void check() {
        try {
            listener.status("正在检查更新…");
            // The timestamp parameter makes each request URL distinct, alongside the no-cache
            // header set in open.
            URL url = new URL("https://www.nfc-update.example/NFC-Android/update.json?t="
                    + System.currentTimeMillis());
            HttpURLConnection connection = open(url);
            JSONObject metadata;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops once buffered bytes would pass 32768: for example, 30000 buffered plus
                    // a 4096-byte read gives 34096.
                    if (output.size() + read > 32768) throw new IOException("更新信息过大");
                    output.write(buffer, 0, read);
                }
                metadata = new JSONObject(output.toString("UTF-8"));
            } finally { connection.disconnect(); }
            if (metadata.getInt("schema") != 1) throw new IOException("更新格式不支持");
            PackageManager packageManager = context.getPackageManager();
            PackageInfo current = packageManager.getPackageInfo(context.getPackageName(), 0);
            long currentVersion = version(current);
            long targetVersion = metadata.getLong("versionCode");
            if (!context.getPackageName().equals(metadata.getString("applicationId"))) {
                throw new IOException("更新应用标识不匹配");
            }
            // An equal or lower versionCode is the normal no-update path and reports the installed
            // versionName.
            if (targetVersion <= currentVersion) {
                listener.status("当前已是最新测试版 " + current.versionName);
                return;
            }
            if (metadata.getInt("minSdk") > Build.VERSION.SDK_INT) {
                throw new IOException("新版需要更高的安卓版本");
            }
            long size = metadata.getLong("size");
            String expectedHash = metadata.getString("sha256");
            String targetName = metadata.getString("versionName");
            // The declared size must be within 1..MAX_APK before downloading, and apkUrl rejects
            // any address outside the fixed host and release path.
            if (size <= 0 || size > UpdatePolicy.MAX_APK) throw new IOException("更新大小不符合要求");
            URL apkUrl = UpdatePolicy.apkUrl(metadata.getString("apkUrl"));
            // A separate temporary name keeps an earlier update.apk untouched until the new file
            // has passed every check.
            File temporary = new File(context.getCacheDir(), "update.download");
            File target = new File(context.getCacheDir(), "update.apk");
            listener.status("发现新版 " + targetName + "，正在下载…");
            HttpURLConnection download = open(apkUrl);
            try (InputStream input = download.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Aborts as soon as the stream exceeds the declared size; a shorter body is
                    // caught by the exact length check in verify.
                    if (total > size || total > UpdatePolicy.MAX_APK) {
                        throw new IOException("安装包超过声明大小");
                    }
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            } finally { download.disconnect(); }
            UpdatePolicy.verify(temporary, size, expectedHash);
            // API 28 and later read SigningInfo, older releases the legacy signatures field,
            // matching the branch in signers.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = packageManager.getPackageArchiveInfo(
                    temporary.getAbsolutePath(), flags);
            PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
            if (archive == null) throw new IOException("无法解析安装包");
            // The parsed archive must carry this package name, the metadata versionCode and the
            // same sorted signer digests as the installed app.
            UpdatePolicy.identity(context.getPackageName(), archive.packageName, currentVersion,
                    targetVersion, version(archive), signers(installed), signers(archive));
            if (target.exists() && !target.delete()) throw new IOException("无法替换旧更新文件");
            if (!temporary.renameTo(target)) throw new IOException("无法保存安装包");
            listener.ready(target, targetName);
        } catch (Exception exception) {
            listener.status("检查更新未完成：" + exception.getMessage() + "；可稍后重试");
        }
    }

    /**
     * Reading the response code sends the request; only 200 passes, so an unfollowed redirect also
     * fails, and the connection is closed before throwing.
     */
    private HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("更新服务响应 " + code);
        }
        return connection;
    }

    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns SHA-256 digests of each signer certificate as hex, sorted so lists compare equal
     * whatever order the platform reports; throws when there is no signer.
     */
    static List<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else signatures = info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException("安装包没有有效签名");
        List<String> result = new ArrayList<>();
        for (Signature signature : signatures) {
            result.add(Protocol.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        Collections.sort(result);
        return result;
    }
}
