/*
 * Tests how the app picks the audio profile and sample rate from the app in focus and its
 * playback, using Phone to change focus and start tracks. headset connects a standard aptX
 * Adaptive headset, profile reads the profile field of the last preference sent (0x1000 high
 * quality, 0x2000 gaming mode), caps builds a status with chosen sample rates, and write drops a
 * preference file and waits for the app to reload it. unreadableRowFailsTheTrackRead is shared by
 * two tests that feed the audio-flinger reader a row it cannot use.
 */
package com.qualcomm.qtil.aptxals;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.bluetooth.BluetoothCodecConfig.SAMPLE_RATE_44100;
import static android.bluetooth.BluetoothCodecConfig.SAMPLE_RATE_48000;
import static android.bluetooth.BluetoothCodecConfig.SAMPLE_RATE_96000;
import static com.qualcomm.qtil.aptxals.TestActivityTest.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.Phone;

/** The automatic audio profile: the focused app's playback chooses profile and sample rate. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AudioProfileTest {
    /**
     * Game package and pid shared by several tests and by unreadableRowFailsTheTrackRead.
     */
    static final String GAME = "com.example.game";
    static final int GAME_PID = 4321;

    /**
     * Also used by A2dpTest, CompanionTest and HeadsetSettingsTest as their default connected
     * headset.
     */
    static BluetoothDevice headset() {
        BluetoothDevice headset = Phone.device("00:11:22:33:44:55");
        Phone.connectA2dp(headset, A2dpTest.adaptive(0));
        return headset;
    }

    static long profile(BluetoothDevice headset) {
        // Keeps only the bits under 0xFC00 of codec-specific-4, so the other fields in that value
        // do not affect the comparison.
        return A2dpTest.last(headset).getCodecSpecific4() & 0xFC00;
    }

    @Test
    public void aFocusedGameOnAFastOrMmapTrackGetsGamingModeAndANormalTrackHighQuality() {
        Phone.boot();
        BluetoothDevice headset = headset();
        Phone.foreground("com.example.music", 4400);
        // The track type argument drives the choice: a "normal" track gives high quality, while
        // "mmap" and "fast" tracks give gaming mode.
        Phone.play(4400, 20, "normal", "00000001", 48000, true);
        assertEquals(0x1000, profile(headset));
        assertEquals(SAMPLE_RATE_48000, A2dpTest.last(headset).getSampleRate());

        Phone.foreground("com.example.racer", 4500);
        Phone.play(4500, 30, "mmap", "00000001", 48000, true);
        assertEquals(0x2000, profile(headset));

        // The music app gets focus back without starting a new track, and the profile returns to
        // 0x1000, so the choice follows focus over tracks the app already knows.
        Phone.foreground("com.example.music", 4400);
        assertEquals(0x1000, profile(headset));
        Phone.foreground(GAME, GAME_PID);
        Phone.play(GAME_PID, 12, "fast", "00000001", 48000, true);
        assertEquals(0x2000, profile(headset));
    }

    static BluetoothCodecStatus caps(long cs3, int... rates) {
        // ORs the rate flags into one mask, for example 44100, 48000 and 96000 into a single
        // selectable Adaptive config.
        int all = 0;
        for (int rate : rates) all |= rate;
        BluetoothCodecConfig current = Phone.codec(A2dpTest.ADAPTIVE, SAMPLE_RATE_48000, BluetoothCodecConfig.BITS_PER_SAMPLE_24, cs3, A2dpTest.STEREO);
        return Phone.codecStatus(current, Phone.codec(A2dpTest.ADAPTIVE, all, BluetoothCodecConfig.BITS_PER_SAMPLE_24, 0, 0));
    }

    @Test
    public void theSampleRateFollowsTheFocusedAppAndTheHeadset() {
        aptxalsApplication app = Phone.boot();
        // 96 kHz is enabled before the headset connects, so a 96000 Hz track can select the 96 kHz
        // rate.
        app.SetAptxAdaptive96KHzSampleRate("ON");
        BluetoothDevice headset = Phone.device("00:11:22:33:44:55");
        Phone.connectA2dp(headset, caps(0x2000, SAMPLE_RATE_44100, SAMPLE_RATE_48000, SAMPLE_RATE_96000));
        Phone.foreground("com.example.hifi", 4600);
        Phone.play(4600, 40, "normal", "00000001", 96000, true);
        assertEquals(SAMPLE_RATE_96000, A2dpTest.last(headset).getSampleRate());
        assertEquals(0x1000, profile(headset));

        Phone.foreground("com.example.podcast", 4700);
        // A 44100 Hz track in the newly focused app lowers the rate again, so the rate follows the
        // app in focus.
        Phone.play(4700, 41, "normal", "00000001", 44100, true);
        assertEquals(SAMPLE_RATE_44100, A2dpTest.last(headset).getSampleRate());
    }

    @Test
    public void aBackgroundTrackDecidesWhenTheFocusedAppPlaysNothing() {
        Phone.boot();
        BluetoothDevice headset = headset();
        Phone.foreground(GAME, GAME_PID);
        Phone.play(GAME_PID, 12, "fast", "00000001", 48000, true);
        assertEquals(0x2000, profile(headset));
        // The game drops to cached and a reader app with no track takes focus; after a second the
        // profile has fallen back to 0x1000.
        Phone.runApp(GAME, GAME_PID, android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Phone.foreground("com.example.reader", 4800);
        Phone.idleFor(1000);
        assertEquals(0x1000, profile(headset));
    }

    /** Writes a preference file into the app's files dir, and waits until the app reloaded it. */
    static void write(aptxalsApplication app, String file, String json, String app2, String pref) throws Exception {
        java.nio.file.Files.writeString(new java.io.File(app.getFilesDir(), file).toPath(), json);
        // Polls on the wall clock for up to 10 seconds and returns quietly on timeout, so a failed
        // reload surfaces in a later assertion.
        long until = System.currentTimeMillis() + 10000;
        // pref.equals also covers an app missing from the map, whose null lookup keeps the loop
        // waiting.
        while (!pref.equals(app.mProfilePrefFile.GetPrefMap().get(app2)) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    @Test
    public void preferenceFilesAndTheOverrideOrderTheAutomaticChoice() throws Exception {
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = headset();
        // The OEM file gives the game HIGH_QUALITY and the user file gives the music app
        // GAMING_MODE; the tracks below then get the opposite of what their types would give, so
        // the files beat the track type.
        write(app, "oem-profile-prefs.json", "[{\"" + GAME + "\":\"HIGH_QUALITY\"}]", GAME, "HIGH_QUALITY");
        write(app, "user-profile-prefs.json", "[{\"com.example.music\":\"GAMING_MODE\"}]", "com.example.music", "GAMING_MODE");
        assertEquals("HIGH_QUALITY", app.mProfilePrefFile.CheckPrefMap(GAME));

        Phone.foreground(GAME, GAME_PID);
        Phone.play(GAME_PID, 12, "fast", "00000001", 48000, true);
        assertEquals(0x1000, profile(headset));

        Phone.foreground("com.example.music", 4400);
        Phone.play(4400, 20, "normal", "00000001", 48000, true);
        assertEquals(0x2000, profile(headset));

        // The override beats the file preference for the music app, sending 0x1000.
        Phone.run(START + "SetAudioProfileOverride HIGH_QUALITY");
        Phone.idleFor(1000);
        assertEquals(0x1000, profile(headset));

        // Counts sends first; putting this app's own package in focus must not send any new
        // preference.
        int sent = Phone.a2dpPreferences(headset).size();
        Phone.foreground(Phone.PACKAGE, android.os.Process.myPid());
        Phone.idleFor(2000);
        assertEquals(sent, Phone.a2dpPreferences(headset).size());
    }

    @Test
    public void aMalformedAudioFlingerRowFailsTheTrackReadAndTheRetriesRun() {
        // The third column holds "maybe" where the next test's row has "yes".
        unreadableRowFailsTheTrackRead("F 12 maybe 4321 112 32 A 0x000 00000001 00000003 48000 3 1 2");
    }

    @Test
    public void aRowShortOfColumnsFailsTheTrackReadTheSameWay() {
        unreadableRowFailsTheTrackRead("F 12 yes 4321 112 32 A 0x000 00000001 00000003");
    }

    static void unreadableRowFailsTheTrackRead(String row) {
        // Connects the headset, gives the game focus, queues the bad row and starts a fast track,
        // then idles nine seconds so every retry runs.
        Phone.boot();
        BluetoothDevice headset = headset();
        Phone.foreground(GAME, GAME_PID);
        Phone.audioFlingerRow(row);
        Phone.play(GAME_PID, 12, "fast", "00000001", 48000, true);
        Phone.idleFor(9000);
        java.util.List<String> log = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowLog.getLogsForTag("aptxalsAudioMonitor").forEach(l -> log.add(l.msg));
        // 18 retry messages are expected, the first attempt plus 17 retries, followed by the
        // give-up message; the profile stays at 0x1000, whereas a readable fast track would give
        // gaming mode.
        assertEquals(17, log.stream().filter("audio track config not available, trying again"::equals).count() - 1);
        assertTrue(log.contains("not able to reconcile audio config with audio flinger dumpsys"));
        assertEquals(0x1000, profile(headset));
    }
}
