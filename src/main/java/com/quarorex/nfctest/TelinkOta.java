/*
 * Writes a firmware image into the 128 KiB backup area at 0x20000 through a Link. It sends a read
 * probe and 32 erase requests of 4 KiB each. It then writes 256-byte frames and finishes with a
 * checksum request. The caller handles reconnection; transfer() returns only after the link drops.
 */
package com.quarorex.nfctest;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Predicate;

// Telink OTA 发送：只读检查回复，逐块擦除 0x20000 起的 128KiB 备用区，按 256 字节一帧写入
// （每包 19 字节数据，帧尾发送地址命令 0x02），最后发送校验命令并等待价签断开重启。
// 设备访问只经 Link。
final class TelinkOta {

  interface Link {
    /// 进入 Telink OTA 前的准备
    void prepareTelink() throws Exception;
    void telinkWrite(byte[] data) throws Exception;
    /// 发送请求并等待首个满足条件的回复；timeout 内无匹配回复则失败
    void telinkRequest(byte[] data, Predicate<byte[]> response, long timeout) throws Exception;
    boolean connected();
  }

  /// 返回表示“价签已校验并断开重启”；调用方必须重新连接并读取版本后才能宣告成功。
  /// 成功条件：校验回复的 16 位和与本地计算一致（不足 131072 字节的部分按 0xFF 计入），且随后确实断开。
  static void transfer(Link link, byte[] bin, OtaTransfer.Progress progress) throws Exception {
    if (bin.length < 32 || bin.length > 131_072) throw new IOException("固件大小不符合 Telink OTA");
    link.prepareTelink();
    progress.report(0, "正在只读检查 OTA 回复");
    // 只读请求，回复须为 20 字节
    link.telinkRequest(address(0x04, 0x20000), r -> r.length == 20, 10_000);
    // 逐块擦除备用区，回复须回显请求的 5 字节
    for (int bank = 0; bank < 131_072; bank += 4096) {
      int offset = 0x20000 + bank;
      byte[] request = address(0x01, offset);
      progress.report(0, "擦除备用区 " + Integer.toHexString(offset));
      link.telinkRequest(request, r -> r.length >= 5 && Arrays.equals(request, Arrays.copyOf(r, 5)), 10_000);
      progress.pause(40);
    }
    for (int base = 0; base < bin.length; base += 256) {
      int end = Math.min(bin.length, base + 256);
      // A full frame is 13 packets of 19 bytes plus one of 9.
      for (int offset = base; offset < end; offset += 19) {
        int length = Math.min(19, end - offset);
        byte[] command = new byte[length + 1];
        command[0] = 3;
        System.arraycopy(bin, offset, command, 1, length);
        link.telinkWrite(command);
        progress.pause(3);
      }
      link.telinkWrite(address(2, 0x20000 + base));
      progress.pause(35);
      // Scaled to 99 so 100 is reported only after the disconnect; e.g. 128 of 256 bytes gives 49.
      progress.report(end * 99 / bin.length, "正在写入备用区");
    }
    // E.g. a 131,000-byte image adds 72 × 255 = 18,360 to its byte sum before truncation to 16
    // bits.
    int checksum = 0xffff & (0xff * (0x20000 - bin.length) + sum(bin));
    link.telinkRequest(new byte[]{7, (byte) 0xc0, 1, (byte) 0xce, (byte) 0xed,
        (byte) (checksum >>> 8), (byte) checksum},
        r -> r.length >= 3 && r[0] == 7 && (((r[1] & 0xff) << 8) | (r[2] & 0xff)) == checksum,
        10_000);
    // Waits up to 60 × 200 ms, about 12 seconds, for the disconnect.
    for (int i = 0; i < 60 && link.connected(); i++) progress.pause(200);
    if (link.connected()) throw new IOException("校验已返回，等待价签重启后重新连接");
    progress.report(100, "已校验并检测到断开，请重新连接核对版本");
  }

  /**
   * Big-endian 32-bit address after the command byte, e.g. (1, 0x21000) gives 01 00 02 10 00.
   */
  private static byte[] address(int command, int offset) {
    return new byte[]{(byte) command, (byte) (offset >>> 24), (byte) (offset >>> 16),
        (byte) (offset >>> 8), (byte) offset};
  }

  private static int sum(byte[] data) {
    int total = 0;
    for (byte value : data) total += value & 0xff;
    return total;
  }
}
