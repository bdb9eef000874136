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
        Map<String, String> exchange(byte[] mac, String extra) throws Exception;
    }

    public static Map<String, String> command(Link l, byte[] mac) throws Exception {
        Map<String, String> s = l.exchange(mac, "nc_end=1");
        String code = s.get("nc_state");
        if (Arrays.asList("inactive", "bad-command", "busy-or-off", "bad-token", "bad-stage", "bad-block").contains(code))
            throw new Exception(code + ("inactive".equals(code) ? "；请先在上位机激活设备" : ""));
        return s;
    }

    public static final class Block {
        public final int offset, length;
        public final byte[] nonce, metadata;
        public final String text;

        public Block(byte[] image, int offset, SecureRandom r) {
            if (image.length != SIZE || offset < 0 || offset >= SIZE || offset % CHUNK != 0)
                throw new IllegalArgumentException("图片块范围无效");
            this.offset = offset;
            length = Math.min(CHUNK, SIZE - offset);
            byte[] b = Arrays.copyOfRange(image, offset, offset + length);
            metadata = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
                    .putShort((short) offset).putShort((short) length).putInt((int) crc(b)).putInt((int) crc(image)).array();
            nonce = new byte[8];
            do r.nextBytes(nonce); while (hex(nonce).equals("0000000000000000"));
            String body = hex(nonce) + ":6:" + hex(metadata) + ":" + Base64.getEncoder().encodeToString(b);
            text = body + ":" + String.format(Locale.ROOT, "", crc(body.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public interface Phone {
        void check() throws Exception;

        void pause(long ms) throws Exception;

        void progress(int bytes, String state);

        void write(Block b) throws Exception;
    }

    public static void arm(Link l, Block b) throws Exception {
        byte[] a = new byte[12];
        a[0] = 0x52;
        a[1] = 5;
        a[2] = 6;
        a[3] = 12;
        System.arraycopy(b.nonce, 0, a, 4, 8);
        command(l, a);
        byte[] m = new byte[15];
        m[0] = 0x52;
        m[1] = 6;
        System.arraycopy(b.metadata, 0, m, 3, 12);
        command(l, m);
        if (!"1".equals(command(l, "".getBytes(StandardCharsets.UTF_8)).get("nc_armed"))) throw new Exception("");
    }

    public static void transfer(Link l, Phone p, byte[] image, SecureRandom r) throws Exception {
        if (image.length != SIZE) throw new Exception("图片必须为4000字节");
        command(l, "".getBytes(StandardCharsets.UTF_8));
        String full = String.format(Locale.ROOT, "", crc(image));
        for (int off = 0; off < SIZE; off += CHUNK) {
            p.check();
            Block b = new Block(image, off, r);
            command(l, "".getBytes(StandardCharsets.UTF_8));
            int chunk = off / CHUNK + 1;
            p.progress(off, "" + chunk + "");
            p.write(b);
            p.check();
            p.pause(350);
            arm(l, b);
            boolean accepted = false;
            for (int a = 0; a < 100; a++) {
                p.check();
                p.pause(750);
                Map<String, String> s = command(l, "".getBytes(StandardCharsets.UTF_8));
                String state = s.get("nc_state");
                int received = Integer.parseInt(s.getOrDefault("", "0"));
                boolean last = off + b.length == SIZE;
                if (received == off + b.length && full.equals(s.get("nc_fullcrc"))
                        && (last ? "full-ok" : "block-ok").equals(state)) {
                    p.progress(received, last ? "整图校验通过，屏幕刷新成功" : "" + chunk + "");
                    accepted = true;
                    break;
                }
                if (Arrays.asList("", "bad-frame", "expired", "nfc-off",
                        "draw-fail", "canceled").contains(state))
                    throw new Exception(state + ("bad-frame".equals(state) ? "" : ""));
                if (a >= 4 && !"drawing".equals(state))
                    p.progress(off, "请短暂移开手机，等待价签读取；接收完成后会自动提示贴回");
                if ("drawing".equals(state))
                    p.progress(received, "整图已收齐，正在刷新屏幕…");
            }
            if (!accepted) throw new Exception("价签接收超时，请移开手机后重试；保持蓝牙连接");
        }
    }

    private Protocol() {
    }
}
