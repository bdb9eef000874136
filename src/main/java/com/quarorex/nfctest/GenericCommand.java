package com.quarorex.nfctest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.TimeZone;

public final class GenericCommand {
    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] args(int cmd, int param, long nowMillis, TimeZone zone)
            throws IOException {
        if (cmd != 2) {
            return new byte[]{(byte) param};
        }
        int offset = zone.getOffset(nowMillis);
        if (offset % 3600000 != 0) {
            throw new IOException("当前固件仅支持整小时时区");
        }
        return ByteBuffer.allocate(5)
                .putInt((int) (nowMillis / 1000))
                .put((byte) (offset / 3600000))
                .array();
    }

    public static String text(int cmd, byte[] args) {
        byte[] nonce = new byte[8];
        do {
            RANDOM.nextBytes(nonce);
        } while (Arrays.equals(nonce, new byte[8]));
        return payload(cmd, args) + ":" + Protocol.hex(nonce);
    }

    static String payload(int cmd, byte[] args) {
        // Valid forms: a single-byte argument for commands 1, 3, 7 and 8, or the 5-byte clock argument for command 2.
        if (args == null || args.length != 1
                || !((cmd == 1 && args[0] >= 1 && args[0] <= 3)
                || (cmd == 3 && args[0] >= 0 && args[0] <= 2)
                || (cmd == 7 && (args[0] == 0 || args[0] == 1))
                || (cmd == 8 && args[0] == 1)))
            if (!(cmd == 2 && args != null && args.length == 5
                    && args[0] >= 101 && args[0] < 128
                    && args[4] >= -12 && args[4] <= 14))
                throw new IllegalArgumentException("指令参数无效");
        return cmd + ":" + Protocol.hex(args);
    }
}
