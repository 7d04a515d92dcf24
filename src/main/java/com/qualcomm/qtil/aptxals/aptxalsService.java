/*
 * Bound service that receives settings from clients through a Messenger. onBind returns the
 * Messenger's binder only for the aptxalsService action, and each message must carry an Intent in
 * its obj field. IncomingHandler uses the intent's action to pick a string extra, passes it to the
 * matching setter on the application, and then calls the matching notification method. dump is
 * forwarded to the application.
 */
package com.qualcomm.qtil.aptxals;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class aptxalsService extends Service {

    private static final String TAG = "aptxalsService";
    private static final String    APTXALS_SERVICE = "com.qualcomm.qtil.aptxals.aptxalsService";

    Messenger mMessenger;

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        aptxalsApplication app = (aptxalsApplication)getApplicationContext();
        app.dump(fd, writer, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind: " + intent);
        // Binds with any other action get null, so those clients get no connection; each matching
        // bind creates a new Messenger and handler.
        if (APTXALS_SERVICE.equals(intent.getAction())) {
            mMessenger = new Messenger(new IncomingHandler(this));
            return mMessenger.getBinder();
        }
        return null;
    }

    class IncomingHandler extends Handler {

        private Context applicationContext;

        IncomingHandler(Context context) {
            applicationContext = context.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            // Uses the enclosing service's application context, which must be the
            // aptxalsApplication.
            Context context = getApplicationContext();
            aptxalsApplication app = (aptxalsApplication) context;
            Intent intent = (Intent) msg.obj;

            Log.i(TAG, "handleMessage: " + intent);
            String action = intent.getAction();
            Log.i(TAG, "handleMessage action: " + action);
            switch (action) {

                case "ACTION_ACU_APTX_AND_APTX_HD_PRIORITY": {
                    String aptx_and_aptx_hd_priority =
                    intent.getStringExtra("aptx_and_aptx_hd_priority");
                    app.SetAptxAndAptxHdPriority(aptx_and_aptx_hd_priority);
                    app.acuPreferencesUpdated();
                    break;
                }

                case "ACTION_ACU_APTX_ADAPTIVE_96KHZ_SAMPLE_RATE": {
                    String aptx_adaptive_96khz_sample_rate =
                    intent.getStringExtra("aptx_adaptive_96khz_sample_rate");
                    app.SetAptxAdaptive96KHzSampleRate(aptx_adaptive_96khz_sample_rate);
                    app.acuPreferencesUpdated();
                    break;
                }

                case "ACTION_ACU_AUDIO_PROFILE_OVERRIDE": {
                    String audio_profile_override =
                    intent.getStringExtra("audio_profile_override");
                    app.SetAudioProfileOverride(audio_profile_override);
                    app.acuPreferencesUpdated();
                    break;
                }

                // Unlike the other settings, this one calls the list-specific update, which leads
                // to the profile preference list being stored.
                case "ACTION_ACU_APP_AUDIO_PROFILE_PREFERENCE_LIST": {
                    String app_audio_profile_preference_list =
                    intent.getStringExtra("app_audio_profile_preference_list");
                    app.SetAppAudioProfilePreferenceList(app_audio_profile_preference_list);
                    app.acuAppAudioProfilePreferenceListUpdated();
                    break;
                }

                // Unknown actions are logged and passed to the base Handler.
                default: {
                    Log.e(TAG, "handleMessage unknown action: " + action);
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }
}
