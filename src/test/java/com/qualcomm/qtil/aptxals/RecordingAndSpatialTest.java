/*
 * Robolectric tests of how recording clients, a foreground game's fast track and the spatializer
 * state set bits in codec-specific 4. The app sends these bits in the A2DP preference, or in the
 * LE Audio input config. Each check masks one field and compares its value; for example, 0x30000
 * holds the system recording state. The last part of the first test reads the dumpsys track
 * section.
 */
package com.qualcomm.qtil.aptxals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.Phone;

/** Recording bits, spatial audio and the dumpsys track section. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RecordingAndSpatialTest {
    static final String GAME = AudioProfileTest.GAME;
    static final int GAME_PID = AudioProfileTest.GAME_PID;

    /**
     * Codec-specific 4 of the most recent A2DP preference the app sent for this headset, read
     * through A2dpTest.last.
     */
    static long cs4(BluetoothDevice headset) {
        return A2dpTest.last(headset).getCodecSpecific4();
    }

    @Test
    public void recordersSetTheSystemAndGameRecordingBits() {
        Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        // A cached process, not a foreground one, so its recording counts as system recording:
        // 0x20000 in the 0x30000 field.
        Phone.runApp("com.example.recorder", 4900, android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Phone.record("com.example.recorder", 4900);
        assertEquals(0x20000, cs4(headset) & 0x30000);
        // record(null) clears every recording, and the field falls back to 0x10000.
        Phone.record(null, 0);
        assertEquals(0x10000, cs4(headset) & 0x30000);

        Phone.foreground(GAME, GAME_PID);
        Phone.play(GAME_PID, 12, "fast", "00000001", 48000, true);
        // With the game in front playing a fast track, the profile field 0xFC00 holds 0x2000 and
        // the 0xC0000 field holds 0x40000.
        assertEquals(0x2000 | 0x40000, cs4(headset) & (0xFC00 | 0xC0000));
        Phone.record(GAME, GAME_PID);
        // The game itself recording moves the 0xC0000 field from 0x40000 to 0x80000.
        assertEquals(0x80000, cs4(headset) & 0xC0000);

        String track = Phone.run("dumpsys activity service com.qualcomm.qtil.aptxals/.aptxalsService track");
        assertTrue(track, track.contains("aptxalsAudioPlaybackClientList (1):"));
        assertTrue(track, track.contains("aptxalsAudioRecordingClientList (1):"));
        assertTrue(track, track.contains("Game audio recording: true"));
    }

    @Test
    public void leAudioRecordingBitsGoInTheInputConfig() {
        Phone.boot();
        Phone.connectLeAudio(Phone.device("00:11:22:33:44:77"), LeAudioTest.GROUP,
                LeAudioTest.status(LeAudioTest.ADAPTIVE_LE, 0));
        Phone.runApp("com.example.recorder", 4900, android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Phone.record("com.example.recorder", 4900);
        // For an LE Audio group the same 0x20000 recording bit is expected in the input config,
        // index 0, of the group's last preference.
        assertEquals(0x20000, Phone.leAudioPreference(LeAudioTest.GROUP)[0].getCodecSpecific4() & 0x30000);
    }

    @Test
    public void aSpatialTrackWithAHeadTrackerGetsSpatialGamingMode() {
        // Spatializer monitoring is enabled by overlay, which has to precede boot.
        Phone.overlay("spatializer_monitor_enabled", "true");
        Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        Phone.spatializer(true, true, true);
        // Enabled, available and with a head tracker, the 0x300000 field holds 0x200000.
        assertEquals(0x200000, cs4(headset) & 0x300000);

        Phone.foreground("com.example.movie", 5000);
        Phone.play(5000, 50, "spatializer", "00000001", 48000, true);
        // A started spatializer-kind track of the foreground app gives 0x2000 plus 0x800 in the
        // profile field.
        assertEquals(0x2000 | 0x800, cs4(headset) & 0xFC00);

        Phone.spatializer(true, true, false);
        // Losing only the head tracker drops the field to 0x100000.
        assertEquals(0x100000, cs4(headset) & 0x300000);
    }
}
