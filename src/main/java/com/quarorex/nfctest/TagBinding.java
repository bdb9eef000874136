/*
 * Checks a 208-byte tag memory image. validate() tests the capability container at bytes 12–15 and
 * the declared data-area size. verify() re-reads the live tag in 16-byte blocks and requires each
 * block to equal the image. shape() produces a short text summary of the TLVs.
 */
package com.quarorex.nfctest;

import java.io.IOException;

// Refuses malformed capacity/CC, then compares the tag memory from byte 16 on byte-for-byte with
// the BLE shelf-tag original before the caller is allowed to write.
public final class TagBinding {
  public interface Reader { byte[] read(int page) throws Exception; }

  public static void validate(byte[] memory) throws Exception {
    if (memory == null || memory.length != 208 || (memory[12] & 0xff) != 0xe1
        || ((memory[13] & 0xff) >> 4) != 1 || ((memory[15] & 0xff) >> 4) != 0)
      throw new IOException("标签内存或CC格式不符");
    // Byte 14 times 8 is the data-area size, so passing needs byte 14 ≥ 98; e.g. 0x6D gives 872
    // and passes, while 0x3E gives 496 and fails.
    if (((memory[14] & 0xff) * 8) < 784) throw new IOException("标签容量不足，暂不支持整屏传输");
  }

  public static void verify(byte[] original, Reader reader) throws Exception {
    validate(original);
    // Pages are 4 bytes, so offset/4 is the page and each read covers four pages: 12 reads of
    // pages 4, 8, …, 48 cover bytes 16–207, and the first 16 bytes are not compared.
    for (int offset = 16; offset < 208; offset += 16) {
      byte[] block = reader.read(offset / 4);
      if (block == null || block.length != 16) throw new IOException("手机读取标签原始内存长度不符，未写入");
      for (int i = 0; i < 16; i++)
        if (block[i] != original[offset + i])
          throw new IOException("手机与蓝牙价签原始内存不一致，未写入；请移开后重新开始并贴回正确设备");
    }
  }

  public static String shape(byte[] memory) {
    if (memory == null || memory.length < 18) return "short";
    StringBuilder out = new StringBuilder(), records = new StringBuilder();
    // Summarizes up to eight TLVs from byte 16 by type and length; values are not included.
    for (int i = 16, parsed = 0; i < memory.length && parsed++ < 8;) {
      int type = memory[i++] & 0xff;
      if (type == 0) continue;
      records.append(" type=").append(type);
      if (type == 0xfe) { out.append(records).append(" terminator"); return out.toString(); }
      if (i >= memory.length) { out.append(records).append(" truncated-length"); return out.toString(); }
      int length = memory[i++] & 0xff;
      // 0xFF means a three-byte length field with a big-endian value, e.g. FF 01 20 gives 288.
      if (length == 0xff) {
        if (i + 2 > memory.length) { out.append(records).append(" truncated-extlength"); return out.toString(); }
        length = (memory[i++] & 0xff) * 256 + (memory[i++] & 0xff);
      }
      records.append(" len=").append(length);
      // An NDEF TLV (type 3) ends the walk; NDEF-prefix means its declared value runs past the end
      // of the image.
      if (type == 3) {
        out.append(records).append(length == 0 ? " empty-NDEF" : i + length > memory.length ? " NDEF-prefix" : " NDEF");
        return out.toString();
      }
      if (length > memory.length - i) { out.append(records).append(" truncated-value"); return out.toString(); }
      i += length;
    }
    return records.length() == 0 ? "null-padding-or-empty" : records.toString();
  }

  private TagBinding() {}
}
