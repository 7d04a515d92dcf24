/*
 * Collects usage counters and memory-use samples for the current process, as a Handler that keeps
 * rescheduling itself. The constructor records a start time and the process id, then takes a first
 * sample at once. Each sample goes into a ten-slot ring buffer and updates the running minimum and
 * maximum. It then posts a message six minutes ahead, which handleMessage routes back into
 * sampling, so the chain continues while the Handler's Looper runs. The public event methods only
 * bump counters, and dump prints those counters with a memory summary computed from the buffer.
 */
package com.qualcomm.qtil.aptxals;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

/**
 * The implicit call to Handler's no-argument constructor binds this object to the Looper of the
 * constructing thread, so sampling runs on that thread; constructing it on a thread without a
 * Looper throws.
 */
public class aptxalsStats extends Handler {

    private static final String TAG = "aptxalsStats";
    private Context mContext = null;
    private ActivityManager mActivityManager = null;
    private Handler mHandler = null;
    private int[] mpids;
    /**
     * Ring buffer of the last uss_size samples in KB; a value of 0 means the slot is empty, and
     * getAverageUss relies on this.
     */
    private long[] uss_values;
    private int uss_index = 0;
    private long max_uss = 0;
    /**
     * Starts far above any real sample so the first reading always becomes the minimum.
     */
    private long min_uss = 1000000000;

    private static final int uss_size = 10;
    private static final int EVENT_GET_PERIODIC_STATS = 0;
    private static final int EVENT_PERIOD_MS = 360000;   // 6 minutes

    /**
     * The counters are static, so every instance adds to and reports the same totals, and they
     * outlive any single instance; startTime is static too and is reset by each constructor.
     */
    private static int countAudioProfileHighQuality = 0;
    private static int countAudioProfileGamingMode  = 0;
    private static int countAudioProfileHighQualityForced = 0;
    private static int countAudioProfileGamingModeForced  = 0;
    private static int countBTAdapterOnEvents = 0;
    private static int countA2DPConnectionEvents = 0;
    private static int countA2DPPlayingStateChangedEvents = 0;
    private static long startTime = 0;

    public aptxalsStats(Context context) {
        startTime = SystemClock.elapsedRealtime();
        mpids = new int[1];
        mpids[0] = android.os.Process.myPid();
        uss_values = new long[uss_size];
        for (int i = 0; i < uss_size; i++) {
            uss_values[i] = 0;
        }
        mContext = context;
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the first sample immediately and posts the first delayed message, which starts the
        // periodic chain.
        getPeriodicStats();
    }

    public void SetAudioProfileHighQuality() {
        countAudioProfileHighQuality += 1;
    }

    public void SetAudioProfileGamingMode() {
        countAudioProfileGamingMode += 1;
    }

    public void SetAudioProfileHighQualityForced() {
        countAudioProfileHighQualityForced += 1;
    }

    public void SetAudioProfileGamingModeForced() {
        countAudioProfileGamingModeForced += 1;
    }

    public void BTAdapterOnEvent() {
        countBTAdapterOnEvents += 1;
    }

    public void A2DPConnectionEvent() {
        countA2DPConnectionEvents += 1;
    }

    public void A2DPPlayingStateChangedEvent() {
        countA2DPPlayingStateChangedEvents += 1;
    }


    /**
     * Queries memory for this process only and returns its total private dirty size in KB; it
     * returns 0 when there is no ActivityManager, no entry, a negative value or an exception.
     */
    private long getUss() {
        long uss = 0;
        if (mActivityManager == null) {
            Log.e(TAG,"unable to get handle to ActivityManager");
            return uss;
        }
        try {
            Debug.MemoryInfo[] memArray = mActivityManager.getProcessMemoryInfo(mpids);
            if (memArray.length > 0) {
                long pd = memArray[0].getTotalPrivateDirty();
                if (pd >= 0) {
                    uss = pd;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uss;
    }

    private void getPeriodicStats() {
        long cur_uss = getUss();
        // The index wraps after slot 9: after the tenth sample uss_index reaches 10 and resets to
        // 0, so the eleventh sample overwrites the first.
        uss_values[uss_index++] = cur_uss;
        if (uss_index == uss_size) uss_index = 0;

        if (cur_uss > max_uss) max_uss = cur_uss;
        // A failed read returns 0, and that 0 still becomes the minimum, although the average
        // skips it.
        if (cur_uss < min_uss) min_uss = cur_uss;

        // Exactly one follow-up message is queued per call and none is ever removed, so sampling
        // repeats every EVENT_PERIOD_MS for as long as the Looper lives.
        Message msg_delayed = obtainMessage(EVENT_GET_PERIODIC_STATS);
        sendMessageDelayed(msg_delayed,EVENT_PERIOD_MS);
    }

    /**
     * Averages only the non-zero slots, using integer division; for example, samples 4000 and 5001
     * with eight empty slots give 9001 / 2 = 4500, and it returns 0 if no slot is filled.
     */
    private long getAverageUss() {
        long uss_sum = 0;
        int num_values = 0;
        for (int i = 0; i < uss_size; i++) {
            long uss = uss_values[i];
            if (uss == 0) continue;
            num_values++;
            uss_sum+=uss;
        }
        if (num_values > 0) {
            return uss_sum / num_values;
        }
        return 0;
    }


    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case EVENT_GET_PERIODIC_STATS:
                getPeriodicStats();
                break;
            default:
                break;
        }
    }

    public void dump(IndentingPrintWriter ipw) {
        ipw.println("aptxalsStats:");
        ipw.increaseIndent();
        // uptimeMillis stops during deep sleep, while the process uptime below is an
        // elapsedRealtime difference that includes sleep, so the two values are not comparable.
        ipw.println("Device uptime:  " + SystemClock.uptimeMillis());
        long processUptime = SystemClock.elapsedRealtime() - startTime;
        ipw.println("Process uptime: " + processUptime);
        ipw.println("BT Adapter On Events: " + countBTAdapterOnEvents);
        ipw.println("A2DP ConnectionEvents: " + countA2DPConnectionEvents);
        ipw.println("A2DP Playing State Changed Events: " + countA2DPPlayingStateChangedEvents);
        ipw.println("Audio Profile High Quality Events: " + countAudioProfileHighQuality);
        ipw.println("Audio Profile Gaming Mode Events: " + countAudioProfileGamingMode);
        // The forced-profile counters are printed only when at least one of them is non-zero.
        if ((countAudioProfileHighQualityForced != 0) || (countAudioProfileGamingModeForced != 0)) {
            ipw.println("Audio Profile High Quality Forced Events: " + countAudioProfileHighQualityForced);
            ipw.println("Audio Profile Gaming Mode Forced Events: " + countAudioProfileGamingModeForced);
        }

        ipw.println("Memory USS (KB): ");
        ipw.increaseIndent();
        // Current is a fresh read that is not stored in the buffer and does not update the maximum
        // or minimum.
        ipw.println("Current: " + getUss());
        ipw.println("Maximum: " + max_uss);
        ipw.println("Minimum: " + min_uss);
        ipw.println("Average: " + getAverageUss() + "  ( of previous " + uss_size + " samples)");
        ipw.println("Sampling interval (sec): " + (EVENT_PERIOD_MS / 1000));
        ipw.decreaseIndent();
        ipw.decreaseIndent();
    }
}
