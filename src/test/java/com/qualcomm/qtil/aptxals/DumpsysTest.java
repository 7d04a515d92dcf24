/*
 * Boots the app with one overlay and one preference set, then checks what each dumpsys section
 * prints. With no section word the dump includes overlay values, profile state and the ACU
 * package; "min" prints codec and user preferences without overlay settings; "track" prints the
 * recording-client list; "codec" lists codec type constants. Only the sections named here are
 * covered.
 */
package com.qualcomm.qtil.aptxals;

import static com.qualcomm.qtil.aptxals.TestActivityTest.START;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DumpsysTest {

    @Test
    public void eachSectionPrintsItsState() {
        // Set before boot so the full dump reports QSS enabled.
        Phone.overlay("qss_enabled", "TRUE");
        Phone.boot();
        // The priority is sent in lower case and the min dump shows it as APTX_HD, so the stored
        // value is upper-cased.
        Phone.run(START + "SetAptxAndAptxHdPriority aptx_hd");

        String full = Phone.run(A2dpTest.DUMPSYS);
        assertTrue(full, full.contains("QSS enabled: true"));
        assertTrue(full, full.contains("A2DP profile not available"));
        assertTrue(full, full.contains("mACUAppPackageName: com.qualcomm.qtil.aptxacu"));

        String min = Phone.run(A2dpTest.DUMPSYS + " min");
        assertTrue(min, min.contains("Codec: not available"));
        assertTrue(min, min.contains("Set aptX and aptX HD priority: APTX_HD"));
        assertFalse(min, min.contains("Overlay Settings"));

        // The track and codec sections leave out user preferences, which the min dump includes.
        String track = Phone.run(A2dpTest.DUMPSYS + " track");
        assertTrue(track, track.contains("aptxalsAudioRecordingClientList (0)"));
        assertFalse(track, track.contains("User Preferences"));

        String codec = Phone.run(A2dpTest.DUMPSYS + " codec");
        assertTrue(codec, codec.contains("SOURCE_CODEC_TYPE_APTX_ADAPTIVE: 8"));
        assertTrue(codec, codec.contains("SOURCE_CODEC_TYPE_NONE: 10"));
        assertFalse(codec, codec.contains("User Preferences"));
    }
}
