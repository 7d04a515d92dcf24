/*
 * Forwards every broadcast it receives to the aptxalsNotify job by retargeting the intent to that
 * class and enqueuing it as work.
 */
package com.qualcomm.qtil.aptxals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class aptxalsNotifyReceiver extends BroadcastReceiver {
    private static final String TAG = "aptxalsNotifyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, aptxalsNotify.class);
        aptxalsNotify.enqueueWork(context, intent);
    }
}
