package com.quarorex.nfctest;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class BleLink implements Protocol.Link, OtaTransfer.Link, BleImage.Link,
        TelinkOta.Link {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU = UUID.fromString("000001bf-5f00-0000-0000-4f4d2d4f5441");
    private static final UUID CONTROL = UUID.fromString("000001bf-5f01-0000-0000-4f4d2d4f5441");
    private static final UUID PACKET = UUID.fromString("000001bf-5f02-0000-0000-4f4d2d4f5441");

    public interface Listener {
        void log(String text);
        void lost(String reason);
        void ready();
    }

    private final Listener listener;
    private final BlockingQueue<String> rx = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> telinkRx = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> dfuRx = new LinkedBlockingQueue<>();
    private final Object notifyLock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic data;
    private volatile BluetoothGattCharacteristic control;
    private volatile BluetoothGattCharacteristic pack;
    private volatile BluetoothGattCharacteristic expectedWrite;
    private volatile BluetoothGattDescriptor expectedDescriptor;
    private volatile CountDownLatch written;
    private volatile CountDownLatch descriptor;
    private volatile CountDownLatch mtuReply;
    private volatile int writeStatus;
    private volatile int descriptorStatus;
    private volatile int mtu = 23;
    private boolean mtuRequested;
    private volatile boolean dfuSubscribed;
    public volatile boolean connected;

    public BleLink(Listener listener) {
        this.listener = listener;
    }

    public void connect(Context context, BluetoothDevice device) {
        close();
        listener.log("BLE connect " + device.getAddress());
        synchronized (notifyLock) {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    public void close() {
        connected = false;
        dfuSubscribed = false;
        mtu = 23;
        mtuRequested = false;
        CountDownLatch mtuLatch = mtuReply;
        if (mtuLatch != null) mtuLatch.countDown();
        BluetoothGatt old = gatt;
        gatt = null;
        expectedWrite = null;
        pack = null;
        control = null;
        data = null;
        expectedDescriptor = null;
        if (old != null) {
            try {
                old.disconnect();
                old.close();
            } catch (Exception ignored) {
            }
        }
        // Wake up any waiting readers so they notice the disconnect
        rx.offer("!DISCONNECTED");
        dfuRx.offer(new byte[0]);
        CountDownLatch writeLatch = written;
        if (writeLatch != null) writeLatch.countDown();
        CountDownLatch descriptorLatch = descriptor;
        if (descriptorLatch != null) descriptorLatch.countDown();
    }

    private void fail(String reason) {
        close();
        listener.lost(reason);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt current, int status, int state) {
            synchronized (notifyLock) {
                if (current != gatt) return;
            }
            listener.log("BLE state status=" + status + " state=" + state);
            if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                try {
                    current.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } catch (Exception ignored) { }
                discover(current);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                fail("蓝牙断开，状态码 " + status + "。请关闭其他上位机后重试");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt current, int status) {
            if (current != gatt) return;
            listener.log("BLE services status=" + status);
            BluetoothGattService service = current.getService(UUID.fromString("62750001-d828-918d-fb46-b6c11c675aec"));
            data = service == null ? null : service.getCharacteristic(UUID.fromString("62750002-d828-918d-fb46-b6c11c675aec"));
            BluetoothGattService dfu = current.getService(DFU);
            control = dfu == null ? null : dfu.getCharacteristic(CONTROL);
            pack = dfu == null ? null : dfu.getCharacteristic(PACKET);
            if (status != BluetoothGatt.GATT_SUCCESS || data == null) {
                fail("设备没有兼容的价签控制服务（" + status + "）");
                return;
            }
            try {
                subscribe(current, data);
            } catch (Exception e) {
                fail("无法订阅设备状态：" + e.getMessage());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt current, BluetoothGattDescriptor item, int status) {
            if (current != gatt || item != expectedDescriptor) return;
            listener.log("BLE subscribed " + item.getCharacteristic().getUuid() + " status=" + status);
            descriptorStatus = status;
            if (item.getCharacteristic() != data) {
                if (status == BluetoothGatt.GATT_SUCCESS && item.getCharacteristic() == control) dfuSubscribed = true;
                CountDownLatch latch = descriptor;
                if (latch != null) latch.countDown();
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("订阅设备状态失败（" + status + "）");
                return;
            }
            connected = true;
            main.postDelayed(() -> {
                if (current == gatt && connected) listener.ready();
            }, 600);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt current, BluetoothGattCharacteristic item, int status) {
            if (current != gatt || item != expectedWrite) return;
            writeStatus = status;
            CountDownLatch latch = written;
            if (latch != null) latch.countDown();
        }

        @Override
        public void onMtuChanged(BluetoothGatt current, int newMtu, int status) {
            if (current != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newMtu >= 23) mtu = newMtu;
            listener.log("BLE MTU " + mtu + " status=" + status);
            CountDownLatch latch = mtuReply;
            if (latch != null) latch.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic item) {
            if (current == gatt) received(item, item.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt current, BluetoothGattCharacteristic item, byte[] value) {
            if (current == gatt) received(item, value);
        }
    };

    private void discover(BluetoothGatt current) {
        main.postDelayed(() -> {
            if (current != gatt) return;
            listener.log("BLE discover services");
            if (!current.discoverServices()) {
                fail("无法启动服务发现，请关闭其他上位机后重新连接");
            }
        }, 300);
    }

    private void subscribe(BluetoothGatt current, BluetoothGattCharacteristic item) throws Exception {
        BluetoothGattDescriptor desc = item.getDescriptor(CCCD);
        if (desc == null || !current.setCharacteristicNotification(item, true)) {
            throw new IOException("通知特征缺少 CCCD");
        }
        expectedDescriptor = desc;
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = current.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            started = current.writeDescriptor(desc);
        }
        if (!started) throw new IOException("无法启动通知订阅");
    }

    private void received(BluetoothGattCharacteristic item, byte[] value) {
        if (value == null) return;
        if (item == control) {
            listener.log("DFU RX " + Protocol.hex(value));
            dfuRx.offer(value.clone());
            return;
        }
        if (item != data) {
            if (item == telink()) telinkRx.offer(value.clone());
            return;
        }
        String line = new String(value, StandardCharsets.UTF_8).replace("\u0000", "");
        listener.log("RX " + line);
        rx.offer(line);
    }

    private void write(BluetoothGattCharacteristic target, byte[] payload, int type) throws Exception {
        write(target, payload, type, 20);
    }

    private void write(BluetoothGattCharacteristic target, byte[] payload, int type, int payloadLimit) throws Exception {
        BluetoothGatt current = gatt;
        if (!connected || current == null || target == null) throw new IOException("蓝牙未连接");
        if (payload.length < 1 || payload.length > payloadLimit) throw new IOException("蓝牙包长度不符");
        CountDownLatch latch = new CountDownLatch(1);
        expectedWrite = target;
        written = latch;
        writeStatus = -1;
        try {
            boolean started;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = current.writeCharacteristic(target, payload, type) == BluetoothGatt.GATT_SUCCESS;
            } else {
                target.setWriteType(type);
                target.setValue(payload);
                started = current.writeCharacteristic(target);
            }
            if (!started || !latch.await(8, TimeUnit.SECONDS) || writeStatus != BluetoothGatt.GATT_SUCCESS) {
                int code = writeStatus;
                close();
                throw new IOException("蓝牙写入失败（" + code + "），请重新连接");
            }
        } finally {
            written = null;
            expectedWrite = null;
        }
    }

    @Override
    public synchronized Map<String, String> exchange(byte[] frame, String endKey) throws Exception {
        rx.clear();
        listener.log("TX " + Protocol.hex(frame));
        write(data, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Map<String, String> values = new HashMap<>();
        long end = SystemClock.elapsedRealtime() + 20_000;
        while (SystemClock.elapsedRealtime() < end) {
            String line = rx.poll(500, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line.equals("!DISCONNECTED")) throw new IOException("蓝牙已断开");
            int index = line.indexOf('=');
            if (index > 0) values.put(line.substring(0, index), line.substring(index + 1));
            if ("nfc_end=1".equals(endKey) && (line.equals("refresh=busy") || line.startsWith("nfc_set=") && !line.equals("nfc_set=ok"))
                    || line.equals(endKey) || endKey.endsWith("=") && line.startsWith(endKey)) return values;
        }
        close();
        throw new IOException("设备响应超时，请重新连接");
    }

    public boolean hasDfu() {
        return control != null && pack != null;
    }

    private BluetoothGattCharacteristic characteristic(String serviceId, String characteristicId) {
        BluetoothGatt current = gatt;
        BluetoothGattService service = current == null ? null : current.getService(UUID.fromString(serviceId));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicId));
    }

    private BluetoothGattCharacteristic epd() {
        return characteristic("13187b10-eba9-a3ba-044e-83d3217d9a38", "4b646063-6264-f3a7-8941-e65356ea82fe");
    }

    private BluetoothGattCharacteristic telink() {
        return characteristic("0000221f-0000-1000-8000-00805f9b34fb", "0000331f-0000-1000-8000-00805f9b34fb");
    }

    public boolean hasEpd() {
        return epd() != null;
    }

    public boolean hasTelink() {
        return telink() != null;
    }

    @Override
    public synchronized int imagePacketLimit() throws Exception {
        BluetoothGatt current = gatt;
        if (current == null || !connected) throw new IOException("蓝牙未连接");
        if (!mtuRequested && mtu == 23) {
            mtuRequested = true;
            CountDownLatch negotiated = new CountDownLatch(1);
            mtuReply = negotiated;
            try {
                if (current.requestMtu(247) && !negotiated.await(2500, TimeUnit.MILLISECONDS)) {
                    throw new IOException("高速图传未完成分包协商，请改用稳定模式");
                }
            } finally {
                mtuReply = null;
            }
        }
        if (current != gatt || !connected) throw new IOException("蓝牙已断开");
        return Math.max(20, mtu - 3);
    }

    @Override
    public synchronized void send(byte[] frame, boolean fast) throws Exception {
        write(data, frame, writeType(data, fast), frame.length > 20 ? mtu - 3 : 20);
    }

    @Override
    public synchronized void image(byte[] packet, boolean fast) throws Exception {
        BluetoothGattCharacteristic target = epd();
        write(target, packet, writeType(target, fast), packet.length > 20 ? mtu - 3 : 20);
    }

    private int writeType(BluetoothGattCharacteristic target, boolean fast) {
        if (target != null && (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                && (fast || (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0)) {
            return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        }
        return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    }

    public synchronized Map<String, String> status() throws Exception {
        rx.clear();
        return DeviceStatus.load(this::readStatus);
    }

    private void readStatus(int command, long waitMs, Map<String, String> output) throws Exception {
        send(new byte[]{(byte) command}, false);
        long end = SystemClock.elapsedRealtime() + waitMs;
        long finishAt = end;
        while (SystemClock.elapsedRealtime() < Math.min(end, finishAt)) {
            String line = rx.poll(120, TimeUnit.MILLISECONDS);
            if (!connected || "!DISCONNECTED".equals(line)) throw new IOException("蓝牙已断开");
            if (line == null) continue;
            DeviceStatus.merge(output, line);
            if (DeviceStatus.hasIdentity(output) && (command == 1
                    || DeviceStatus.hasActivation(output))) {
                finishAt = SystemClock.elapsedRealtime() + 700;
            }
        }
    }

    @Override
    public synchronized void prepareTelink() throws Exception {
        BluetoothGattCharacteristic target = telink();
        if (!connected || target == null) throw new IOException("当前设备未提供 Telink OTA 服务");
        CountDownLatch latch = new CountDownLatch(1);
        descriptor = latch;
        descriptorStatus = -1;
        try {
            subscribe(gatt, target);
            if (!latch.await(8, TimeUnit.SECONDS) || descriptorStatus != BluetoothGatt.GATT_SUCCESS || !connected) {
                throw new IOException("无法订阅 Telink OTA 回复");
            }
        } finally {
            descriptor = null;
        }
    }

    @Override
    public synchronized void telinkWrite(byte[] frame) throws Exception {
        write(telink(), frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    @Override
    public synchronized void telinkRequest(byte[] frame, Predicate<byte[]> match, long timeoutMs) throws Exception {
        telinkRx.clear();
        telinkWrite(frame);
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        while (SystemClock.elapsedRealtime() < end) {
            byte[] value = telinkRx.poll(180, TimeUnit.MILLISECONDS);
            if (!connected) throw new IOException("OTA 通信断开");
            if (value == null) continue;
            if (value.length == 2 && (value[0] & 0xFF) == 0xFF && value[1] == 1) {
                throw new IOException("价签屏幕繁忙");
            }
            if (match.test(value)) return;
        }
        throw new IOException("Telink OTA 未收到匹配回复");
    }

    @Override
    public boolean connected() {
        return connected;
    }

    @Override
    public synchronized void prepare() throws Exception {
        if (!connected || !hasDfu()) throw new IOException("当前固件未提供兼容 OTA 服务");
        if (dfuSubscribed) return;
        int controlMode = control.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        if (controlMode != (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                || (pack.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
            throw new IOException("OTA 特征属性不兼容");
        }
        CountDownLatch latch = new CountDownLatch(1);
        descriptor = latch;
        descriptorStatus = -1;
        try {
            subscribe(gatt, control);
            if (!latch.await(10, TimeUnit.SECONDS) || descriptorStatus != BluetoothGatt.GATT_SUCCESS || !dfuSubscribed) {
                throw new IOException("OTA 通知订阅失败，请重新连接");
            }
        } finally {
            descriptor = null;
        }
    }

    @Override
    public synchronized byte[] control(byte[] frame, long timeoutMs) throws Exception {
        dfuRx.clear();
        listener.log("DFU TX " + Protocol.hex(frame));
        write(control, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        while (SystemClock.elapsedRealtime() < end) {
            byte[] value = dfuRx.poll(500, TimeUnit.MILLISECONDS);
            if (!connected) throw new IOException("等待 OTA 回复时蓝牙已断开");
            if (value != null && value.length >= 3 && value[0] == 0x60 && value[1] == frame[0]) return value;
        }
        close();
        throw new IOException("OTA 指令 " + (frame[0] & 0xFF) + " 响应超时");
    }

    @Override
    public synchronized void packet(byte[] bytes) throws Exception {
        write(pack, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }
}
