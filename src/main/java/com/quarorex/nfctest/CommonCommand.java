/*
 * Builds a one-time device command from an opcode and argument bytes, rejecting out-of-range
 * arguments and drawing a random 8-byte nonce. The text form is "YM4:nonce:op:args" plus an
 * 8-digit hex Protocol.crc of that prefix. arm() sends the same op, args and nonce as a binary
 * frame and succeeds only if the reply has nc_armed=1.
 */
package com.quarorex.nfctest;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public final class CommonCommand {
    public final int op;
    public final byte[] args;
    public final byte[] nonce;
    public final String text;

    public CommonCommand(int op, byte[] args, SecureRandom random) {
        // Only three shapes pass: op 1 with one byte 1..3, op 2 with five bytes whose last is
        // -12..14, and op 3 with one byte 0..2.
        if (args == null
                || (op != 1 || args.length != 1 || args[0] < 1 || args[0] > 3)
                && (op != 2 || args.length != 5 || args[4] < -12 || args[4] > 14)
                && (op != 3 || args.length != 1 || args[0] < 0 || args[0] > 2)) {
            throw new IllegalArgumentException("指令参数无效");
        }
        this.op = op;
        this.args = args.clone();
        nonce = new byte[8];
        // Redraws while every nonce byte is zero.
        do {
            random.nextBytes(nonce);
        } while ("0000000000000000".equals(Protocol.hex(nonce)));
        String signed = "YM4:" + Protocol.hex(nonce) + ":" + op + ":" + Protocol.hex(this.args);
        text = signed + ":" + String.format(Locale.ROOT, "%08X",
                Protocol.crc(signed.getBytes(StandardCharsets.UTF_8)));
    }

    public void arm(Protocol.Link bluetooth) throws Exception {
        // The frame is 4 header bytes, then args, then 8 nonce bytes, so op 1 gives 13 bytes.
        byte[] frame = new byte[12 + args.length];
        frame[0] = 82;
        frame[1] = 1;
        frame[2] = (byte) op;
        frame[3] = (byte) args.length;
        System.arraycopy(args, 0, frame, 4, args.length);
        System.arraycopy(nonce, 0, frame, 4 + args.length, nonce.length);
        if (!"1".equals(Protocol.command(bluetooth, frame).get("nc_armed"))) {
            throw new Exception("设备未确认授权");
        }
    }
}
