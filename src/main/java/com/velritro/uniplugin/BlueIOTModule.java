/*
 * Sends a Bluetooth LE advertisement from JavaScript through the uni-app module bridge. The
 * advertisement's manufacturer payload carries a numeric tag id and a channel-dependent byte
 * block. init must run first: initBLE checks the device and stores the advertiser, and open and
 * close do nothing while it is null. open builds the settings with createAdvSettings and the
 * payload with createAdvertiseData, which gets its bytes from getData. One mAdvertiseCallback
 * instance serves both start and stop, so close can stop what open started.
 */
package com.velritro.uniplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlueIOTModule extends UniModule {
    private BluetoothManager mBluetoothManager;

    /**
     * Set only by initBLE once the device checks pass; while it is null, open and close do
     * nothing.
     */
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * Passed to setAdvertiseMode.
     */
    private int frequency = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;


    /**
     * Passed to setTxPowerLevel.
     */
    private int power = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;

    /**
     * Appended after the channel flag for any channel other than 38 or 39, including a missing
     * channel, which reads as 0.
     */
    private List<Byte> aoaTone_37 = new ArrayList<>(Arrays.asList((byte) 0x53, (byte) 0x33,
            (byte) 0xd8, (byte) 0xba, (byte) 0x98,
            (byte) 0x08, (byte) 0x24, (byte) 0xcb,
            (byte) 0x3b, (byte) 0xfc, (byte) 0x71,
            (byte) 0xa3, (byte) 0xf4, (byte) 0x55,
            (byte) 0x68, (byte) 0xcf, (byte) 0xa9, (byte) 0x19));
    private List<Byte> aoaTone_38 = new ArrayList<>(Arrays.asList((byte) 0x53,
            (byte) 0x33, (byte) 0xd8,
            (byte) 0xba, (byte) 0x98,
            (byte) 0x08, (byte) 0x24,
            (byte) 0xcb, (byte) 0x3b,
            (byte) 0xfc, (byte) 0x71,
            (byte) 0xa3, (byte) 0xf4,
            (byte) 0x55, (byte) 0x68,
            (byte) 0xcf, (byte) 0xa9, (byte) 0x19));
    private List<Byte> aoaTone_39 = new ArrayList<>(Arrays.asList((byte) 0x53,
            (byte) 0x33, (byte) 0xd8,
            (byte) 0xba, (byte) 0x98,
            (byte) 0x08, (byte) 0x24,
            (byte) 0xcb, (byte) 0x3b,
            (byte) 0xfc, (byte) 0x71,
            (byte) 0xa3, (byte) 0xf4,
            (byte) 0x55, (byte) 0x68,
            (byte) 0xcf, (byte) 0xa9, (byte) 0x19));
    String TAG = "BlueIOTModule";

    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "init: 1111112222");
        // The callback argument is not invoked, so a failed BLE setup shows only in the log.
        initBLE();
    }

    BlueIOTModule blueIOTModule;


    @UniJSMethod(uiThread = true)
    public void open(JSONObject options, UniJSCallback callback) {
        // A missing tagId gives null here, which fails at isEmpty in getData; a missing channel
        // reads as 0 and takes the default channel branch.
        String tagId = options.getString("tagId");
        int channel = options.getIntValue("channel");
        if (mBluetoothLeAdvertiser != null) {
            // Non-connectable with timeout 0, which Android treats as advertising until stopped;
            // the result arrives later in mAdvertiseCallback, not in the JS callback.
            mBluetoothLeAdvertiser.startAdvertising(createAdvSettings(false, 0), createAdvertiseData(tagId, channel), mAdvertiseCallback);
        }
    }


    @UniJSMethod(uiThread = true)
    public void close(JSONObject options, UniJSCallback callback) {
        if (mBluetoothLeAdvertiser != null) {
            // Stopping matches by callback identity, so this must be the same instance that open
            // passed to startAdvertising.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }


    public AdvertiseData createAdvertiseData(String tagId, int channel) {
        byte[] serviceData = getData(tagId, channel);
        AdvertiseData.Builder mBuilder = new AdvertiseData.Builder();
        // The whole getData payload goes under manufacturer id 0x0975; if it is too large for an
        // advertisement, the failure arrives in onStartFailure rather than here.
        mBuilder.addManufacturerData(0x0975, serviceData);
        AdvertiseData mAdvertiseData = mBuilder.build();
        if (mAdvertiseData == null) {
            Log.e("BlueIOT", "mAdvertiseData == null");
        }
        return mAdvertiseData;
    }

    /**
     * Builds two fixed header bytes, six id bytes, one channel flag and an 18-byte block, 27 bytes
     * in all. Example: uid "258" is 0x102, so the id bytes are 02 01 00 00 00 00, and channel 38
     * then adds 02 and aoaTone_38.
     */
    private byte[] getData(String uid, int channel) {
        List<Byte> list = new ArrayList<>();
        list.add((byte) 0x05);
        list.add((byte) 0x19);
        // 将 String 转换为 long
        long numericValue;
        if (!uid.isEmpty()) {
            // Non-numeric text makes Long.valueOf throw NumberFormatException, and nothing here
            // catches it.
            numericValue = Long.valueOf(uid);
        } else {
            numericValue = 0;
        }
        // 创建一个 ByteBuffer 并将 long 写入其中
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 确保按低位在前的顺序
        buffer.putLong(numericValue);

        // 获取字节数组
        byte[] byteArray = buffer.array();
        // Only the low six little-endian bytes are kept, so ids of 2^48 or more lose their high
        // bytes.
        for (int i = 0; i < 6; i++) {
            list.add(byteArray[i]);
        }
        if (channel == 39) {
            list.add((byte) 0x0);
            list.addAll(aoaTone_39);
        } else if (channel == 38) {
            list.add((byte) 0x02);

            list.addAll(aoaTone_38);
        } else {
            list.add((byte) 0x03);

            list.addAll(aoaTone_37);
        }
        // 将列表中的每个 Byte 添加到 byte 数组中
        byte[] data = new byte[list.size()];
        // Each Byte is unboxed one at a time because a List<Byte> cannot become a primitive byte[]
        // directly.
        for (int i = 0; i < list.size(); i++) {
            data[i] = list.get(i);
        }
        return data;
    }

    /**
     * frequency and power keep their initial values, since nothing in this class assigns them
     * again.
     */
    public AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        AdvertiseSettings.Builder mSettingsbuilder = new AdvertiseSettings.Builder();
        mSettingsbuilder.setAdvertiseMode(frequency);
        mSettingsbuilder.setConnectable(connectable);
        mSettingsbuilder.setTimeout(timeoutMillis);
        mSettingsbuilder.setTxPowerLevel(power);
        AdvertiseSettings mAdvertiseSettings = mSettingsbuilder.build();
        if (mAdvertiseSettings == null) {
            Log.e("BlueIOT", "mAdvertiseSettings == null");
        }
        return mAdvertiseSettings;
    }


    /**
     * Only logs the outcome and updates no state, so JavaScript gets no report of whether
     * advertising started.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);

            if (settingsInEffect != null) {
                Log.d("BlueIOT", "onStartSuccess TxPowerLv=" + settingsInEffect.getTxPowerLevel()
                        + " mode=" + settingsInEffect.getMode()
                        + " timeout=" + settingsInEffect.getTimeout());
            } else {
                Log.e("BlueIOT", "onStartSuccess, settingInEffect is null");
            }
            Log.e("BlueIOT", "onStartSuccess settingsInEffect" + settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.e("BlueIOT", "onStartFailure errorCode" + errorCode);

            // Listed error codes get a second log line after the generic one; other codes get only
            // the generic line.
            if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE) {
                Log.e("BlueIOT", "广播数据过长，启动失败");
            } else if (errorCode == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                Log.e("BlueIOT", "");
            } else if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                Log.e("BlueIOT", "广播已经启动");
            } else if (errorCode == ADVERTISE_FAILED_INTERNAL_ERROR) {
                Log.e("BlueIOT", "");
            } else if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                Log.e("BlueIOT", "");
            }
            
        }
    };


    /**
     * Runs off the UI thread, logs the options, and replies with code "success" whenever a
     * callback is given.
     */
    @UniJSMethod(uiThread = false)
    public void print(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "print--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }


    public void showToast(String msg) {
        Toast.makeText(mUniSDKInstance.getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Checks BLE support, then the adapter, then the advertiser; an early return leaves
     * mBluetoothLeAdvertiser unchanged, which is null on a first call.
     */
    private void initBLE() {


        boolean bluetoothSupport = mUniSDKInstance.getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
        if (!bluetoothSupport) {
            Log.e(TAG, "不支持BLE");
            return;
        }


        mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "蓝牙不支持");
            return;
        }

        // Android returns null here when Bluetooth is off or the chip cannot advertise, so this
        // value decides whether open can work.
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

        if (mBluetoothLeAdvertiser == null) {
            Log.e(TAG, "the device not support peripheral");
        }

    }


}
