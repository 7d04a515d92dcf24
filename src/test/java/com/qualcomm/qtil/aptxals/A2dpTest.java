package com.qualcomm.qtil.aptxals;

import static android.bluetooth.BluetoothCodecConfig.BITS_PER_SAMPLE_24;
import static android.bluetooth.BluetoothCodecConfig.SAMPLE_RATE_48000;
import static android.bluetooth.BluetoothCodecConfig.SAMPLE_RATE_96000;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class A2dpTest {
    static final String DUMPSYS = "dumpsys activity service com.qualcomm.qtil.aptxals/.aptxalsService";
    static final int ADAPTIVE = 8;
    static final long STEREO = 0x2000000;

    static BluetoothCodecStatus adaptive(long cs3) {
        BluetoothCodecConfig current = Phone.codec(ADAPTIVE, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, cs3, STEREO);
        return Phone.codecStatus(current,
                Phone.codec(ADAPTIVE, SAMPLE_RATE_48000 | SAMPLE_RATE_96000, BITS_PER_SAMPLE_24, 0, 0),
                Phone.codec(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0),
                Phone.codec(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0));
    }

    static Notification codecNotification(aptxalsApplication app) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (n.extras.getString(Notification.EXTRA_TITLE, "").startsWith("Bluetooth audio")) return n;
        }
        return null;
    }

    @Test
    public void aHeadsetConnectingIsTrackedAndNotifiedUntilItDisconnects() {
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = Phone.device("00:11:22:33:44:55");
        Phone.connectA2dp(headset, adaptive(0));

        String dump = Phone.run(DUMPSYS);
        assertTrue(dump, dump.contains("Codec: aptX Adaptive"));
        assertTrue(dump, dump.contains("Sample rate: 48000"));
        assertTrue(dump, dump.contains("BitsPerSample: 24"));
        assertTrue(dump, dump.contains("Channel mode: stereo"));
        assertTrue(dump, dump.contains("Screen on=yes"));
        assertEquals("Bluetooth audio: aptX Adaptive",
                codecNotification(app).extras.getString(Notification.EXTRA_TITLE));

        shadowOf(Phone.a2dp).removeDevice(headset);
        Phone.broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertEquals("not available", app.GetCodecType());
        assertEquals(null, codecNotification(app));
        assertTrue(!Phone.run(DUMPSYS).contains("Screen on="));
    }
}
