/*
 * Drives the image tab from picking a picture to the pixels the tag decodes, and checks the
 * BleImage packing, chunking and run-length helpers directly. picture() writes a PNG whose left
 * half is red and right half black, so the received pixels can be counted per palette colour. The
 * upload test calls BleImage.upload with MainActivity's link and profile after connect. Its
 * progress callback cuts the link partway through.
 */
package com.quarorex.nfctest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Spinner;

import com.quarorex.nfctest.standin.EpaperTag;
import com.quarorex.nfctest.standin.Screen;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ImageTabTest extends AppTest {
    private static File picture() throws IOException {
        // 500×256 is twice the expected 250×128 screen in each direction. clipRect limits the
        // black fill to x from 250 up, so each colour covers a 250-pixel-wide half.
        Bitmap bitmap = Bitmap.createBitmap(500, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(250, 0, 500, 256);
        canvas.drawColor(Color.BLACK);
        File file = Files.createTempFile("picture", ".png").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }

    private static long count(int[] pixels, int colour) {
        return Arrays.stream(pixels).filter(p -> p == colour).count();
    }

    @Test
    public void pickedPictureArrivesOnTheTagInItsColours() throws Exception {
        start();
        connect();
        tap("图片", "选图");
        assertTrue(Screen.pick(activity, picture()));
        tap("发送");
        int[] plain = tag.picture;
        assertEquals(250 * 128, plain.length);
        // Of the 32000 received pixels, each half would hold 16000. The 12000 threshold leaves
        // room for pixels near the boundary that land in other colours.
        assertTrue(count(plain, EpaperTag.PALETTE[3]) > 12000 && count(plain, EpaperTag.PALETTE[0]) > 12000);
        assertTrue(screen().contains("图片数据已发出，请查看屏幕 100%"));
        // Clearing the last picture means the next comparison can only pass if the RLE send really
        // arrives and decodes to exactly the pixels of the plain send.
        tag.picture = null;
        tap("快速传输", "RLE", "发送");
        assertArrayEquals(plain, tag.picture);
        // After a rotate and an activity recreate, the redo label must still be shown and undo
        // must still be enabled.
        tap("旋转");
        activity.recreate();
        Screen.settle();
        assertTrue(screen().contains("重做"));
        assertTrue(Screen.views(activity).stream().anyMatch(v -> "撤销".contentEquals(v.getText()) && v.isEnabled()));
    }

    @Test
    public void brushChoiceKeepsTheRedoStep() throws Exception {
        start("图片", "选图");
        Screen.pick(activity, picture());
        tap("旋转", "撤销", "画布与手绘");
        // This finds the spinner whose shown item reads 浏览 and picks its second entry. Choosing it
        // must leave the redo step from the earlier undo enabled.
        Screen.views(activity).stream().filter(v -> "浏览".contentEquals(v.getText()))
                .map(v -> (Spinner) v.getParent()).findFirst().orElseThrow().setSelection(1);
        Screen.settle();
        assertTrue(Screen.views(activity).stream().anyMatch(v -> "重做".contentEquals(v.getText()) && v.isEnabled()));
    }

    @Test
    public void unreadablePictureShowsLoadError() throws Exception {
        start("图片", "选图");
        File text = Files.createTempFile("not-a-picture", ".jpg").toFile();
        Files.write(text.toPath(), "hello".getBytes());
        Screen.pick(activity, text);
        assertTrue(screen().contains("无法读取图片"));
    }

    @Test
    public void packingForTwoAndFourColoursAndChunks() {
        // Two bits per pixel, first pixel in the highest bits. Black is 00 and white is 01 in both
        // modes; yellow and red both become 11 in two-colour mode, but 10 and 11 in four-colour
        // mode.
        int[] pixels = {Color.BLACK, Color.WHITE, 0xffecbe18, Color.RED};
        assertArrayEquals(new byte[]{0b00_01_11_11}, BleImage.packed(pixels, false));
        assertArrayEquals(new byte[]{0b00_01_10_11}, BleImage.packed(pixels, true));
        // A 2×2 image fills only four bits of each plane byte. The four unused low bits are
        // expected set in the first plane and clear in the second.
        byte[][] planes = BleImage.planes(pixels, 2, 2, true);
        assertArrayEquals(new byte[]{(byte) 0b1100_1111}, planes[0]);
        assertArrayEquals(new byte[]{0b0101_0000}, planes[1]);
        byte[] cells = BleImage.packed213(new int[]{Color.BLACK, Color.BLACK}, 2, 1, false);
        assertEquals(0x15, cells[0] & 0xff);
        assertEquals(0x15, cells[32] & 0xff);
        // MTU 247 gives 240, or 160 with the second flag set, and MTU 101 with both flags gives
        // 98. With both flags false, MTU 247 gives 170 while MTU 10 still gives 16.
        assertEquals(240, BleImage.chunkSize(247, true, false));
        assertEquals(160, BleImage.chunkSize(247, true, true));
        assertEquals(98, BleImage.chunkSize(101, true, true));
        assertEquals(16, BleImage.chunkSize(10, false, false));
        assertEquals(170, BleImage.chunkSize(247, false, false));
        // Pairs are count then value, with counts of at most 255. So 300 sevens become 255 and 45,
        // followed by a run of one nine.
        assertArrayEquals(new byte[]{(byte) 255, 7, 45, 7, 1, 9}, BleImage.encodeRle(concat(300, (byte) 7, (byte) 9)));
    }

    private static byte[] concat(int run, byte value, byte last) {
        byte[] out = new byte[run + 1];
        Arrays.fill(out, value);
        out[run] = last;
        return out;
    }

    @Test
    public void uploadFailsWhenTheLinkIsLost() throws Exception {
        start();
        connect();
        int[] pixels = new int[250 * 128];
        try {
            // Once progress passes 40 percent the callback drops the link. upload must then throw
            // the not-connected error instead of finishing.
            BleImage.upload(MainActivity.link, MainActivity.profile, pixels, false, false, (percent, message) -> {
                if (percent > 40) tag.drop();
            });
            fail();
        } catch (IOException e) {
            assertEquals("蓝牙未连接", e.getMessage());
        }
        try {
            // A bz266 profile is 296×152, so an array of 250×128 pixels is refused with the size
            // mismatch error.
            BleImage.upload(MainActivity.link, DeviceProfile.identify(Map.of("model", "bz266")), pixels, false, false, (p, m) -> { });
            fail();
        } catch (IOException e) {
            assertEquals("图片尺寸与价签型号不符", e.getMessage());
        }
    }
}
