/*
 * Stand-in for the device's side of a GATT link: a shadow of BluetoothGatt that hands the app's
 * writes to the EpaperTag stand-in and calls the app's BluetoothGattCallback as a real link does
 * (descriptor and characteristic writes, MTU, notifications). Robolectric's own shadow passes
 * writes to a GATT server, which a tag is not.
 */
package com.quarorex.nfctest.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

@Implements(BluetoothGatt.class)
public class TagGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic item, boolean enable) {
        return EpaperTag.current != null;
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic item, byte[] value, int type) {
        EpaperTag tag = EpaperTag.current;
        if (tag == null || isClosed()) return BluetoothGatt.GATT_FAILURE;
        List<byte[]> replies = tag.written(item.getUuid(), value);
        getGattCallback().onCharacteristicWrite(gatt, item, BluetoothGatt.GATT_SUCCESS);
        BluetoothGattCharacteristic data = gatt.getService(EpaperTag.DATA_SERVICE).getCharacteristic(EpaperTag.DATA);
        for (byte[] reply : replies) getGattCallback().onCharacteristicChanged(gatt, data, reply);
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        EpaperTag tag = EpaperTag.current;
        tag.mtu = Math.min(mtu, 247);
        getGattCallback().onMtuChanged(gatt, tag.mtu, BluetoothGatt.GATT_SUCCESS);
        return true;
    }
}
