/*
 * Covers the NFC tab and the helpers behind it: comparing the tag's NFC memory with the copy
 * reported over Bluetooth, writing armed commands, argument checks in GenericCommand and
 * CommonCommand, ReaderModeFlow scheduling, ReadRetry counting and TagBinding's memory checks. The
 * screen tests connect over Bluetooth first, then call hold(), which presents the tag to the
 * default NFC adapter, lets the UI settle and takes the tag away. The unit parts replace the
 * hardware with lambdas and a recording Port.
 */
package com.quarorex.nfctest;

import android.nfc.NfcAdapter;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NfcTabTest extends AppTest {
    private void hold() throws Exception {
        tag.tap(NfcAdapter.getDefaultAdapter(activity));
        com.quarorex.nfctest.standin.Screen.settle();
        tag.leave();
    }

    @Test
    public void tagIsVerifiedAgainstItsBluetoothOriginal() throws Exception {
        start();
        connect();
        tap("NFC");
        hold();
        assertTrue(screen(), screen().contains("标签与蓝牙价签一致"));
        // type=3 len=26 describes the NDEF TLV in the tag memory, in the format TagBinding.shape
        // returns.
        assertTrue(screen().contains("NFC shape type=3 len=26 NDEF"));
    }

    @Test
    public void mismatchedMemoryIsRefusedAndCounted() throws Exception {
        // With tag.nfc=mismatch, one byte read over NFC differs from the Bluetooth original. The
        // write must be refused, and the refusal is counted as the first.
        System.setProperty("tag.nfc", "mismatch");
        start();
        connect();
        tap("NFC");
        hold();
        assertTrue(screen().contains("手机与蓝牙价签原始内存不一致，未写入；请移开后重新开始并贴回正确设备（第 1 次"));
    }

    @Test
    public void armedCommandTakesEffectAndUnarmedDoesNot() throws Exception {
        start();
        connect();
        // The first button arms its command before the NFC write, which is then applied as op 1
        // with first argument 2. The second command leaves applied unchanged and adds one refused
        // entry.
        tap("NFC", "指令1·2");
        assertTrue(screen().contains("价签已确认授权，请将手机贴近价签写入"));
        hold();
        assertTrue(screen().contains("指令已写入价签"));
        assertEquals(List.of("1:2"), tag.applied);
        tap("指令7·1");
        hold();
        assertEquals(List.of("1:2"), tag.applied);
        assertEquals(1, tag.refused.size());
    }

    @Test
    public void imageTransferStopsAtTheCodesOwnCheck() throws Exception {
        start();
        connect();
        // Sending the image over NFC must stop at the app's own check of the Bluetooth packet
        // length.
        tap("图片", "NFC", "NFC 传图");
        assertTrue(screen().contains("蓝牙包长度不符"));
    }

    @Test
    public void commandArgumentsAreChecked() throws Exception {
        // now is a fixed instant in milliseconds. At GMT+08:00, byte 4 of the clock arguments
        // comes out as 8.
        long now = 1_766_000_000_000L;
        byte[] clock = GenericCommand.args(2, 0, now, TimeZone.getTimeZone("GMT+08:00"));
        assertEquals(8, clock[4]);
        new CommonCommand(2, clock, new java.security.SecureRandom());
        try {
            // Asia/Kolkata is UTC+05:30, not a whole hour, so args refuses it.
            GenericCommand.args(2, 0, now, TimeZone.getTimeZone("Asia/Kolkata"));
            fail();
        } catch (IOException e) {
            assertEquals("当前固件仅支持整小时时区", e.getMessage());
        }
        // Each pair is an op and a single argument byte that CommonCommand rejects: op 1 with 0 or
        // 4, op 3 with 3, and op 4 with 1.
        for (int[] bad : new int[][]{{1, 0}, {1, 4}, {3, 3}, {4, 1}}) {
            try {
                new CommonCommand(bad[0], new byte[]{(byte) bad[1]}, new java.security.SecureRandom());
                fail(Arrays.toString(bad));
            } catch (IllegalArgumentException e) {
                assertEquals("指令参数无效", e.getMessage());
            }
        }
        // payload starts with the op number and a colon; op 7 with argument 2 is refused.
        assertTrue(GenericCommand.payload(8, new byte[]{1}).startsWith("8:"));
        try {
            GenericCommand.payload(7, new byte[]{2});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readerStartsOnlyForTheNewestForegroundRequest() {
        List<String> calls = new ArrayList<>();
        List<Runnable> later = new ArrayList<>();
        boolean[] foreground = {true};
        ReaderModeFlow flow = new ReaderModeFlow(new ReaderModeFlow.Port() {
            public void stop() { calls.add("stop"); }
            public void clearLegacy() { calls.add("legacy"); }
            public void start(boolean readerA) { calls.add("start " + readerA); }
            // Every deferred start is scheduled 250 ms ahead.
            public void later(Runnable action, long delay) { assertEquals(250, delay); later.add(action); }
            public boolean foreground() { return foreground[0]; }
            public void log(String message) { }
        });
        // Two requests come before any deferred action runs. Only the newest one starts, with its
        // own flag. The flow clears legacy only once, after its first stop; later requests only
        // stop.
        flow.request(true);
        flow.request(false);
        later.forEach(Runnable::run);
        assertEquals(List.of("stop", "legacy", "stop", "start false"), calls);
        calls.clear(); later.clear();
        flow.request(true);
        // off() after a request stops again and cancels the pending start.
        flow.off();
        later.forEach(Runnable::run);
        assertEquals(List.of("stop", "stop"), calls);
        calls.clear(); later.clear();
        flow.request(true);
        // A request whose delay ends while the app is in the background stops the reader and never
        // starts it.
        foreground[0] = false;
        later.forEach(Runnable::run);
        assertEquals(List.of("stop"), calls);
    }

    @Test
    public void readRetryAllowsThreeFailuresOfOneTag() {
        ReadRetry retry = new ReadRetry();
        // lost returns true for the first three losses of one tag and false on the fourth. For a
        // different tag after one loss it returns false, and matches then reports false for that
        // tag.
        assertTrue(retry.lost("a") && retry.lost("a") && retry.lost("a"));
        assertFalse(retry.lost("a"));
        ReadRetry other = new ReadRetry();
        other.lost("a");
        assertFalse(other.lost("b"));
        assertFalse(other.matches("b"));
    }

    @Test
    public void bindingRefusesShortMemoryWrongContainerAndMismatch() throws Exception {
        byte[] memory = new byte[208];
        // Bytes 12 to 15 are the Type 2 capability container. Its byte 14 counts the data area in
        // 8-byte units, so 0x6d gives 872 bytes and the 0x3e used below only 496. Byte 16 starts
        // an NDEF TLV (type 3) of length 2.
        memory[12] = (byte) 0xe1; memory[13] = 0x10; memory[14] = 0x6d; memory[16] = 0x03; memory[17] = 2;
        TagBinding.validate(memory);
        // The reader returns 16 bytes starting at page × 4, as one NFC READ of four pages does.
        TagBinding.verify(memory, page -> Arrays.copyOfRange(memory, page * 4, page * 4 + 16));
        String[][] cases = {{"short", "标签内存或CC格式不符"}, {"cc", "标签内存或CC格式不符"}, {"size", "标签容量不足，暂不支持整屏传输"}};
        for (String[] c : cases) {
            byte[] bad = c[0].equals("short") ? new byte[100] : memory.clone();
            if (c[0].equals("cc")) bad[12] = 0;
            if (c[0].equals("size")) bad[14] = 0x3e;
            try { TagBinding.validate(bad); fail(c[0]); } catch (IOException e) { assertEquals(c[1], e.getMessage()); }
        }
        try {
            // Page 40 covers bytes 160 to 175. Returning zeros matches while those bytes are zero;
            // setting byte 161 to 1 makes the second verify throw.
            TagBinding.verify(memory, page -> page == 40 ? new byte[16] : Arrays.copyOfRange(memory, page * 4, page * 4 + 16));
            memory[161] = 1;
            TagBinding.verify(memory, page -> page == 40 ? new byte[16] : Arrays.copyOfRange(memory, page * 4, page * 4 + 16));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("手机与蓝牙价签原始内存不一致"));
        }
        // A 4-byte reply instead of 16 is refused with the length error.
        try { TagBinding.verify(memory, page -> new byte[4]); fail(); } catch (IOException e) {
            assertEquals("手机读取标签原始内存长度不符，未写入", e.getMessage());
        }
        assertEquals(" type=3 len=2 NDEF", TagBinding.shape(memory));
        // 0xff marks the three-byte TLV length form, here 0x0120 = 288. That is longer than the
        // 208 bytes held, so shape reports only a prefix.
        memory[17] = (byte) 0xff; memory[18] = 1; memory[19] = 0x20;
        assertEquals(" type=3 len=288 NDEF-prefix", TagBinding.shape(memory));
    }
}
