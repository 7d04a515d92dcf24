/*
 * Tests the app's exchange with a companion (ACU) app and an optional UI app, both served over
 * Messenger. client binds to aptxalsService and returns its Messenger, send posts an intent to it,
 * and install registers another component's Messenger service that keeps every intent it receives.
 * Tests send preferences and check that they are stored and applied, check the notices the ACU and
 * UI apps receive, and check what happens when the UI app cannot be bound.
 */
package com.qualcomm.qtil.aptxals;

import static com.qualcomm.qtil.aptxals.TestActivityTest.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import standin.Phone;

/** The companion (ACU) and UI apps: preferences they send, notices they receive. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CompanionTest {
    /**
     * The overlays give the package and the short class name "UiService"; the expected
     * bind-failure log shows the app joining them into com.example.ui.UiService.
     */
    static final ComponentName UI = new ComponentName("com.example.ui", "com.example.ui.UiService");

    static Messenger client() {
        // The bind has to carry this action; the first test shows that binding with another action
        // returns null.
        Intent bind = new Intent("com.qualcomm.qtil.aptxals.aptxalsService")
                .setClassName(Phone.PACKAGE, aptxalsService.class.getName());
        return new Messenger(Phone.bind(bind));
    }

    static void send(Messenger service, Intent intent) throws Exception {
        // The message uses what 0 and carries the intent as obj; every request is sent this way,
        // and the unknown-action log shows that the service branches on the intent's action.
        service.send(Message.obtain(null, 0, intent));
        // Idling runs the service's handler, so its effects can be checked right away.
        Phone.idle();
    }

    /** Another app's Messenger service, keeping the intents it receives. */
    static List<Intent> install(ComponentName component) {
        List<Intent> received = new ArrayList<>();
        // A main-looper handler gets the messages when the test idles the looper, without extra
        // threads.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add((Intent) msg.obj);
            }
        };
        Phone.installService(component, new Messenger(handler).getBinder());
        // The list fills as messages arrive; callers read it only after idling.
        return received;
    }

    @Test
    public void aBoundClientsPreferencesAreStoredAndApplied() throws Exception {
        aptxalsApplication app = Phone.boot();
        BluetoothDevice headset = AudioProfileTest.headset();
        Messenger service = client();
        send(service, new Intent(aptxalsUIDefs.ACTION_ACU_APTX_AND_APTX_HD_PRIORITY)
                .putExtra(aptxalsUIDefs.APTX_AND_APTX_HD_PRIORITY, "APTX_HD"));
        send(service, new Intent(aptxalsUIDefs.ACTION_ACU_AUDIO_PROFILE_OVERRIDE)
                .putExtra(aptxalsUIDefs.AUDIO_PROFILE_OVERRIDE, "GAMING_MODE"));
        send(service, new Intent(aptxalsUIDefs.ACTION_ACU_APTX_ADAPTIVE_96KHZ_SAMPLE_RATE)
                .putExtra(aptxalsUIDefs.APTX_ADAPTIVE_96KHZ_SAMPLE_RATE, "ON"));
        assertEquals("APTX_HD", app.GetAptxAndAptxHdPriority());
        assertEquals("GAMING_MODE", app.GetAudioProfileOverride());
        assertEquals("ON", app.GetAptxAdaptive96KHzSampleRate());
        // Turning 96 kHz on through the service gives the same codec-specific-2 value, 0x3, as the
        // test-activity command in A2dpTest.
        assertEquals(0x3, A2dpTest.last(headset).getCodecSpecific2());

        String list = "[{\"com.example.game\":\"GAMING_MODE\"}]";
        send(service, new Intent(aptxalsUIDefs.ACTION_ACU_APP_AUDIO_PROFILE_PREFERENCE_LIST)
                .putExtra(aptxalsUIDefs.APP_AUDIO_PROFILE_PREFERENCE_LIST, list));
        // The list is stored as sent in user-profile-prefs.json, the file that AudioProfileTest
        // writes directly.
        java.io.File file = new java.io.File(app.getFilesDir(), "user-profile-prefs.json");
        assertEquals(list, java.nio.file.Files.readString(file.toPath()));
        // The reload is polled on the wall clock for up to 10 seconds, the same way as
        // AudioProfileTest.write.
        long until = System.currentTimeMillis() + 10000;
        while (app.mProfilePrefFile.GetPrefMap().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertEquals("GAMING_MODE", app.mProfilePrefFile.CheckPrefMap("com.example.game"));

        // An unknown action is only logged.
        send(service, new Intent("ACTION_ACU_UNKNOWN"));
        assertTrue(ShadowLog.getLogsForTag("aptxalsService").stream()
                .anyMatch(l -> l.msg.equals("handleMessage unknown action: ACTION_ACU_UNKNOWN")));
        assertNull(Phone.bind(new Intent("another.action").setClassName(Phone.PACKAGE, aptxalsService.class.getName())));
    }

    @Test
    public void theCompanionHearsOfPreferencesOnceItIsBound() {
        // The ACU service is installed before boot so the app can bind it when it sends its first
        // notice.
        List<Intent> acu = install(Phone.ACU);
        Phone.boot();
        Phone.run(START + "SetAptxAndAptxHdPriority APTX");
        Phone.idleFor(2000);
        // One setting change yields exactly one notice, and it carries all three preferences, with
        // the untouched ones at their defaults OFF and AUTO_ADJUST.
        assertEquals(1, acu.size());
        Intent notice = acu.get(0);
        assertEquals(aptxalsUIDefs.ACTION_ALS_PREFERENCES_UPDATED, notice.getAction());
        assertEquals("APTX", notice.getStringExtra(aptxalsUIDefs.APTX_AND_APTX_HD_PRIORITY));
        assertEquals("OFF", notice.getStringExtra(aptxalsUIDefs.APTX_ADAPTIVE_96KHZ_SAMPLE_RATE));
        assertEquals("AUTO_ADJUST", notice.getStringExtra(aptxalsUIDefs.AUDIO_PROFILE_OVERRIDE));
    }

    @Test
    public void aConfiguredUiAppGetsTheCodecNoticesInsteadOfTheNotification() {
        // Overlays are applied before boot, when the app reads its configuration.
        Phone.overlay("ui_app_package_name", UI.getPackageName());
        Phone.overlay("ui_app_service_class", "UiService");
        List<Intent> ui = install(UI);
        List<Intent> acu = install(Phone.ACU);
        aptxalsApplication app = Phone.boot();
        Phone.connectA2dp(Phone.device("00:11:22:33:44:55"), A2dpTest.adaptive(0));
        Phone.idleFor(2000);
        // With a UI app configured no codec notification is posted; the codec notice goes to the
        // UI service instead.
        assertEquals(null, A2dpTest.codecNotification(app));
        Intent notice = ui.get(0);
        assertEquals(aptxalsUIDefs.ACTION_A2DP_CODEC_CONFIGURED, notice.getAction());
        // 8 is the aptX Adaptive codec type, A2dpTest.ADAPTIVE.
        assertEquals(8, notice.getIntExtra(aptxalsUIDefs.CODEC, -1));
        assertEquals("HIGH_QUALITY", notice.getStringExtra(aptxalsUIDefs.AUDIO_PROFILE));
        assertEquals("00:11:22:33:44:55", notice.getStringExtra(aptxalsUIDefs.CONNECTED_DEVICE_ADDRESS));
        assertEquals("false", notice.getStringExtra(aptxalsUIDefs.QSS_SUPPORT));

        Phone.connectLeAudio(Phone.device("00:11:22:33:44:77"), LeAudioTest.GROUP,
                LeAudioTest.status(LeAudioTest.ADAPTIVE_LE, 0));
        Phone.idleFor(2000);
        assertEquals(aptxalsUIDefs.ACTION_LE_AUDIO_CODEC_CONFIGURED, ui.get(ui.size() - 1).getAction());

        Phone.run(START + "SetAptxAdaptive96KHzSampleRate ON");
        Phone.idleFor(2000);
        // A preference change sends the UI app nothing beyond codec notices, while the ACU gets
        // only preference-update notices, the newest one showing ON.
        assertTrue(ui.stream().allMatch(received -> received.getAction().endsWith("_CODEC_CONFIGURED")));
        assertEquals("ON", acu.get(acu.size() - 1).getStringExtra(aptxalsUIDefs.APTX_ADAPTIVE_96KHZ_SAMPLE_RATE));
        assertTrue(acu.stream().allMatch(
                received -> received.getAction().equals(aptxalsUIDefs.ACTION_ALS_PREFERENCES_UPDATED)));
    }

    @Test
    public void aNoticeForAUiAppThatCannotBeBoundIsDroppedAfterTheRetries() {
        // The UI app is configured but no service is installed for it; after the bind attempts
        // fail, the notice is dropped and no notification is posted in its place.
        Phone.overlay("ui_app_package_name", UI.getPackageName());
        Phone.overlay("ui_app_service_class", "UiService");
        aptxalsApplication app = Phone.boot();
        Phone.connectA2dp(Phone.device("00:11:22:33:44:55"), A2dpTest.adaptive(0));
        Phone.idleFor(5000);
        assertTrue(ShadowLog.getLogsForTag("aptxalsUI").stream().anyMatch(l -> l.msg.equals(
                "Failed to bind to com.example.ui.UiService after 5 attempts")));
        assertEquals(null, A2dpTest.codecNotification(app));
    }
}
