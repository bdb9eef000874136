package com.quarorex.nfctest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/** 图片分块传输协议的编解码与编排逻辑；链路与界面由调用方注入实现。 */
public final class Protocol {
    public static final int SIZE = 4000, CHUNK = 512;
    public static final String SERVICE = "", DATA = "";

    public static long crc(byte[] b) {
        CRC32 v = new CRC32();
        v.update(b);
        return v.getValue();
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "", x & 255));
        return s.toString();
    }

    public static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0) throw new IllegalArgumentException("十六进制不完整");
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            int h = Character.digit(s.charAt(i * 2), 16), l = Character.digit(s.charAt(i * 2 + 1), 16);
            if (h < 0 || l < 0) throw new IllegalArgumentException("十六进制无效");
            r[i] = (byte) (h * 16 + l);
        }
        return r;
    }

    public interface Link {
        Map<String, String> exchange(byte[] frame, String endKey) throws Exception;
    }

    public static Map<String, String> command(Link link, byte[] frame) throws Exception {
        Map<String, String> status = link.exchange(frame, "nc_end=1");
        String code = status.get("nc_state");
        if (Arrays.asList("inactive", "bad-command", "busy-or-off", "bad-token", "bad-stage", "bad-block").contains(code))
            throw new Exception(code + ("inactive".equals(code) ? "；请先在上位机激活设备" : ""));
        return status;
    }

    public static final class Block {
        public final int offset, length;
        public final byte[] nonce, metadata;
        public final String text;

        public Block(byte[] image, int offset, SecureRandom random) {
            if (image.length != SIZE || offset < 0 || offset >= SIZE || offset % CHUNK != 0)
                throw new IllegalArgumentException("图片块范围无效");
            this.offset = offset;
            length = Math.min(CHUNK, SIZE - offset);
            byte[] slice = Arrays.copyOfRange(image, offset, offset + length);
            metadata = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
                    .putShort((short) offset).putShort((short) length).putInt((int) crc(slice)).putInt((int) crc(image)).array();
            nonce = new byte[8];
            do random.nextBytes(nonce); while (hex(nonce).equals("0000000000000000"));
            String body = hex(nonce) + ":6:" + hex(metadata) + ":" + Base64.getEncoder().encodeToString(slice);
            text = body + ":" + String.format(Locale.ROOT, "", crc(body.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public interface Phone {
        void check() throws Exception;

        void pause(long ms) throws Exception;

        void progress(int bytes, String state);

        void write(Block block) throws Exception;
    }

    public static void arm(Link link, Block block) throws Exception {
        byte[] a = new byte[12];
        a[0] = 0x52;
        a[1] = 5;
        a[2] = 6;
        a[3] = 12;
        System.arraycopy(block.nonce, 0, a, 4, 8);
        command(link, a);
        byte[] m = new byte[15];
        m[0] = 0x52;
        m[1] = 6;
        System.arraycopy(block.metadata, 0, m, 3, 12);
        command(link, m);
        if (!"1".equals(command(link, "".getBytes(StandardCharsets.UTF_8)).get("nc_armed"))) throw new Exception("");
    }

    public static void transfer(Link link, Phone phone, byte[] image, SecureRandom random) throws Exception {
        if (image.length != SIZE) throw new Exception("图片必须为4000字节");
        command(link, "".getBytes(StandardCharsets.UTF_8));
        String full = String.format(Locale.ROOT, "", crc(image));
        for (int off = 0; off < SIZE; off += CHUNK) {
            phone.check();
            Block block = new Block(image, off, random);
            command(link, "".getBytes(StandardCharsets.UTF_8));
            int chunk = off / CHUNK + 1;
            phone.progress(off, "" + chunk + "");
            phone.write(block);
            phone.check();
            phone.pause(350);
            arm(link, block);
            boolean accepted = false;
            for (int attempt = 0; attempt < 100; attempt++) {
                phone.check();
                phone.pause(750);
                Map<String, String> status = command(link, "".getBytes(StandardCharsets.UTF_8));
                String state = status.get("nc_state");
                int received = Integer.parseInt(status.getOrDefault("", "0"));
                boolean last = off + block.length == SIZE;
                if (received == off + block.length && full.equals(status.get("nc_fullcrc"))
                        && (last ? "full-ok" : "block-ok").equals(state)) {
                    phone.progress(received, last ? "整图校验通过，屏幕刷新成功" : "" + chunk + "");
                    accepted = true;
                    break;
                }
                if (Arrays.asList("", "bad-frame", "expired", "nfc-off",
                        "draw-fail", "canceled").contains(state))
                    throw new Exception(state + ("bad-frame".equals(state) ? "" : ""));
                if (attempt >= 4 && !"drawing".equals(state))
                    phone.progress(off, "请短暂移开手机，等待价签读取；接收完成后会自动提示贴回");
                if ("drawing".equals(state))
                    phone.progress(received, "整图已收齐，正在刷新屏幕…");
            }
            if (!accepted) throw new Exception("价签接收超时，请移开手机后重试；保持蓝牙连接");
        }
    }

    private Protocol() {
    }
}
