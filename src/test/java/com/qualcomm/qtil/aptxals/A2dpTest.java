/*
 * Tests the app's A2DP tracking on Robolectric through the Phone helper, which boots the app,
 * connects devices, sends broadcasts and runs shell commands. adaptive and aptx build the codec
 * status a headset reports, last returns the newest codec preference the app sent to a device, and
 * codecNotification finds the posted codec notice. Each test drives Phone and then checks the
 * dumpsys text, GetCodecType, the notification, or the codec type and codec-specific bits of that
 * last preference. Other test classes reuse these helpers and constants.
 */
package com.qualcomm.qtil.aptxals;

import static android.bluetooth.BluetoothCodecConfig.BITS_PER_SAMPLE_24;
import static android.bluetooth.BluetoothCodecConfig.SAMPLE_RATE_48000;
import static android.bluetooth.BluetoothCodecConfig.SAMPLE_RATE_96000;
import static com.qualcomm.qtil.aptxals.TestActivityTest.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class A2dpTest {
    /**
     * Other tests add a section word after this command, such as " min", " track" or " codec", to
     * get part of the dump.
     */
    static final String DUMPSYS = "dumpsys activity service com.qualcomm.qtil.aptxals/.aptxalsService";
    /**
     * Codec type that the dump reports as aptX Adaptive; DumpsysTest checks the same value under
     * SOURCE_CODEC_TYPE_APTX_ADAPTIVE.
     */
    static final int ADAPTIVE = 8;
    /**
     * Passed as the last argument of Phone.codec for the current config; the first test's "Channel
     * mode: stereo" check depends on it.
     */
    static final long STEREO = 0x2000000;

    /**
     * The current config is aptX Adaptive at 48 kHz and 24 bits with the given codec-specific-3
     * value; the selectable list offers Adaptive at 48 or 96 kHz, aptX HD and aptX, so the app has
     * other codecs and rates to switch to.
     */
    public static BluetoothCodecStatus adaptive(long cs3) {
        BluetoothCodecConfig current = Phone.codec(ADAPTIVE, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, cs3, STEREO);
        return Phone.codecStatus(current,
                Phone.codec(ADAPTIVE, SAMPLE_RATE_48000 | SAMPLE_RATE_96000, BITS_PER_SAMPLE_24, 0, 0),
                Phone.codec(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0),
                Phone.codec(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0));
    }

    /**
     * Returns the first notification whose title starts with "Bluetooth audio", or null when there
     * is none, so a test can check that the notice was removed. The empty default keeps an
     * untitled notification from failing the startsWith call.
     */
    static Notification codecNotification(aptxalsApplication app) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (n.extras.getString(Notification.EXTRA_TITLE, "").startsWith("Bluetooth audio")) return n;
        }
        return null;
    }

    @Test
    public void aHeadsetConnectingIsTrackedAndNotifiedUntilItDisconnects() {
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();

        String dump = Phone.run(DUMPSYS);
        assertTrue(dump, dump.contains("Codec: aptX Adaptive"));
        assertTrue(dump, dump.contains("Sample rate: 48000"));
        assertTrue(dump, dump.contains("BitsPerSample: 24"));
        assertTrue(dump, dump.contains("Channel mode: stereo"));
        // "Screen on=" shows up in the dump while monitoring runs; the disconnect below checks
        // that it has gone.
        assertTrue(dump, dump.contains("Screen on=yes"));
        assertEquals("Bluetooth audio: aptX Adaptive",
                codecNotification(app).extras.getString(Notification.EXTRA_TITLE));

        // The device leaves the profile before the ACL broadcast, so when the app reacts it finds
        // no connected headset and clears its codec.
        shadowOf(Phone.a2dp).removeDevice(headset);
        Phone.broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertEquals("not available", app.GetCodecType());
        assertEquals(null, codecNotification(app));
        assertTrue(!Phone.run(DUMPSYS).contains("Screen on="));
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been sent to the device, because get(-1)
     * is out of range; tests call it only after a preference is expected.
     */
    public static BluetoothCodecConfig last(BluetoothDevice device) {
        java.util.List<BluetoothCodecConfig> sent = Phone.a2dpPreferences(device);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void aLinkUpAtStartIsPickedUpOnceTheProfileBinds() {
        // The link exists before boot, so the app can only find it by querying once the A2DP
        // profile proxy binds; idleFor(600) leaves time for that.
        Phone.a2dpLinkedAtBoot("00:11:22:33:44:66", adaptive(0));
        aptxalsApplication app = Phone.boot();
        Phone.idleFor(600);
        assertEquals("aptX Adaptive", app.GetCodecType());
        assertTrue(app.IsAptXAdaptiveSelected());
    }

    @Test
    public void adapterTurningOffClearsTheActiveConfig() {
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        Phone.broadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF));
        assertEquals("not available", app.GetCodecType());
        assertEquals(null, codecNotification(app));
    }

    @Test
    public void testActivityKeysReachTheHeadsetAsCodecSpecificBits() {
        Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();

        Phone.run(START + "profile GAMING_MODE");
        // Two fields are checked together: the profile field, masked with 0xFC00 as in
        // AudioProfileTest.profile, and the 0xC0000 field, which changes from 0x40000 to 0x80000
        // when the next command turns game audio recording on.
        assertEquals(0x2000 | 0x40000, last(headset).getCodecSpecific4() & (0xFC00 | 0xC0000));
        Phone.run(START + "profileAndGameAudioRecording GAMING_MODE_AND_GAME_AUDIO_RECORDING_ON");
        assertEquals(0x2000 | 0x80000, last(headset).getCodecSpecific4() & (0xFC00 | 0xC0000));
        Phone.run(START + "profile HIGH_QUALITY");
        assertEquals(0x1000, last(headset).getCodecSpecific4() & 0xFC00);
        Phone.run(START + "SetAptxAdaptive96KHzSampleRate ON");
        assertEquals(0x3, last(headset).getCodecSpecific2());
        Phone.run(START + "SetSystemAudioRecording ON");
        assertEquals(0x20000, last(headset).getCodecSpecific4() & 0x30000);
        Phone.run(START + "SendTestAptxAdaptiveR2x2SupportConfig APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE");
        assertEquals(0x2000, last(headset).getCodecSpecific3() & 0x3000);
        Phone.run(START + "SendTestQhsSupportConfig QHS_SUPPORT_AVAILABLE");
        assertEquals(0x800, last(headset).getCodecSpecific3() & 0xC00);
        Phone.run(START + "SendTestLeAudioConfig LE_AUDIO_AVAILABLE_LICENSED");
        assertEquals(0x300, last(headset).getCodecSpecific3() & 0x300);
        // None of the commands above change the codec, so the headset is still asked for aptX
        // Adaptive.
        assertEquals(ADAPTIVE, last(headset).getCodecType());
    }

    /**
     * The selectable list holds only aptX HD and aptX, so the aptX/aptX HD priority alone decides
     * which of them the app requests.
     */
    static BluetoothCodecStatus aptx(int type) {
        BluetoothCodecConfig current = Phone.codec(type, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0);
        return Phone.codecStatus(current,
                Phone.codec(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0),
                Phone.codec(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0));
    }

    @Test
    public void theFocusCheckSwitchesToThePreferredAptxCodec() {
        aptxalsApplication app = Phone.boot();
        // Priority is set before connecting, so on connect the app asks for aptX HD although aptX
        // is current.
        app.SetAptxAndAptxHdPriority("APTX_HD");
        BluetoothDevice headset = Phone.device("00:11:22:33:44:55");
        Phone.connectA2dp(headset, aptx(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX));
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD, last(headset).getCodecType());

        app.SetAptxAndAptxHdPriority("APTX");
        // The headset now reports aptX HD while the priority says aptX; idleFor lets the app's
        // scheduled check run, and it should ask for aptX.
        Phone.a2dpCodecChanged(headset, aptx(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD));
        Phone.idleFor(1000);
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX, last(headset).getCodecType());
    }

    @Test
    public void screenOffDropsGamingModeToHighQuality() {
        Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        Phone.run(START + "profile GAMING_MODE");
        Phone.run(START + "profile AUTO_ADJUST");
        Phone.screen(true);
        assertEquals(0x2000, last(headset).getCodecSpecific4() & 0xFC00);
        Phone.screen(false);
        assertEquals(0x1000, last(headset).getCodecSpecific4() & 0xFC00);
    }

    @Test
    public void aSwitchCodecBroadcastReachesTheHeadsetThroughTheNotifyQueue() {
        Phone.boot();
        BluetoothDevice headset = Phone.device("00:11:22:33:44:55");
        Phone.connectA2dp(headset, aptx(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX));
        // The broadcast carries codec 3, and the test expects an aptX HD preference to reach the
        // headset through the receiver, aptxalsNotify and SwitchCodec.
        Phone.run("am broadcast -a com.qualcomm.qtil.aptxals.SWITCH_CODEC --ei codec 3");
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD, last(headset).getCodecType());
    }

    @Test
    public void aSampleRateOrCodecSwitchBeforeTheConfigIsReadNeitherCrashesNorIsLost() {
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = Phone.device("00:11:22:33:44:55");
        // The codec status is set and the headset connected, but the sequence below keeps the app
        // from reading its config.
        shadowOf(Phone.a2dp).setCodecStatus(headset, aptx(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX));
        Phone.a2dpState(headset, BluetoothProfile.STATE_CONNECTING);
        shadowOf(Phone.a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        Phone.a2dpState(headset, BluetoothProfile.STATE_CONNECTED);
        // the stack makes it active, but a second headset's link is announced first
        ReflectionHelpers.setField(shadowOf(Phone.a2dp), "activeBluetoothDevice", headset);
        Phone.a2dpState(Phone.device("00:11:22:33:44:66"), BluetoothProfile.STATE_CONNECTED);

        // With no config read, the sample-rate change must neither throw nor send anything; the
        // empty list checked below shows that nothing was sent.
        app.SetSampleRate(96000);
        Phone.idle();
        assertTrue(Phone.a2dpPreferences(headset).isEmpty());
        // A codec switch after the same state still has to reach the headset.
        Phone.run("am broadcast -a com.qualcomm.qtil.aptxals.SWITCH_CODEC --ei codec 3");
        assertEquals(BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD, last(headset).getCodecType());
    }

    @Test
    public void anActiveLeAudioBroadcastKeepsMonitoringOff() {
        // The LE Audio broadcast is already active at boot; connecting an aptX Adaptive headset
        // must then not start monitoring, seen by the missing "Screen on=" line.
        Phone.broadcastActive(true);
        Phone.boot();
        Phone.connectA2dp(Phone.device("00:11:22:33:44:55"), adaptive(0));
        assertTrue(!Phone.run(DUMPSYS).contains("Screen on="));
    }
}
