/*
 * Replaces BluetoothLeAdvertiser's start and stop for tests that name it in @Config. Each started
 * broadcast's settings and data are kept in ON_AIR under its callback until stopAdvertising
 * removes them. Tests read the map directly and must clear it themselves, since it is static.
 */
package com.velritro.uniplugin;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's radio under Robolectric: keeps what is on air per callback and prints each
 * broadcast's manufacturer id and data in hex when it starts and when it stops.
 */
@Implements(BluetoothLeAdvertiser.class)
public class RadioShadow {
    record Broadcast(AdvertiseSettings settings, AdvertiseData data) {
    }

    static final Map<AdvertiseCallback, Broadcast> ON_AIR = new HashMap<>();

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        // A second start with a callback already on air fails through that callback and leaves the
        // first broadcast in place.
        if (ON_AIR.containsKey(callback)) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED);
            return;
        }
        ON_AIR.put(callback, new Broadcast(settings, data));
        System.out.println("on air: " + hex(data));
        // Success is reported synchronously on the caller's thread, before startAdvertising
        // returns.
        callback.onStartSuccess(settings);
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        // Stopping a callback that is not on air does nothing and prints nothing.
        Broadcast broadcast = ON_AIR.remove(callback);
        if (broadcast != null) {
            System.out.println("off air: " + hex(broadcast.data()));
        }
    }

    private static String hex(AdvertiseData data) {
        SparseArray<byte[]> manufacturer = data.getManufacturerSpecificData();
        // Only the first manufacturer entry is printed, as a four-digit hex id followed by its
        // bytes, for example "0975 05 19 ..."; data with no manufacturer entry makes keyAt(0)
        // throw.
        StringBuilder text = new StringBuilder(String.format("%04x", manufacturer.keyAt(0)));
        for (byte b : manufacturer.valueAt(0)) {
            text.append(String.format(" %02x", b));
        }
        return text.toString();
    }
}
