package com.quarorex.nfctest;

import java.io.IOException;
import java.util.Arrays;

/** OTA 分块上传流程；链路与进度由调用方实现。 */
public final class OtaTransfer {
    public interface Link {
        void prepare() throws Exception;

        byte[] control(byte[] frame, long timeoutMs) throws Exception;

        void packet(byte[] frame) throws Exception;

        boolean connected();
    }

    public interface Progress {
        void report(int percent, String detail);

        void pause(long delayMs) throws Exception;
    }

    private static final int BLOCK = 2048;
    private static final int FRAME = 20;

    public static void run(Link link, Progress progress, FirmwarePackage fp)
            throws Exception {
        if (fp == null) throw new IOException("");
        FirmwarePackage.validateHeader(fp.firmware, fp.command);
        link.prepare();
        object(link, progress, 1, fp.command);
        object(link, progress, 2, fp.firmware);
        for (int wait = 0; wait < 100 && link.connected(); wait++)
            progress.pause(200);
        if (link.connected()) throw new IOException("");
        progress.report(100, "" + fp.target);
    }

    private static void object(Link link, Progress progress, int object,
                               byte[] data) throws Exception {
        progress.report(object == 1 ? 0 : 2,
                object == 1 ? "" : "");
        cmd(link, new byte[]{6, (byte) object}, 20_000);
        cmd(link, create(object, data.length),
                object == 2 ? 90_000 : 20_000);
        int offset = 0;
        int stalled = 0;
        while (offset < data.length) {
            int blockEnd = Math.min(offset + BLOCK, data.length);
            for (int i = offset; i < blockEnd; i += FRAME) {
                if (!link.connected()) throw new IOException("");
                int end = Math.min(i + FRAME, blockEnd);
                link.packet(Arrays.copyOfRange(data, i, end));
                progress.pause(3);
            }
            progress.pause(20);
            byte[] exec = cmd(link, new byte[]{3}, 30_000);
            if (exec.length < 11) throw new IOException("");
            long received = u32(exec, 3);
            long crc = u32(exec, 7);
            if (received > blockEnd || received < offset
                    || crc != Protocol.crc(Arrays.copyOf(
                    data, (int) received))) {
                throw new IOException("");
            }
            stalled = received == offset ? stalled + 1 : 0;
            if (stalled >= 3) throw new IOException("");
            offset = (int) received;
            progress.report(object == 1 ? 1 : Math.min(99,
                            (int) (offset * 97L / data.length) + 2),
                    (object == 1 ? "" : "")
                            + " " + offset + "" + data.length + "");
        }
        progress.report(object == 1 ? 2 : 99,
                object == 1 ? "" : "");
        cmd(link, new byte[]{4}, object == 2 ? 90_000 : 30_000);
    }

    private static byte[] cmd(Link link, byte[] frame, long timeoutMs)
            throws Exception {
        if (!link.connected()) throw new IOException("");
        byte[] result = link.control(frame, timeoutMs);
        if (result == null || result.length < 3 || result[0] != 0x60
                || result[1] != frame[0] || result[2] != 1) {
            throw new IOException("" + (frame[0] & 0xFF) + "");
        }
        return result;
    }

    private static byte[] create(int object, int size) {
        return new byte[]{1, (byte) object, (byte) size,
                (byte) (size >>> 8), (byte) (size >>> 16), (byte) (size >>> 24)
        };
    }

    private static long u32(byte[] data, int offset) {
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    private OtaTransfer() {
    }
}
