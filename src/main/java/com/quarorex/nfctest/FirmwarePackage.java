/*
 * Produces a checked firmware image plus its 24-byte OTA command object for e3 and e4 boards. load
 * downloads both files for the profile's board with size caps and hands them to validate. validate
 * requires SHA-256 matches with the pinned constants for that board, a consistent command header,
 * and NUL-terminated driver and target strings inside the image. validateE3Test applies the same
 * kind of checks for one E3 test image and keeps its own target. The constructor clones both
 * arrays, so later changes to the caller's buffers do not reach a package.
 */
package com.quarorex.nfctest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class FirmwarePackage {
    public static final String E3_TEST = "NFC-T02-e3";
    public static final String E3_BIN = "d1a8a284a067c972fcaff6d3bd58d0242ef88b795087c20f9887f1308b857e9e";
    public static final String E3_DAT = "aef3fb04ecf19220db1ae9c23a8d57b0f54b5e15285cb1211c5daf8cba1bc367";
    public static final String E4_BIN = "eae879206c3a1a98b517ea7fe738bd865fe54527730d57225a56b5f395eb4a8c";
    public static final String E4_DAT = "ced61f1b5f2c9443d18bba8441db9fd334001834601b3c439e9920060f8d9d44";
    /**
     * firmware is the image and command is the 24-byte object. The references are final, but the
     * array contents are still writable by anyone holding the package.
     */
    public final byte[] firmware, command;
    public final String board;
    public final String target;
    private FirmwarePackage(String board, byte[] firmware, byte[] command) {
        // The default target is NFC-D11 plus the board, the same form as DeviceProfile.target.
        this(board, "NFC-D11-" + board, firmware, command);
    }

    private FirmwarePackage(String board, String target, byte[] firmware, byte[] command) {
        this.board = board; this.target = target;
        this.firmware = firmware.clone(); this.command = command.clone();
    }

    /**
     * Performs none of the hash, header or identity checks; it only copies the arrays under the
     * given board and target.
     */
    static FirmwarePackage official(String board, String target, byte[] bin, byte[] dat) {
        return new FirmwarePackage(board, target, bin, dat);
    }

    public static boolean isE3TestTarget(DeviceProfile profile) {
        // Requires the exact model and driver strings from the status, not just board e3.
        return profile != null && "e3".equals(profile.board)
            && "zk21-bwr-6626".equals(profile.model) && "78".equals(profile.driver);
    }

    public static FirmwarePackage validateE3Test(DeviceProfile profile, byte[] bin, byte[] dat)
            throws Exception {
        if (!isE3TestTarget(profile)) throw new IOException("请选择 ZK213 E3 / 78");
        // Here the header is checked before the hashes, while validate hashes first; in both
        // methods every check must pass.
        validateHeader(bin, dat);
        if (!hash(bin).equals("eda6d862ddfd148a47044490b64e8f043d8b5b8f229aca15b449669cbc581b96")
            || !hash(dat).equals("0ba90bd67e491ec36dbb212e82e7eaa90425c0f5108018a4430b93363e51d43b"))
            throw new IOException("E3 测试固件校验失败");
        // ISO_8859_1 maps each byte to one character, so contains searches the raw image bytes.
        // The trailing "\0" requires each identifier to be NUL-terminated in the image.
        String text = new String(bin, StandardCharsets.ISO_8859_1);
        if (!text.contains("zk21-bwr-6626\0") || !text.contains(E3_TEST + "\0"))
            throw new IOException("E3 测试固件标识不匹配");
        return new FirmwarePackage(profile.board, E3_TEST, bin, dat);
    }

    public static String hash(byte[] b) throws Exception {
        // Lowercased so that equals can compare the digest against the lowercase constants.
        return Protocol.hex(MessageDigest.getInstance("SHA-256").digest(b)).toLowerCase(Locale.ROOT);
    }

    /** Verifies exact pinned bytes and exact board identity before OTA. */
    public static FirmwarePackage validate(DeviceProfile profile, byte[] bin, byte[] dat) throws Exception {
        // Rejects a null profile and every board except e3 and e4 before any hashing.
        if (profile == null || !Arrays.asList("e3", "e4").contains(profile.board))
            throw new IOException("未识别目标板型");
        String expectedBin = profile.board.equals("e3") ? E3_BIN : E4_BIN;
        String expectedDat = profile.board.equals("e3") ? E3_DAT : E4_DAT;
        if (!hash(bin).equals(expectedBin) || !hash(dat).equals(expectedDat))
            throw new IOException("固件 SHA-256 不匹配，未开始 OTA");
        validateHeader(bin, dat);
        String text = new String(bin, StandardCharsets.ISO_8859_1);
        String driver = profile.board.equals("e3") ? "zk21-bwr-6626" : "zk21-bwry-6626";
        if (!text.contains(driver + "\0") || !text.contains("NFC-D11-" + profile.board + "\0"))
            throw new IOException("固件板型或版本标识不匹配");
        return new FirmwarePackage(profile.board, bin, dat);
    }

    public static void validateHeader(byte[] bin, byte[] dat) throws Exception {
        // The image must be 1 to 262144 bytes and the command object exactly 24 bytes; otherwise
        // the reads below could fall outside the buffer.
        if (bin.length == 0 || bin.length > 262144 || dat.length != 24)
            throw new IOException("固件长度或 OTA 命令对象不符");
        // Fields are read little-endian at offsets 0, 10, 12, 16 and 20. The last one must equal
        // the image length: for a 100000-byte image, bytes 20 to 23 must encode 100000.
        ByteBuffer d = ByteBuffer.wrap(dat).order(ByteOrder.LITTLE_ENDIAN);
        if (d.getInt(0) != 0x01BFDF55 || d.getShort(10) != 1
            || d.getShort(12) != 0 || d.getInt(16) != 0x6626A100
            || d.getInt(20) != bin.length)
            throw new IOException("OTA APP/ROM/镜像长度不匹配");
    }

    private static byte[] download(String name, int max) throws Exception {
        // Only e3 or e4 with .bin or .dat passes, which limits the request to four fixed file
        // paths.
        if (!name.matches("e[34][.](bin|dat)")) throw new IOException("无效固件文件名");
        HttpURLConnection connection = (HttpURLConnection)
            new URL("https://www.nfc-vendor.example/NFC-Android/firmware/d11/" + name + "?app=110")
                .openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000); connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("固件下载 HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; for (int read; (read = in.read(buffer)) != -1;) {
                    // The cap is checked before each write, so an oversized body throws rather
                    // than being cut short. For the .dat file the cap is 24.
                    if (out.size() + read > max) throw new IOException("固件下载超过容量");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    public static FirmwarePackage load(DeviceProfile profile) throws Exception {
        if (profile == null) throw new IOException("请先连接并识别设备");
        // Both downloads finish before validation. A board other than e3 or e4 already fails the
        // file-name check in download.
        byte[] bin = download(profile.board + ".bin", 262144), dat = download(profile.board + ".dat", 24);
        return validate(profile, bin, dat);
    }
}
