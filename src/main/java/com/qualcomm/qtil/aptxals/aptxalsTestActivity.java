/*
 * Turns a launching Intent's string extras into calls on the application object, then closes
 * without showing any UI. Each known extra key is read in a fixed order, and its value is matched
 * without regard to case. A match triggers the corresponding profile, codec-priority, recording or
 * test-config method, and several keys in one Intent are all applied in that order. Nothing is
 * applied until the user is unlocked, any exception is only logged, and finish() runs in every
 * case.
 */
package com.qualcomm.qtil.aptxals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * The activity has no layout; it exists only to receive commands carried in Intent extras.
 */
public class aptxalsTestActivity extends Activity {

    private static final String TAG = "aptxalsTestActivity";
    private aptxalsApplication mApp = null;

    /**
     * Returns the UserManager's unlock state for the current user; when it is false, onCreate
     * skips every command and only finishes.
     */
    private static boolean isUserUnlocked(Context context) {
        final UserManager userManager = context.getSystemService(UserManager.class);
        return userManager.isUserUnlocked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Everything below sits inside the try, so a failure in one key stops all later keys
            // from being processed.
            if (isUserUnlocked(this)) {

                // mApp is per-process
                mApp = (aptxalsApplication) getApplicationContext();

                String profile = "profile";
                // getExtras() returns null for an Intent without extras, so this line throws
                // NullPointerException; it is caught below, and the activity just logs and
                // finishes.
                String profileVal = getIntent().getExtras().getString(profile);
                // TextUtils.isEmpty treats null and "" alike, so a missing key is skipped; an
                // unrecognised value here is silently ignored, unlike the later keys, which log an
                // error.
                if (!TextUtils.isEmpty(profileVal)) {
                    if (profileVal.compareToIgnoreCase("AUTO_ADJUST") == 0) {
                        Log.i(TAG, "setting auto audio profile mode");
                        mApp.DisableForcedAudioProfile();
                    } else if (profileVal.compareToIgnoreCase("GAMING_MODE") == 0) {
                        Log.i(TAG, "forcing audio profile GAMING_MODE mode");
                        // Plain GAMING_MODE passes false, which is the same call made for
                        // GAMING_MODE_AND_GAME_AUDIO_RECORDING_OFF below.
                        mApp.ForceAudioProfileGamingMode(false);
                    } else if (profileVal.compareToIgnoreCase("HIGH_QUALITY") == 0) {
                        Log.i(TAG, "forcing audio profile HIGH_QUALITY mode");
                        mApp.ForceAudioProfileHighQuality();
                    }
                }
                String profileAndGameAudioRecording = "profileAndGameAudioRecording";
                // This key is handled after "profile", so if both are present the app receives
                // both calls in this order.
                String profileAndGameAudioRecordingVal = getIntent().getExtras().getString(profileAndGameAudioRecording);
                if (!TextUtils.isEmpty(profileAndGameAudioRecordingVal)) {

                    if (profileAndGameAudioRecordingVal.compareToIgnoreCase("GAMING_MODE_AND_GAME_AUDIO_RECORDING_ON") == 0) {
                        Log.i(TAG, "forcing audio profile GAMING_MODE + GAME_AUDIO_RECORDING_ON");
                        // The boolean argument carries the game-audio-recording choice: true for
                        // the _ON value, false for _OFF.
                        mApp.ForceAudioProfileGamingMode(true);
                    } else if (profileAndGameAudioRecordingVal.compareToIgnoreCase("GAMING_MODE_AND_GAME_AUDIO_RECORDING_OFF") == 0) {
                        Log.i(TAG, "forcing audio profile GAMING_MODE + GAME_AUDIO_RECORDING_OFF");
                        mApp.ForceAudioProfileGamingMode(false);
                    }
                }

                String setAptxAdaptive96KHzSampleRate = "SetAptxAdaptive96KHzSampleRate";
                String setAptxAdaptive96KHzSampleRateVal = getIntent().getExtras().getString(setAptxAdaptive96KHzSampleRate);
                String ON = "ON";
                String OFF = "OFF";
                if (!TextUtils.isEmpty(setAptxAdaptive96KHzSampleRateVal)) {
                    if (setAptxAdaptive96KHzSampleRateVal.compareToIgnoreCase(ON) == 0) {
                        Log.i(TAG, "setting SetAptxAdaptive96KHzSampleRate : " + setAptxAdaptive96KHzSampleRateVal);
                        mApp.SetAptxAdaptive96KHzSampleRate(ON);
                    } else if (setAptxAdaptive96KHzSampleRateVal.compareToIgnoreCase(OFF) == 0) {
                        Log.i(TAG, "setting SetAptxAdaptive96KHzSampleRate : " + setAptxAdaptive96KHzSampleRateVal);
                        mApp.SetAptxAdaptive96KHzSampleRate(OFF);
                    } else {
                        Log.e(TAG, "invalid SetAptxAdaptive96KHzSampleRate value : " + setAptxAdaptive96KHzSampleRateVal);
                    }

                    // The application is told that preferences changed whenever the value was
                    // non-empty, including after an invalid value that set nothing.
                    mApp.alsPreferencesUpdated();
                }
                String setAptxAndAptxHdPriority = "SetAptxAndAptxHdPriority";
                String setAptxAndAptxHdPriorityVal = getIntent().getExtras().getString(setAptxAndAptxHdPriority);
                String DEFAULT = "DEFAULT";
                String APTX = "APTX";
                String APTX_HD = "APTX_HD";
                // Accepts DEFAULT, APTX or APTX_HD in any case and passes on the upper-case
                // constant, not the caller's spelling.
                if (!TextUtils.isEmpty(setAptxAndAptxHdPriorityVal)) {
                    if (setAptxAndAptxHdPriorityVal.compareToIgnoreCase(DEFAULT) == 0) {
                        Log.i(TAG, "setting SetAptxAndAptxHdPriority : " + setAptxAndAptxHdPriorityVal);
                        mApp.SetAptxAndAptxHdPriority(DEFAULT);
                    } else if (setAptxAndAptxHdPriorityVal.compareToIgnoreCase(APTX) == 0) {
                        Log.i(TAG, "setting SetAptxAndAptxHdPriority : " + setAptxAndAptxHdPriorityVal);
                        mApp.SetAptxAndAptxHdPriority(APTX);
                    } else if (setAptxAndAptxHdPriorityVal.compareToIgnoreCase(APTX_HD) == 0) {
                        Log.i(TAG, "setting SetAptxAndAptxHdPriority : " + setAptxAndAptxHdPriorityVal);
                        mApp.SetAptxAndAptxHdPriority(APTX_HD);
                    } else {
                        Log.e(TAG, "invalid SetAptxAndAptxHdPriority value : " + setAptxAndAptxHdPriorityVal);
                    }

                    mApp.alsPreferencesUpdated();
                }

                String setAudioProfileOverride = "SetAudioProfileOverride";
                String setAudioProfileOverrideVal = getIntent().getExtras().getString(setAudioProfileOverride);
                if (!TextUtils.isEmpty(setAudioProfileOverrideVal)) {
                    if (setAudioProfileOverrideVal.compareToIgnoreCase("AUTO_ADJUST") == 0) {
                        Log.i(TAG, "setting SetAudioProfileOverride : " + setAudioProfileOverrideVal);
                        // The canonical upper-case string is passed on, so "gaming_mode" from the
                        // Intent reaches the app as "GAMING_MODE".
                        mApp.SetAudioProfileOverride("AUTO_ADJUST");
                    } else if (setAudioProfileOverrideVal.compareToIgnoreCase("GAMING_MODE") == 0) {
                        Log.i(TAG, "setting SetAudioProfileOverride : " + setAudioProfileOverrideVal);
                        mApp.SetAudioProfileOverride("GAMING_MODE");
                    } else if (setAudioProfileOverrideVal.compareToIgnoreCase("HIGH_QUALITY") == 0) {
                        Log.i(TAG, "setting SetAudioProfileOverride : " + setAudioProfileOverrideVal);
                        mApp.SetAudioProfileOverride("HIGH_QUALITY");
                    } else {
                        Log.e(TAG, "invalid SetAudioProfileOverride value : " + setAudioProfileOverrideVal);
                    }

                    mApp.alsPreferencesUpdated();
                }

                String key = "SendEventPlaybackConfigChanged";
                String fl = getIntent().getExtras().getString(key);
                // Any non-empty value triggers the event; the value itself is only logged.
                if (!TextUtils.isEmpty(fl)) {
                    mApp.SendEventPlaybackConfigChanged();
                    Log.i(TAG,"SendEventPlaybackConfigChanged: " + key + " = " + fl);
                }

                key = "SendEventRecordingConfigChanged";
                fl = getIntent().getExtras().getString(key);
                if (!TextUtils.isEmpty(fl)) {
                    mApp.SendEventRecordingConfigChanged();
                    Log.i(TAG,"SendEventRecordingConfigChanged: " + key + " = " + fl);
                }

                String setSystemAudioRecording = "SetSystemAudioRecording";
                String setSystemAudioRecordingVal = getIntent().getExtras().getString(setSystemAudioRecording);
                String SYSTEM_AUDIO_RECORDING_OFF = "OFF";
                // Unlike the codec and override keys, this one does not call alsPreferencesUpdated
                // afterwards.
                if (!TextUtils.isEmpty(setSystemAudioRecordingVal)) {
                    if (setSystemAudioRecordingVal.compareToIgnoreCase("ON") == 0) {
                        Log.i(TAG, "setting SetSystemAudioRecording : " + setSystemAudioRecordingVal);
                        mApp.SetSystemAudioRecording(true);
                    } else if (setSystemAudioRecordingVal.compareToIgnoreCase(SYSTEM_AUDIO_RECORDING_OFF) == 0) {
                        Log.i(TAG, "setting SetSystemAudioRecording : " + setSystemAudioRecordingVal);
                        mApp.SetSystemAudioRecording(false);
                    } else {
                        Log.e(TAG, "invalid SetSystemAudioRecording value : " + setSystemAudioRecordingVal);
                    }

                }

                //aptxAdaptiveR2x2 support config
                String aascStr = getIntent().getExtras().getString("SendTestAptxAdaptiveR2x2SupportConfig");
                if (!TextUtils.isEmpty(aascStr)) {
                    // The value is 0 for an unrecognised string, 1 for NOT_AVAILABLE and 2 for
                    // AVAILABLE; 0 is still sent.
                    int val = 0;
                    try {
                        if (aascStr.compareToIgnoreCase("APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE") == 0) {
                            Log.i(TAG, "SendTestAptxAdaptiveR2x2SupportConfig APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE");
                            val = 1;
                        } else if (aascStr.compareToIgnoreCase("APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE") == 0) {
                            Log.i(TAG, "SendTestAptxAdaptiveR2x2SupportConfig APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE");
                            val = 2;
                        }
                        mApp.SendTestAptxAdaptiveR2x2SupportConfig(val);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "SendTestAptxAdaptiveR2x2SupportConfig invalid value: " + aascStr);
                    }
                }
                //qhs support config
                String qscStr = getIntent().getExtras().getString("SendTestQhsSupportConfig");
                if (!TextUtils.isEmpty(qscStr)) {
                    // The same mapping applies: 0 when unrecognised, 1 for
                    // QHS_SUPPORT_NOT_AVAILABLE, 2 for QHS_SUPPORT_AVAILABLE, and the call is made
                    // in all three cases.
                    int val = 0;
                    try {
                        if (qscStr.compareToIgnoreCase("QHS_SUPPORT_NOT_AVAILABLE") == 0) {
                            Log.i(TAG, "SendTestQhsSupportConfig QHS_SUPPORT_NOT_AVAILABLE");
                            val = 1;
                        } else if (qscStr.compareToIgnoreCase("QHS_SUPPORT_AVAILABLE") == 0) {
                            Log.i(TAG, "SendTestQhsSupportConfig QHS_SUPPORT_AVAILABLE");
                            val = 2;
                        }
                        mApp.SendTestQhsSupportConfig(val);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "SendTestQhsSupportConfig invalid value: " + qscStr);
                    }
                }
                //LE audio config
                String lacStr = getIntent().getExtras().getString("SendTestLeAudioConfig");
                if (!TextUtils.isEmpty(lacStr)) {
                    // The mapping is 1 for not available, 2 for available but not licensed, 3 for
                    // licensed, and 0 for anything else, which is still passed to
                    // SendTestLeAudioConfig.
                    int val = 0;
                    try {
                        if (lacStr.compareToIgnoreCase("LE_AUDIO_NOT_AVAILABLE") == 0) {
                            Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_NOT_AVAILABLE");
                            val = 1;
                        } else if (lacStr.compareToIgnoreCase("LE_AUDIO_AVAILABLE_NOT_LICENSED") == 0) {
                            Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_AVAILABLE_NOT_LICENSED");
                            val = 2;
                        } else if (lacStr.compareToIgnoreCase("LE_AUDIO_AVAILABLE_LICENSED") == 0) {
                            Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_AVAILABLE_LICENSED");
                            val = 3;
                        }
                        mApp.SendTestLeAudioConfig(val);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "SendTestLeAudioConfig invalid value: " + lacStr);
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception's string form is logged; the commands already applied stay in
            // effect.
            Log.e(TAG,"Exception: "+e);
        }
        // Called after every path, including a locked user and a caught exception, so the activity
        // never stays open.
        finish();
    }
}
