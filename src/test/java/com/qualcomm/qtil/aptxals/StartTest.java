/*
 * Robolectric tests of the app's start. A full boot reads codec ids, builds the UI and profile
 * preference file, and issues an intent for aptxalsService. A withheld permission aborts the start
 * with a RuntimeException. A locked user delays the UI until the unlock broadcasts arrive.
 */
package com.qualcomm.qtil.aptxals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Test
    public void startReadsCodecIdsBuildsTheAppAndBindsItsService() {
        aptxalsApplication app = Phone.boot();
        // These ids equal the constants stubs/VendorFramework adds to the framework classes: 8, 9,
        // 10 (SOURCE_QVA_CODEC_TYPE_MAX) and 1 for Adaptive LE.
        assertEquals(8, aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE);
        assertEquals(9, aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP);
        assertEquals(10, aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE);
        assertEquals(1, aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE);
        assertNotNull(app.mUI);
        assertNotNull(app.mProfilePrefFile);
        assertTrue(app.IsOffloadEnabled());
        // The first service intent recorded for the app must carry aptxalsService's action and
        // class.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals("com.qualcomm.qtil.aptxals.aptxalsService", bound.getAction());
        assertEquals(aptxalsService.class.getName(), bound.getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionStopsTheStart() {
        // Must be called before boot; Phone removes denied permissions from the set it grants.
        Phone.deny("android.permission.MODIFY_AUDIO_ROUTING");
        try {
            Phone.boot();
            fail("started without MODIFY_AUDIO_ROUTING");
        } catch (RuntimeException e) {
            // The exact message is checked, so any other RuntimeException during boot fails the
            // test.
            assertEquals("cannot continue", e.getMessage());
        }
    }

    @Test
    public void aLockedUserDefersTheStartUntilUnlock() {
        // boot(false) leaves the user locked and sends no BOOT_COMPLETED, so no UI is built.
        aptxalsApplication app = Phone.boot(false);
        assertNull(app.mUI);
        // unlockUser sends USER_UNLOCKED and then BOOT_COMPLETED, which completes the deferred
        // start.
        Phone.unlockUser();
        assertNotNull(app.mUI);
    }
}
