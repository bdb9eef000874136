/*
 * Stand-in for the device: one e-paper tag with Bluetooth LE and NFC, played on Robolectric's
 * Bluetooth and NFC shadows, so the app can be run without a tag. It is not the tag's firmware;
 * it answers what the app writes from its own state: status lines (command 1 and 228), armed
 * commands, image packets (om6626 0x33/0x30/0x32 and the EPD planes), and NFC page reads and
 * NDEF writes. Settings (system properties): tag.model (default zk21-bwry-6626), tag.nfc=mismatch
 * for an NFC memory that differs from the Bluetooth original, tag.png for the received picture.
 */
package com.quarorex.nfctest.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quarorex.nfctest.Protocol;

import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public final class EpaperTag {
    static final UUID DATA_SERVICE = UUID.fromString("62750001-d828-918d-fb46-b6c11c675aec");
    static final UUID DATA = UUID.fromString("62750002-d828-918d-fb46-b6c11c675aec");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID EPD = UUID.fromString("4b646063-6264-f3a7-8941-e65356ea82fe");
    public static final int[] PALETTE = {0xff000000, 0xffffffff, 0xffecbe18, 0xffbe202b};

    public static EpaperTag current;
    public final String model;
    final String driver, firmware;
    final int width, height;
    final boolean om6626;
    /** Tag memory as the NFC side holds it: header, capability container, then the NDEF TLV. */
    final byte[] memory = new byte[16 + 872];
    private final byte[] original;
    private final boolean mismatch;
    public final BluetoothDevice device;
    public final Tag tag;
    /** Commands that took effect ("op:first argument") and NFC texts refused as not armed. */
    public final List<String> applied = new ArrayList<>(), refused = new ArrayList<>();
    /** The last picture received, one palette colour per pixel, row-major. */
    public int[] picture;
    public boolean dropOnStatus;
    volatile boolean present;
    int mtu = 23;
    private BluetoothGatt gatt;
    private byte[] armed;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private byte[][] planes;
    private boolean compressed, disorder;
    private int[] next;

    private EpaperTag(Context context) {
        model = System.getProperty("tag.model", "zk21-bwry-6626");
        mismatch = "mismatch".equals(System.getProperty("tag.nfc"));
        String[] spec = spec(model);
        driver = spec[0];
        firmware = spec[1];
        width = Integer.parseInt(spec[2]);
        height = Integer.parseInt(spec[3]);
        om6626 = "1".equals(spec[4]);
        byte[] uid = {0x04, 0x5a, 0x21, 0x3c, 0x7e, 0x11, (byte) 0x80};
        System.arraycopy(uid, 0, memory, 0, 7);
        memory[12] = (byte) 0xe1; memory[13] = 0x10; memory[14] = 0x6d; memory[15] = 0x00;
        ndef(new NdefMessage(NdefRecord.createTextRecord("en", "YMTX " + model)).toByteArray());
        original = memory.clone();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("C0:FF:EE:26:66:01");
        BluetoothDevice other = adapter.getRemoteDevice("A4:C1:38:00:00:02");
        shadowOf(device).setName("YMTX_" + model.toUpperCase(Locale.ROOT));
        shadowOf(other).setName("Headphones");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -48, 1));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -70, 2));
        Bundle nfcA = new Bundle(), ndef = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0});
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        tag = Tag.createMockTag(uid, new int[]{1, 6}, new Bundle[]{nfcA, ndef}, 1);
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Puts the stand-in tag and one other device in the air; the app finds them by scanning. */
    public static EpaperTag install(Application app) {
        return current = new EpaperTag(app);
    }

    // driver, firmware, width, height, om6626
    private static String[] spec(String model) {
        switch (model) {
            case "zk21-bwry-6626": return new String[]{"79", "V139", "250", "128", "1"};
            case "zk213-e3-nfc": case "zk21-bwr-6626": return new String[]{"78", "V140", "250", "122", "1"};
            case "zk42-bwr-6626": case "zk42-bwry-6626": return new String[]{"7", "V120", "400", "300", "1"};
            case "hs213li-e4": return new String[]{"", "V134", "250", "128", "0"};
            case "bz266": return new String[]{"", "V131", "296", "152", "0"};
            default: return new String[]{"", "V139", "250", "128", "0"};
        }
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        mtu = 23;
        BluetoothGattService data = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(notifying(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        shadowOf(gatt).addDiscoverableService(data);
        if (om6626) {
            BluetoothGattService dfu = new BluetoothGattService(UUID.fromString("000001bf-5f00-0000-0000-4f4d2d4f5441"), 0);
            dfu.addCharacteristic(notifying(UUID.fromString("000001bf-5f01-0000-0000-4f4d2d4f5441"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE));
            dfu.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("000001bf-5f02-0000-0000-4f4d2d4f5441"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(dfu);
        } else {
            BluetoothGattService epd = new BluetoothGattService(UUID.fromString("13187b10-eba9-a3ba-044e-83d3217d9a38"), 0);
            epd.addCharacteristic(new BluetoothGattCharacteristic(EPD, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattService telink = new BluetoothGattService(UUID.fromString("0000221f-0000-1000-8000-00805f9b34fb"), 0);
            telink.addCharacteristic(notifying(UUID.fromString("0000331f-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE));
            shadowOf(gatt).addDiscoverableService(epd);
            shadowOf(gatt).addDiscoverableService(telink);
        }
        // The link comes up after the call returns, as a radio link does, and the phone's stack
        // (Android 14 and later) then exchanges the MTU on its own.
        new Handler(Looper.getMainLooper()).post(() -> {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            mtu = 247;
            shadowOf(gatt).getGattCallback().onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS);
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic item = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        item.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return item;
    }

    /** Drops the radio link, as a tag that resets or leaves range does. */
    public void drop() {
        BluetoothGatt current = gatt;
        if (current != null) shadowOf(current).getGattCallback().onConnectionStateChange(current, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** A write from the phone; returns the notifications the tag sends back, each fitting the MTU. */
    synchronized List<byte[]> written(UUID target, byte[] value) {
        List<String> lines = new ArrayList<>();
        if (EPD.equals(target)) epd(value);
        else if (DATA.equals(target)) data(value, lines);
        List<byte[]> out = new ArrayList<>();
        for (String line : lines) {
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            for (int at = 0; at < bytes.length; at += mtu - 3)
                out.add(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + mtu - 3)));
        }
        return out;
    }

    private void data(byte[] value, List<String> lines) {
        int command = value[0] & 0xff;
        if (value.length == 1 && command == 1) {
            if (dropOnStatus) { new Thread(this::drop).start(); return; }
            lines.addAll(Arrays.asList("model=" + model, "fw=" + firmware, "driver=" + driver, "nfc_cap=1",
                    "rle=" + (om6626 ? 1 : 0), "nb0=" + hex(original, 0, 104), "nb1=" + hex(original, 104, 208)));
            if (om6626) lines.add("active=1");
        } else if (value.length == 1 && command == 228) {
            lines.add("active=1");
        } else if (value.length >= 12 && command == 82 && value[1] == 1 && value.length == 12 + value[3]) {
            armed = value.clone();
            lines.addAll(Arrays.asList("nc_state=armed", "nc_armed=1", "nc_end=1"));
        } else if (command == 82) {
            lines.addAll(Arrays.asList("nc_state=bad-command", "nc_end=1"));
        } else if (value.length == 1 && command == 0x33) {
            upload.reset();
            disorder = false;
        } else if (value.length > 2 && command == 0x30) {
            boolean first = upload.size() == 0;
            int mode = value[1] - (first ? 0 : 1);
            if (mode != 0x20 && mode != 0x30 || !first && compressed != (mode == 0x30)) disorder = true;
            compressed = mode == 0x30;
            upload.write(value, 2, value.length - 2);
        } else if (value.length == 1 && command == 0x32) {
            lines.add("slot_save=" + (saveOm6626() ? "ok" : "bad-length"));
        }
    }

    private void epd(byte[] value) {
        int command = value[0] & 0xff;
        int size = (width * height + 7) / 8;
        if (command == 0) { planes = new byte[][]{new byte[size], new byte[size]}; next = new int[2]; }
        if (command == 3 && planes != null) {
            int offset = (value[2] & 0xff) << 8 | value[3] & 0xff, index = value[1] == 0 ? 1 : 0;
            byte[] plane = planes[index];
            if (offset != next[index] || index == 1 && next[0] != size) planes = null;
            if (planes == null) return;
            next[index] = offset + value.length - 4;
            System.arraycopy(value, 4, plane, offset, Math.min(value.length - 4, plane.length - offset));
        }
        if (command == 1 && planes != null && next[0] == size && next[1] == size) {
            int[] out = new int[width * height];
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) {
                int bit = (width - 1 - x) * height + y;
                boolean white = (planes[0][bit / 8] & 0x80 >> bit % 8) != 0, colour = (planes[1][bit / 8] & 0x80 >> bit % 8) != 0;
                out[y * width + x] = PALETTE[colour ? white ? 3 : 2 : white ? 1 : 0];
            }
            show(out);
        }
    }

    private boolean saveOm6626() {
        byte[] data = upload.toByteArray();
        if (compressed) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int i = 0; i + 1 < data.length; i += 2) for (int n = 0; n < (data[i] & 0xff); n++) raw.write(data[i + 1]);
            data = raw.toByteArray();
        }
        boolean d11 = width == 250;
        if (disorder || data.length != (d11 ? 8000 : (width * height + 3) / 4)) return false;
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int cell = d11 ? x * 128 + y : y * width + x;
            out[y * width + x] = PALETTE[data[cell / 4] >> (6 - cell % 4 * 2) & 3];
        }
        show(out);
        return true;
    }

    private void show(int[] out) {
        picture = out;
        Bitmap bitmap = Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(System.getProperty("tag.png", "target/tag-image.png"));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException ignored) {
        }
    }

    /** Holds the phone to the tag: the reader callback gets the tag on the NFC thread. */
    public void tap(NfcAdapter adapter) throws InterruptedException {
        present = true;
        Thread reader = new Thread(() -> shadowOf(adapter).dispatchTagDiscovered(tag));
        reader.start();
        reader.join(20_000);
    }

    public void leave() {
        present = false;
    }

    /** NFC READ of four pages (16 bytes) from the NFC side of the memory. */
    synchronized byte[] read(int page) {
        byte[] out = Arrays.copyOfRange(memory, page * 4, page * 4 + 16);
        if (mismatch && page == 24) out[5] ^= 0x5a;
        return out;
    }

    /** An NDEF message written by the phone: an armed command takes effect, anything else is refused. */
    synchronized void write(NdefMessage message) {
        byte[] payload = message.getRecords()[0].getPayload();
        int language = payload[0] & 0x3f;
        // The low six bits of the status byte give the language length, as in an NFC Forum Text
        // record, but this stub always decodes UTF-8, ignoring bit 7, which selects UTF-16 in the
        // standard; only the first record is read.
        String text = new String(payload, 1 + language, payload.length - 1 - language, StandardCharsets.UTF_8);
        String[] parts = text.split(":", -1);
        byte[] frame = armed;
        armed = null;
        if (frame != null && parts.length == 5 && parts[0].equals("YM4") && check(parts)
                && parts[1].equals(Protocol.hex(Arrays.copyOfRange(frame, 4 + frame[3], 12 + frame[3])))
                && parts[2].equals(String.valueOf(frame[2]))
                && parts[3].equals(Protocol.hex(Arrays.copyOfRange(frame, 4, 4 + frame[3])))) {
            applied.add(frame[2] + ":" + (frame[2] == 2 ? "clock" : String.valueOf(frame[4])));
        } else {
            refused.add(text);
        }
        // The tag takes the command out of its mailbox and keeps its own NDEF content.
        System.arraycopy(original, 0, memory, 0, original.length);
    }

    private static boolean check(String[] parts) {
        CRC32 crc = new CRC32();
        crc.update(String.join(":", Arrays.copyOf(parts, 4)).getBytes(StandardCharsets.UTF_8));
        return String.format(Locale.ROOT, "%08X", crc.getValue()).equals(parts[4]);
    }

    private void ndef(byte[] message) {
        memory[16] = 0x03;
        // Only the one-byte TLV length form is written; the Type 2 format needs 0xFF plus two
        // length bytes for messages of 255 bytes or more, which this stub never produces.
        memory[17] = (byte) message.length;
        System.arraycopy(message, 0, memory, 18, message.length);
        memory[18 + message.length] = (byte) 0xfe;
    }

    static String hex(byte[] bytes, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) out.append(Character.forDigit(bytes[i] >> 4 & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
        return out.toString();
    }
}
