/*
 * Turns an ARGB pixel array into a device's packed image format and streams it through a Link,
 * reporting percentages through Progress. upload() picks one of two paths from the DeviceProfile:
 * om6626 profiles get two bits per pixel, optionally run-length encoded, sent with send() and
 * confirmed with exchange(); other profiles get two one-bit planes written with image(). Both
 * paths end with the same final send. color() is the shared classifier that every packer uses to
 * turn a pixel into one of four codes.
 */
package com.quarorex.nfctest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/** Image encoding and upload over a BLE link. */
final class BleImage {
    interface Link {
        void send(byte[] packet, boolean withResponse) throws Exception;

        void image(byte[] packet, boolean fast) throws Exception;

        default int imagePacketLimit() throws Exception {
            return 20;
        }

        Map<String, String> exchange(byte[] command, String expected) throws Exception;
    }

    interface Progress {
        void step(int percent, String message) throws Exception;
    }

    /** Uploads {@code pixels} to the device and then triggers the display. */
    static void upload(Link link, DeviceProfile profile, int[] pixels, boolean active, boolean rle,
                       Progress progress) throws Exception {
        // The pixel count must equal the profile's width times height, or an IOException is thrown
        // before anything is sent.
        if (pixels.length != profile.width * profile.height)
            throw new IOException("图片尺寸与价签型号不符");
        // Fast writes use the link's packet limit; otherwise packets stay at 20 bytes.
        int imageMtu = active ? link.imagePacketLimit() : 20;
        if (profile.om6626) {
            byte[] data = profile.supportsD11() ? packed213(pixels, profile.width, profile.height,
                    profile.fourColor) : packed(pixels, profile.fourColor);
            boolean compressed = false;
            if (rle && profile.rle) {
                byte[] encoded = encodeRle(data);
                // The encoded form is used only when it is strictly shorter.
                if (encoded.length < data.length) { compressed = true; data = encoded; }
            }
            link.send(new byte[]{0x33}, false);
            Thread.sleep(80);
            int chunk = chunkSize(imageMtu, true, compressed);
            for (int offset = 0; offset < data.length; offset += chunk) {
                progress.step(offset * 95 / data.length, "正在发送图片");
                int count = Math.min(chunk, data.length - offset);
                byte[] packet = new byte[count + 2];
                // The second header byte is 0x20 for raw or 0x30 for encoded data, plus 1 on every
                // packet after the first.
                packet[0] = 0x30; packet[1] = (byte) ((compressed ? 0x30 : 0x20) + (offset == 0 ? 0 : 1));
                System.arraycopy(data, offset, packet, 2, count);
                link.send(packet, active);
                // Small chunks pause after each packet; larger ones pause after every eighth, e.g.
                // with chunk 240 after the packets at offsets 1680, 3600 and so on.
                if (chunk <= 18) {
                    Thread.sleep(3);
                } else if (((offset / chunk) + 1) % 8 == 0) Thread.sleep(4);
            }
            // The device confirms that the image was saved.
            String save = link.exchange(new byte[]{0x32}, "slot_save=").get("slot_save");
            // Only "ok" or "ram" count as success; any other value, including a missing key, fails
            // with that value in the message.
            if (!"ok".equals(save) && !"ram".equals(save))
                throw new IOException("设备保存图片失败：" + save);
        } else {
            link.image(new byte[]{0x00, 0x00}, false);
            link.image(new byte[]{0x02, 0x00, 0x00}, false);
            Thread.sleep(150);
            byte[][] planes = planes(pixels, profile.width, profile.height, profile.fourColor);
            int chunk = chunkSize(imageMtu, false, false);
            for (int plane = 0; plane < planes.length; plane++)
                for (int offset = 0; offset < planes[plane].length; offset += chunk) {
                    // Each plane takes up to 47 percent, so plane 0 reports 0..46 and plane 1
                    // reports 47..93 before the final 100.
                    progress.step((plane * 47) + (offset * 47 / planes[plane].length),
                            "正在发送" + (plane == 0 ? "黑" : "红") + "色层");
                    int count = Math.min(chunk, planes[plane].length - offset);
                    byte[] packet = new byte[count + 4];
                    packet[0] = 0x03; packet[1] = (byte) (plane == 0 ? 0xff : 0);
                    // Big-endian 16-bit offset into the current plane.
                    packet[2] = (byte) (offset >>> 8); packet[3] = (byte) offset;
                    System.arraycopy(planes[plane], offset, packet, 4, count);
                    link.image(packet, active);
                    if (!active) Thread.sleep(4);
                    else if (chunk > 16) Thread.sleep(1);
                }
            link.image(new byte[]{0x01, 0x01}, false);
        }
        link.send(new byte[]{(byte) 0xe1, 0x03}, false);
        progress.step(100, "图片数据已发出，请查看屏幕");
    }

