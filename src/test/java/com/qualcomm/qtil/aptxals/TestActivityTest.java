/*
 * Robolectric tests of the test activity. Each adb-style start command builds the activity with
 * its --es extras, which force or release the audio profile and store preference values. The tests
 * read the result back through the getters, dumpsys output and the activity's log tag. Invalid
 * values leave the stored value unchanged and are logged.
 */
package com.qualcomm.qtil.aptxals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TestActivityTest {
    /** The adb command that starts the test activity, before its key and value. */
    static final String START = "am start -n com.qualcomm.qtil.aptxals/.aptxalsTestActivity --es ";

    @Test
    public void profileKeysForceAndReleaseTheProfile() {
        Phone.boot();
        // Phone.run builds and sets up the activity, then idles the looper, so the dump right
        // after sees the change.
        Phone.run(START + "profile GAMING_MODE");
        // Forcing only the profile reports game audio recording as off.
        assertTrue(Phone.run(A2dpTest.DUMPSYS).contains("Audio Profile set manually to GAMING_MODE + GAME_AUDIO_RECORDING_OFF"));
        Phone.run(START + "profileAndGameAudioRecording GAMING_MODE_AND_GAME_AUDIO_RECORDING_ON");
        assertTrue(Phone.run(A2dpTest.DUMPSYS).contains("Audio Profile set manually to GAMING_MODE + GAME_AUDIO_RECORDING_ON"));
        // A lower-case value is accepted and is reported in upper case.
        Phone.run(START + "profile high_quality");
        assertTrue(Phone.run(A2dpTest.DUMPSYS).contains("Audio Profile set manually to HIGH_QUALITY"));
        Phone.run(START + "profile AUTO_ADJUST");
        // AUTO_ADJUST releases the forced profile, so the manual-profile line disappears entirely.
        assertTrue(!Phone.run(A2dpTest.DUMPSYS).contains("Audio Profile set manually"));
    }

    @Test
    public void preferenceKeysAreStoredAndBadValuesLogged() {
        aptxalsApplication app = Phone.boot();
        // Three keys in one intent; the value "on" is stored as "ON".
        Phone.run(START + "SetAptxAndAptxHdPriority APTX --es SetAptxAdaptive96KHzSampleRate on"
                + " --es SetAudioProfileOverride GAMING_MODE");
        assertEquals("APTX", app.GetAptxAndAptxHdPriority());
        assertEquals("ON", app.GetAptxAdaptive96KHzSampleRate());
        assertEquals("GAMING_MODE", app.GetAudioProfileOverride());
        // The trailing " min" becomes a dump argument, and the priority line must still appear
        // with it.
        assertTrue(Phone.run(A2dpTest.DUMPSYS + " min").contains("Set aptX and aptX HD priority: APTX"));

        // SBC and LOUD are rejected, so both earlier values must survive and each rejection is
        // logged under the activity's tag.
        Phone.run(START + "SetAptxAndAptxHdPriority SBC --es SetAudioProfileOverride LOUD");
        assertEquals("APTX", app.GetAptxAndAptxHdPriority());
        assertEquals("GAMING_MODE", app.GetAudioProfileOverride());
        assertTrue(ShadowLog.getLogsForTag("aptxalsTestActivity").stream()
                .anyMatch(l -> l.msg.equals("invalid SetAptxAndAptxHdPriority value : SBC")));
        assertTrue(ShadowLog.getLogsForTag("aptxalsTestActivity").stream()
                .anyMatch(l -> l.msg.equals("invalid SetAudioProfileOverride value : LOUD")));
    }
}
