/*
 * Exercises BlueIOTModule through the same load and call helpers, while RadioShadow stands in for
 * the BLE advertiser and records what is on air. The tests pin the 27-byte manufacturer payload,
 * the advertise settings, the mapping from channel to marker and the encoding of the tag id. They
 * also cover close and print, the toast, a device without BLE and a refused second open. Every
 * test starts from the module as load returns it, with BLE on and an empty ON_AIR map.
 */
package com.velritro.uniplugin;

import static com.velritro.uniplugin.BlueIOTExample.call;
import static com.velritro.uniplugin.BlueIOTExample.load;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class BlueIOTModuleTest {
    /**
     * The 18 fixed bytes that the expected payload carries after its 9-byte head, filling bytes 9
     * to 26.
     */
    private static final byte[] TONE = {0x53, 0x33, (byte) 0xd8, (byte) 0xba, (byte) 0x98, 0x08, 0x24,
            (byte) 0xcb, 0x3b, (byte) 0xfc, 0x71, (byte) 0xa3, (byte) 0xf4, 0x55, 0x68, (byte) 0xcf, (byte) 0xa9, 0x19};

    private BlueIOTModule module;

    @Before
    public void setUp() throws Exception {
        // ON_AIR is static and outlives each test, so it is cleared here; otherwise onAir()'s
        // single-broadcast check would see earlier tests' broadcasts.
        RadioShadow.ON_AIR.clear();
        BlueIOTExample.device();
        module = (BlueIOTModule) load("BlueIOTModule");
    }

    private void open(String tagId) throws Exception {
        call(module, "init", "{}", null);
        call(module, "open", "{\"tagId\":\"" + tagId + "\",\"channel\":38}", null);
    }

    private static byte[] bytes(AdvertiseData data) {
        // Returns null if the module used any other manufacturer id, which makes the array
        // comparisons fail.
        return data.getManufacturerSpecificData().get(0x0975);
    }

    private static RadioShadow.Broadcast onAir() {
        // Fails unless exactly one broadcast is on air.
        assertEquals(1, RadioShadow.ON_AIR.size());
        return RadioShadow.ON_AIR.values().iterator().next();
    }

    @Test
    public void registrationNamesTheModule() throws Exception {
        assertEquals(BlueIOTModule.class, load("BlueIOTModule").getClass());
    }

    @Test
    public void initThenOpenPutsTheTagOnAir() throws Exception {
        open("258");
        // The head is traced from tag 258 = 0x0102. Bytes 0 and 1 are fixed, bytes 2 to 7 hold the
        // tag low byte first (0x02, 0x01, then zeros), and byte 8 is the marker for channel 38.
        byte[] head = {0x05, 0x19, 0x02, 0x01, 0, 0, 0, 0, 0x02};
        // copyOf pads with zeros to 27 bytes, and TONE then fills bytes 9 to 26.
        byte[] expected = Arrays.copyOf(head, 27);
        System.arraycopy(TONE, 0, expected, head.length, TONE.length);
        assertArrayEquals(expected, bytes(onAir().data()));
        AdvertiseSettings settings = onAir().settings();
        assertFalse(settings.isConnectable());
        // These are the Android constants ADVERTISE_MODE_LOW_LATENCY (2) and
        // ADVERTISE_TX_POWER_HIGH (3). A timeout of 0 sets no time limit.
        assertEquals(2, settings.getMode());
        assertEquals(3, settings.getTxPowerLevel());
        assertEquals(0, settings.getTimeout());
    }

    @Test
    public void closeTakesTheBroadcastOffAir() throws Exception {
        open("258");
        // This proves that something was on air before close, so the empty check afterwards shows
        // that close removed it.
        onAir();
        call(module, "close", "{}", null);
        assertTrue(RadioShadow.ON_AIR.isEmpty());
    }

    @Test
    public void printAnswersSuccess() throws Exception {
        List<Object> answers = new ArrayList<>();
        // print runs without init or open, and the list shows that its callback fires exactly
        // once, with a single code field.
        call(module, "print", "{\"id\":1}", answers::add);
        assertEquals("[{\"code\":\"success\"}]", answers.toString());
    }

    @Test
    public void showToastShowsTheMessage() {
        module.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelSetsTheMarker() {
        // The marker sits at byte 8: channel 39 gives 0x00, 38 gives 0x02, and 37 or any other
        // value, such as 0, gives 0x03.
        assertEquals(0x00, bytes(module.createAdvertiseData("1", 39))[8]);
        assertEquals(0x02, bytes(module.createAdvertiseData("1", 38))[8]);
        assertEquals(0x03, bytes(module.createAdvertiseData("1", 37))[8]);
        assertEquals(0x03, bytes(module.createAdvertiseData("1", 0))[8]);
    }

    @Test
    public void tagIdKeepsItsLow48Bits() {
        // An empty tag id yields six zero bytes rather than an error. For 0x0102030405060708, only
        // the low six bytes survive, written low first as 08 down to 03, so 02 and 01 are dropped.
        // Text that is not a number throws NumberFormatException.
        assertArrayEquals(new byte[6], Arrays.copyOfRange(bytes(module.createAdvertiseData("", 38)), 2, 8));
        byte[] wide = bytes(module.createAdvertiseData(String.valueOf(0x0102030405060708L), 38));
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3}, Arrays.copyOfRange(wide, 2, 8));
        assertThrows(NumberFormatException.class, () -> module.createAdvertiseData("tag", 38));
    }

    @Test
    public void withoutBleOpenPutsNothingOnAir() throws Exception {
        // Turns BLE back off after setUp turned it on, on the same PackageManager that the module
        // reads through its context.
        shadowOf(module.mUniSDKInstance.getContext().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        open("258");
        assertTrue(RadioShadow.ON_AIR.isEmpty());
    }

    @Test
    public void secondOpenWithoutCloseIsRefused() throws Exception {
        open("258");
        call(module, "open", "{\"tagId\":\"7\",\"channel\":38}", null);
        // Byte 3 is still 0x01 from tag 258, so the first broadcast stays on air and tag 7 never
        // replaces it. RadioShadow refuses only a callback that is already on air, so this passes
        // only if the module reuses one callback for both opens.
        assertEquals(0x01, bytes(onAir().data())[3]);
        // RadioShadow reports ADVERTISE_FAILED_ALREADY_STARTED, whose value is 3, and the module
        // must log it under the BlueIOT tag.
        assertTrue(ShadowLog.getLogsForTag("BlueIOT").stream().anyMatch(log -> log.msg.equals("onStartFailure errorCode3")));
    }
}
