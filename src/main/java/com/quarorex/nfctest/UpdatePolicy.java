/*
 * Static checks used by the update flow: the allowed download address, a size cap, the file hash,
 * and package identity and signers of the archive. Each returns normally on success and throws
 * IOException otherwise.
 */
package com.quarorex.nfctest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/** 检查更新时对来源、版本、大小和完整性的安全决策。 */
public final class UpdatePolicy {
    /**
     * 20 MiB, that is 20971520 bytes.
     */
    public static final long MAX_APK = 20L * 1024 * 1024;
    private UpdatePolicy() {}

    public static URL apkUrl(String value) throws Exception {
        URL url = new URL(value);
        // The path is tested after percent-decoding, so an encoded dot pair is seen as "..".
        String path = URLDecoder.decode(url.getPath(), "UTF-8");
        // Only https on the fixed host, no user info, port unset or 443, no query or fragment, and
        // a path under /NFC-Android/releases/ ending in .apk.
        if (!"https".equals(url.getProtocol()) || !"www.nfc-update.example".equals(url.getHost())
                || url.getUserInfo() != null || (url.getPort() != -1 && url.getPort() != 443)
                || !path.startsWith("/NFC-Android/releases/") || !path.endsWith(".apk")
                || path.contains("..") || url.getQuery() != null || url.getRef() != null) {
            throw new IOException("更新地址不符合要求");
        }
        return url;
    }

    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        // Lowercased to match the lowercased expected hash in verify.
        return Protocol.hex(digest.digest()).toLowerCase(Locale.ROOT);
    }

    public static void verify(File file, long expectedSize, String expectedHash) throws Exception {
        // Length must equal the declared size exactly and the expected hash must be 64 hex digits;
        // the comparison uses MessageDigest.isEqual on the lowercase ASCII forms.
        if (expectedSize <= 0 || expectedSize > MAX_APK || file.length() != expectedSize
                || !expectedHash.matches("[0-9a-fA-F]{64}")
                || !MessageDigest.isEqual(
                hash(file).getBytes("US-ASCII"),
                expectedHash.toLowerCase(Locale.ROOT).getBytes("US-ASCII"))
        ) throw new IOException("安装包大小或SHA-256校验失败");
    }

    public static void identity(String expectedPackage, String actualPackage,
            long installedVersion, long targetVersion, long archiveVersion,
            List<String> installedSigners, List<String> archiveSigners) throws Exception {
        // Requires a strictly newer target, an archive versionCode equal to it, and non-empty
        // installed signers equal element for element to the archive's.
        if (!expectedPackage.equals(actualPackage) || targetVersion <= installedVersion
                || archiveVersion != targetVersion || installedSigners == null
                || archiveSigners == null || installedSigners.isEmpty()
                || !installedSigners.equals(archiveSigners)) {
            throw new IOException("安装包版本或签名不匹配");
        }
    }
}