    static int chunkSize(int mtu, boolean om6626, boolean compressed) {
        // MTUs below 20 count as 20; the header size is subtracted and the result is capped, e.g.
        // MTU 247 gives 240 raw or 160 encoded for om6626, and MTU 20 gives 16 otherwise.
        int chunk = Math.min(Math.max(20, mtu) - (om6626 ? 2 : 4), om6626 ? compressed ? 160 : 240 : 170);
        // Encoded chunks are rounded down to even, so count and value pairs never split across
        // packets, e.g. 99 becomes 98.
        return compressed ? (chunk & ~1) : chunk;
    }

    static byte[] packed(int[] pixels, boolean fourColor) {
        byte[] out = new byte[(pixels.length + 3) / 4];
        for (int i = 0; i < pixels.length; ++i)
            out[i / 4] |= color(pixels[i], fourColor) << (6 - i % 4 * 2);
        return out;
    }

    static byte[] encodeRle(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length;) {
            int count = 1;
            while (count < 255 && offset + count < data.length && data[offset + count] == data[offset]) ++count;
            out.write(count); out.write(data[offset] & 0xff); offset += count;
        }
        return out.toByteArray();
    }

    static byte[] packed213(int[] pixels, int width, int height, boolean fourColor) {
        byte[] out = new byte[8000];
        // Fixed 250 by 128 column-major grid; cells outside the image are padded with code 1, and
        // 8000 bytes hold 32000 two-bit cells. Pixel x=1, y=0 lands at cell 128, byte 32, shift 6.
        for (int x = 0; x < 250; ++x) for (int y = 0; y < 128; ++y) {
            int color = x < width && y < height ? color(pixels[y * width + x], fourColor) : 1;
            int pixel = x * 128 + y;
            out[pixel / 4] |= color << (6 - pixel % 4 * 2);
        }
        return out;
    }

    static byte[] nfc213(int[] pixels, int width, int height) {
        byte[] out = new byte[4000];
        for (int x = 0; x < 250; ++x) for (int y = 0; y < Math.min(122, height); ++y) {
            int pixel = pixels[y * width + x];
            // Weighted luma scaled by 1000; below 128000 sets the bit, one bit per cell in the
            // same 128-per-column layout, 4000 bytes in all.
            int gray = (pixel >>> 16 & 255) * 299 + (pixel >>> 8 & 255) * 587 + (pixel & 255) * 114;
            if (gray < 128000) {
                int bit = x * 128 + y;
                out[bit / 8] |= 0x80 >> bit % 8;
            }
        }
        return out;
    }

    /** Column major: preserve source row order inside each source column. */
    static byte[][] planes(int[] pixels, int width, int height, boolean fourColor) {
        byte[][] out = {new byte[(width * height + 7) / 8], new byte[(width * height + 7) / 8]};
        // Plane 0 starts all ones and codes 0 and 2 clear their bit; plane 1 starts all zeros and
        // codes 2 and 3 set it.
        Arrays.fill(out[0], (byte) 0xff);
        int destinationColumn = 0;
        // Columns are mirrored: the rightmost source column becomes destination column 0. With
        // height 2, source pixel x=width-1, y=1 goes to bit 1, mask 0x40.
        for (int source = width - 1; source >= 0; --source, ++destinationColumn)
            for (int y = 0; y < height; ++y) {
                int destination = destinationColumn * height + y;
                int bit = 0x80 >> destination % 8;
                int color = color(pixels[y * width + source], fourColor);
                if (color == 0 || color == 2) out[0][destination / 8] &= ~bit;
                if (color == 2 || color == 3) out[1][destination / 8] |= bit;
            }
        return out;
    }

    static int color(int argb, boolean fourColor) {
        int red = argb >>> 16 & 255;
        int green = argb >>> 8 & 255;
        int blue = argb & 255;
        // Code 2 exists only when fourColor is set: red and green both high and blue well below
        // both.
        if (fourColor && red > 155 && green > 122 && Math.min(red, green) - blue > 48) return 2;
        // Code 3 needs red above 90 and at least 38 over the larger other channel; pure red gives
        // 3.
        if (red > 90 && red - Math.max(green, blue) > 37) return 3;
        // Remaining pixels split on luma: 0 for dark, 1 for light, so mid gray 0x808080, exactly
        // 128000, gives 1.
        return red * 299 + green * 587 + blue * 114 < 128000 ? 0 : 1;
    }
}
