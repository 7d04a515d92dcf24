package com.qualcomm.qtil.aptxals;

import static android.bluetooth.BluetoothLeAudioCodecConfig.BITS_PER_SAMPLE_24;
import static android.bluetooth.BluetoothLeAudioCodecConfig.SAMPLE_RATE_48000;
import static android.bluetooth.BluetoothLeAudioCodecConfig.SAMPLE_RATE_96000;
import static android.bluetooth.BluetoothLeAudioCodecConfig.SOURCE_CODEC_TYPE_LC3;
import static com.qualcomm.qtil.aptxals.TestActivityTest.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudioCodecConfig;
import android.bluetooth.BluetoothLeAudioCodecStatus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LeAudioTest {
    /**
     * Same value, 1, that StartTest expects for aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE;
     * here it is passed to leCodec as a codec type.
     */
    static final int ADAPTIVE_LE = 1;
    /**
     * Group id the headset is registered under; leAudioCodecChanged and leAudioPreference find the
     * group only by this id.
     */
    static final int GROUP = 3;

    /**
     * Builds a group status from the given output type and codec-specific 3. The capability list
     * offers an Adaptive LE config and an LC3 config, and leCodecStatus also reuses the input as
     * the input capability.
     */
    static BluetoothLeAudioCodecStatus status(int type, long cs3) {
        BluetoothLeAudioCodecConfig input = Phone.leCodec(SOURCE_CODEC_TYPE_LC3, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0);
        return Phone.leCodecStatus(input, Phone.leCodec(type, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, cs3, 0),
                Phone.leCodec(ADAPTIVE_LE, SAMPLE_RATE_48000 | SAMPLE_RATE_96000, BITS_PER_SAMPLE_24, 0, 0),
                Phone.leCodec(SOURCE_CODEC_TYPE_LC3, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0));
    }

    @Test
    public void aGroupHeadsetIsTrackedWhileActive() {
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = Phone.device("00:11:22:33:44:77");
        // connectLeAudio broadcasts connecting and then connected, and makes the headset active,
        // idling the looper after each broadcast.
        Phone.connectLeAudio(headset, GROUP, status(ADAPTIVE_LE, 0));

        String dump = Phone.run(A2dpTest.DUMPSYS);
        assertTrue(dump, dump.contains("LE Audio profile available: true"));
        assertTrue(dump, dump.contains("Codec: aptX Adaptive LE"));
        assertTrue(dump, dump.contains("Sample rate: 48000"));
        assertTrue(dump, dump.contains("BitsPerSample: 24"));
        // The screen line is present while a device is active; the check after clearing the active
        // device expects it to be gone.
        assertTrue(dump, dump.contains("Screen on=yes"));

        Phone.leAudioActive(null);
        assertEquals("not available", app.GetCodecType());
        assertFalse(Phone.run(A2dpTest.DUMPSYS).contains("Screen on="));
    }

    @Test
    public void aSinkOnlyHeadsetWithNoInputConfigIsTracked() {
        aptxalsApplication app = Phone.boot();
        BluetoothLeAudioCodecConfig output = Phone.leCodec(ADAPTIVE_LE, SAMPLE_RATE_48000, BITS_PER_SAMPLE_24, 0, 0);
        // The input config is null and the input lists are empty, so only the output side
        // describes the sink.
        Phone.connectLeAudio(Phone.device("00:11:22:33:44:77"), GROUP, new BluetoothLeAudioCodecStatus(
                null, output, List.of(), List.of(output), List.of(), List.of(output)));
        assertEquals("aptX Adaptive LE", app.GetCodecType());
    }

    @Test
    public void aGroupLinkedAtStartIsPickedUp() {
        // Registered before boot; Phone runs the runnable that adds the group, status and active
        // device only after the app object exists.
        Phone.leAudioLinkedAtBoot("00:11:22:33:44:77", GROUP, status(SOURCE_CODEC_TYPE_LC3, 0));
        aptxalsApplication app = Phone.boot();
        // boot() only idles what is already due, so 600 ms of looper time is let pass before the
        // codec type is read.
        Phone.idleFor(600);
        assertEquals("LC3", app.GetCodecType());
    }

    @Test
    public void aCodecChangeOfTheGroupIsReadFromItsLeadDevice() {
        aptxalsApplication app = Phone.boot();
        Phone.connectLeAudio(Phone.device("00:11:22:33:44:77"), GROUP, status(ADAPTIVE_LE, 0));
        // The change names only the group id, not a device, so the app has to map it back to the
        // group's headset to report LC3.
        Phone.leAudioCodecChanged(GROUP, status(SOURCE_CODEC_TYPE_LC3, 0));
        assertEquals("LC3", app.GetCodecType());
    }

    @Test
    public void profileChangesAndTestKeysAreSentAsTheGroupsPreference() {
        // Overlays must be set before boot, as Phone.overlay requires.
        Phone.overlay("bt_scanning_enabled_for_audio_profile_gaming_mode", "false");
        aptxalsApplication app = Phone.boot();
        Phone.connectLeAudio(Phone.device("00:11:22:33:44:77"), GROUP, status(ADAPTIVE_LE, 0));

        Phone.run(START + "profile GAMING_MODE");
        BluetoothLeAudioCodecConfig[] sent = Phone.leAudioPreference(GROUP);
        // Index 1 is the output and index 0 the input config. Gaming mode expects 0x2000 plus
        // 0x8000 in the 0xFC00 field of codec-specific 4, and 0x40000 in the input's 0xC0000
        // field.
        assertEquals(0x2000 | 0x8000, sent[1].getCodecSpecific4() & 0xFC00);
        assertEquals(0x40000, sent[0].getCodecSpecific4() & 0xC0000);
        Phone.run(START + "profile HIGH_QUALITY");
        // High quality swaps 0x2000 for 0x1000 in the same field, and 0x8000 stays set.
        assertEquals(0x1000 | 0x8000, Phone.leAudioPreference(GROUP)[1].getCodecSpecific4() & 0xFC00);
        Phone.run(START + "SetSystemAudioRecording ON");
        // Recording on sets 0x20000 within the 0x30000 field of the input config, not the output.
        assertEquals(0x20000, Phone.leAudioPreference(GROUP)[0].getCodecSpecific4() & 0x30000);

        // Two --es pairs in one start command deliver both test keys in a single intent.
        Phone.run(START + "SendTestQhsSupportConfig QHS_SUPPORT_AVAILABLE --es SendTestLeAudioConfig LE_AUDIO_AVAILABLE_LICENSED");
        assertTrue(app.IsQhsSupported());
        String dump = Phone.run(A2dpTest.DUMPSYS);
        assertTrue(dump, dump.contains("QSS supported: true"));
        assertTrue(dump, dump.contains("LE_AUDIO_AVAILABLE_LICENSED"));

        // The preference is sent from the main looper, so idle() must run before the last
        // preference holds the SAMPLE_RATE_96000 mask.
        app.SetSampleRate(96000);
        Phone.idle();
        assertEquals(SAMPLE_RATE_96000, Phone.leAudioPreference(GROUP)[1].getSampleRate());
    }
}
