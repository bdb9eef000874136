package com.quarorex.nfctest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Official firmware per board: downloads the package, unwraps a "YMTXBIN!" wrapper (AES-GCM with
// the sha256("YMTX BIN transport format v1 / "+board) key) and validates the KNLT header, the
// model and the file CRC32.
enum TelinkFirmware {
  // board, model, version, file, wrapper id, sha256 of the official package
  SD("sd213", "sd213", "V139", "YMTX_sd213_V139.bin", 1,
      "9536a669de370ebe7b87dbc5e2f45d136d2b9da860e00eaf8f8d35f229f2c200"),
  LI("li213", "li213", "V134", "YMTX_li213_V134.bin", 2,
      "dd6d489d5920b857fadd5c631832be79db167f6e0f6ec2cdb2b8e0009a7cc816"),
  E4("hs213li_e4", "hs213li-e4", "V134", "YMTX_HS213LI-E4_V134.bin", 3,
      "f9181812a1caf6651b74152d4879deee3aa901a80822e3025b5b6b52bf29cfae"),
  BZ("bz266", "bz266", "V131 B023", "YMTX_BZ266_V131_B023.bin", 0,
      "444be16a4627c16a274306aa9fbc6a0f4b024deccdc9150b8fff6059b416575e");

  final String board, model, version, file, sha256;
  // Wrapper id expected in the package header; 0 means a wrapped package is refused
  final int wrapperId;

  TelinkFirmware(String board, String model, String version, String file, int wrapperId, String sha256) {
    this.board = board; this.model = model; this.version = version;
    this.file = file; this.wrapperId = wrapperId; this.sha256 = sha256;
  }

  static TelinkFirmware forDevice(DeviceProfile device) {
    if (device != null) for (TelinkFirmware firmware : values()) if (firmware.board.equals(device.board)) return firmware;
    return null;
  }

  /// Checks the package hash, unwraps it if wrapped, then validates KNLT header, model and CRC32.
  byte[] decode(byte[] bytes) throws Exception {
    if (!sha256.equals(FirmwarePackage.hash(bytes)))
      throw new IOException("请选择与当前设备匹配的正式包 " + file);
    if (bytes.length >= 8 && "YMTXBIN!".equals(new String(bytes, 0, 8, StandardCharsets.US_ASCII)))
      bytes = unpack(bytes);
    if (bytes.length < 32 || bytes.length > 131_072
        || !"KNLT".equals(new String(bytes, 8, 4, StandardCharsets.US_ASCII)))
      throw new IOException("不是兼容的 Telink BIN");
    String header = new String(bytes, StandardCharsets.ISO_8859_1);
    if (!header.contains("model=" + model + "\u0000"))
      throw new IOException("BIN 型号与当前价签不匹配");
    CRC32 crc = new CRC32();
    crc.update(bytes, 0, bytes.length - 4);
    if ((int) crc.getValue() != ByteBuffer.wrap(bytes).getInt(bytes.length - 4))
      throw new IOException("BIN 的 CRC32 校验失败");
    return bytes;
  }

  /// Downloads the official package and returns the decoded, CRC-valid BIN bytes.
  byte[] download(String token) throws Exception {
    HttpURLConnection connection = OfficialFirmware.request("/api/firmware/download?file=" + file);
    try {
      connection.setRequestProperty("Authorization", "Bearer " + token);
      int code = connection.getResponseCode();
      if (code == 401) throw new OfficialFirmware.LoginExpired();
      if (code == 403) throw new IOException("当前账号没有固件下载权限");
      if (code != 200) throw new IOException("正式包下载失败（HTTP " + code + "）");
      try (InputStream input = connection.getInputStream()) {
        return decode(OfficialFirmware.readBounded(input, 144_000));
      }
    } finally { connection.disconnect(); }
  }

  private byte[] unpack(byte[] encoded) throws Exception {
    if (wrapperId == 0 || encoded.length < 112 || encoded.length > 144_000)
      throw new IOException("不兼容的 BIN 包装");
    ByteBuffer header = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
    int expectedBytes = header.getInt(16), chunks = header.getInt(28);
    if (header.getShort(8) != 1 || header.getShort(10) != 96 || header.getShort(12) != wrapperId
        || header.getShort(14) != 0 || expectedBytes < 32 || expectedBytes > 131_072
        || chunks != (expectedBytes + 1023) / 1024 || header.getInt(20) != encoded.length - 96
        || header.getInt(24) != 1024)
      throw new IOException("BIN 包装与当前价签不匹配");
    for (int i = 76; i < 96; i++) if (encoded[i] != 0) throw new IOException("BIN 包装版本不支持");

    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    byte[] key = sha256.digest(("YMTX BIN transport format v1 / " + board).getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new GCMParameterSpec(128, encoded, 64, 12));
    cipher.updateAAD(encoded, 0, 96);
    ByteBuffer records = ByteBuffer.wrap(cipher.doFinal(encoded, 96, encoded.length - 96)).order(ByteOrder.LITTLE_ENDIAN);
    byte[] bin = new byte[expectedBytes];
    boolean[] seen = new boolean[chunks];
    for (int i = 0; i < chunks; i++) {
      if (records.remaining() < 8) throw new IOException("BIN 数据块不完整");
      int offset = records.getInt(), byteLength = records.getShort() & 0xffff, aadLength = records.getShort() & 0xffff;
      if (offset < 0 || offset >= expectedBytes || offset % 1024 != 0 || seen[offset / 1024]
          || byteLength != Math.min(1024, expectedBytes - offset) || aadLength < 16
          || aadLength > 79 || records.remaining() < aadLength + byteLength)
        throw new IOException("BIN 数据块无效");
      seen[offset / 1024] = true;
      ((Buffer) records).position(records.position() + aadLength);
      records.get(bin, offset, byteLength);
    }
    if (records.hasRemaining() || !MessageDigest.isEqual(sha256.digest(bin), Arrays.copyOfRange(encoded, 32, 64)))
      throw new IOException("BIN 还原校验失败");
    return bin;
  }
}
