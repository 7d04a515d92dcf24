/*
 * Reports screen on/off changes to the application through UpdateScreenMode. Every action goes
 * through this Handler's message queue: SetEnabled posts enable or disable, and the broadcast
 * receiver posts screen events, so registration and state updates run one at a time on the looper
 * of the thread that created the monitor. enable registers for the screen broadcasts and also
 * checks the displays once, because the broadcasts arrive only on a change.
 */
package com.qualcomm.qtil.aptxals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;

import com.android.internal.util.IndentingPrintWriter;

public class aptxalsScreenMonitor extends Handler {
    private static final String TAG = "aptxalsScreenMonitor";

    Context mContext = null;

    private static final int EVENT_SCREEN_ON = 0;
    private static final int EVENT_SCREEN_OFF = 1;
    private static final int EVENT_ENABLE = 2;
    private static final int EVENT_DISABLE = 3;

    private BroadcastReceiver mReceiver = null;
    /**
     * Static, so enabled state is shared by every instance of this class.
     */
    private static boolean mEnabled = false;
    private aptxalsApplication mApp = null;
    private DisplayManager mDisplayManager = null;

    aptxalsScreenMonitor(Context context) {
        // Binds the handler to the looper of the constructing thread, which therefore must have
        // one.
        super();

        mContext = context;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // On this early return mApp stays null; enable then also returns early because
        // mDisplayManager is null.
        if (mDisplayManager == null) {
            Log.e(TAG,"unabled to get handle to DisplayManager");
            return;
        }

        mApp = (aptxalsApplication) mContext;

        Log.d(TAG,"creation complete");
    }

    public void SetEnabled(boolean enable) {
        if (enable) {
            Message m = this.obtainMessage(EVENT_ENABLE);
            this.sendMessage(m);
        } else {
            Message m = this.obtainMessage(EVENT_DISABLE);
            this.sendMessage(m);
        }
    }

    private void enable() {

        // Guards against registering the receiver twice when enable is posted repeatedly.
        if (mEnabled) return;
        if (mDisplayManager == null) return;

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenMonitorBroadcastReceiver();
        mContext.registerReceiver(mReceiver, screenStateFilter);

        boolean screenOn = false;

        // The screen counts as on if at least one display reports STATE_ON, for example a second
        // display while the built-in one is off.
        for (Display display : mDisplayManager.getDisplays()) {
            if (display.getState() == Display.STATE_ON)
                screenOn = true;
        }

        mApp.UpdateScreenMode(screenOn);

        mEnabled = true;
    }

    private void disable() {
        if (!mEnabled) return;

        mEnabled = false;

        // Screen events already queued are removed so none reach the application after disable.
        mContext.unregisterReceiver(mReceiver);
        removeMessages(EVENT_SCREEN_ON);
        removeMessages(EVENT_SCREEN_OFF);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case EVENT_SCREEN_ON:
            Log.d(TAG, "EVENT_SCREEN_ON");
            mApp.UpdateScreenMode(true);
            break;

        case EVENT_SCREEN_OFF:
            Log.d(TAG, "EVENT_SCREEN_OFF");
            mApp.UpdateScreenMode(false);
            break;

        case EVENT_ENABLE:
            enable();
            break;

        case EVENT_DISABLE:
            disable();
            break;

        default:
            break;
        }
    }

    public void dump(IndentingPrintWriter ipw) {
        ipw.println("aptxalsScreenMonitor:");
        ipw.increaseIndent();

        if (!mEnabled) ipw.println("disabled:");
        else {
            ipw.println("Screen on=" + (mApp.IsScreenOn() ? "yes" : "no"));
        }

        ipw.decreaseIndent();
    }

    private class ScreenMonitorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receiver callbacks only post messages, so the application is updated on the
            // handler's thread.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Message m = obtainMessage(EVENT_SCREEN_OFF);
                sendMessage(m);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Message m = obtainMessage(EVENT_SCREEN_ON);
                sendMessage(m);
            }
        }
    }
}
