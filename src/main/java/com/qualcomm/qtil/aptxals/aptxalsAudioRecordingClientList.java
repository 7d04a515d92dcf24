/*
 * Tracks the processes that are recording audio, each as a pid, an app id and three flags (focus,
 * audio device connected, game audio recording). Callers rebuild the list with Add, prune it with
 * Remove and mark the foreground entry with SetFocused, then query it for focus and game-recording
 * state. App ids that ever used game audio recording go into a separate cache that Clear and
 * Remove leave untouched, so that history outlives the list entries. Static helpers map between
 * pids, process names and app ids through the running-process list of the ActivityManager that the
 * constructor stores.
 */
package com.qualcomm.qtil.aptxals;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class aptxalsAudioRecordingClientList {
    private static final String TAG = "aptxalsAudioRecordingClientList";

    Context mContext = null;

    private boolean mBuiltInTestsPassed = false;
    /**
     * Static, so each new instance overwrites it and the static pid/app-id helpers use whichever
     * manager was stored last; before any instance exists those helpers return "" or 0.
     */
    private static ActivityManager mActivityMgr = null;

    private List<aptxalsAudioRecordingClient> mList;

    private List<String> mAppIdUsedGameAudioRecordingCache;

    /**
     * If the ActivityManager cannot be obtained, the list is still usable, but mBuiltInTestsPassed
     * stays false and dump prints only the failure line.
     */
    public aptxalsAudioRecordingClientList(Context context) {
        mList = new ArrayList<aptxalsAudioRecordingClient>();
        mAppIdUsedGameAudioRecordingCache = new ArrayList<String>();
        mContext = context;
        mActivityMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityMgr == null) {
            Log.e(TAG,"unable to get handle to ActivityManager");
            return;
        }
        mBuiltInTestsPassed = true;
    }

    /**
     * Only the client list is emptied; the game-recording app id cache is kept.
     */
    public void Clear() {
        mList.clear();
    }

    public boolean IsEmpty() {
        if (mList == null)
            return true;
        return mList.size() == 0;
    }

    public int Count() {
        if (mList == null)
            return 0;
        return mList.size();
    }

    /**
     * Matches on pid or on app id, so several entries can gain focus at once, for example two
     * processes of the same app; every non-matching entry loses focus. Returns true if at least
     * one entry matched.
     */
    public boolean SetFocused(int pid, String appId) {
        boolean ok = false;
        for (aptxalsAudioRecordingClient c : mList) {
            if ((c.mPid == pid) || (c.mAppId.equals(appId))) {
                c.mHasFocus = true;
                ok = true;
            } else {
                c.mHasFocus = false;
            }
        }
        return ok;
    }

    /**
     * No duplicate check is made, so adding the same pid twice gives two entries.
     */
    void Add(int pid, String appId, boolean AudioDeviceConnected) {
        aptxalsAudioRecordingClient c = new aptxalsAudioRecordingClient(pid, appId, AudioDeviceConnected);
        mList.add(c);
    }

    public boolean IsSystemAudioRecordingAudioDeviceConnected() {
        for (aptxalsAudioRecordingClient c : mList) {
            if (!c.mAudioDeviceConnected) {
                return true;
            }
        }
        return false;
    }

    public boolean Contains(int pid) {
        boolean ok = false;
        for (aptxalsAudioRecordingClient c : mList) {
            if (c.mPid == pid) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Keeps only clients whose pid appears in pidList and drops the rest, so pidList is the set of
     * pids still active. Matches are gathered first and removed afterwards, because removing
     * inside the for-each loop would throw ConcurrentModificationException.
     */
    public void Remove(List<Integer> pidList) {
        List<aptxalsAudioRecordingClient> removePidList = new ArrayList<aptxalsAudioRecordingClient>();
        try {
            for (aptxalsAudioRecordingClient c : mList) {
                // mPid is autoboxed to Integer, so contains compares values, not references.
                if (!pidList.contains(c.mPid)) {
                    removePidList.add(c);
                }
            }
            mList.removeAll(removePidList);
        } catch(Exception e) {
            Log.e(TAG,"Exception: " + e.toString());
        }
    }

    /**
     * Returns the full process name, including any ":" suffix, or "" when the pid is not running
     * or no manager is available.
     */
    public static String getAppNameByPID(int pid) {
        if (mActivityMgr == null) return "";

        for (ActivityManager.RunningAppProcessInfo pi : mActivityMgr.getRunningAppProcesses()) {
            if(pi.pid == pid) {
                return pi.processName;
            }
        }
        return "";
    }

    public static String getAppIdByPID(int pid) {
        if (mActivityMgr == null) return "";

        for (ActivityManager.RunningAppProcessInfo pi : mActivityMgr.getRunningAppProcesses()) {
            if (pi.pid == pid) {
                // Process names may carry a ":" suffix for secondary processes; the first token is
                // the app id, so "com.example.app:remote" gives "com.example.app".
                StringTokenizer st = new StringTokenizer(pi.processName, ":");
                // An empty process name has no tokens; the search moves on and can end with "".
                if (!st.hasMoreTokens()) continue;
                String appId = st.nextToken();
                return appId;
            }
        }
        return "";
    }

    /**
     * Returns the pid of the first running process whose name, before any ":", equals appId; 0
     * means no match.
     */
    public static int getPidByAppId(String appId) {
        if (mActivityMgr == null) return 0;

        for (ActivityManager.RunningAppProcessInfo pi : mActivityMgr.getRunningAppProcesses()) {
            StringTokenizer st = new StringTokenizer(pi.processName, ":");
            if (!st.hasMoreTokens()) continue;
            String processPackageName = st.nextToken();
            if (appId.equals(processPackageName)) {
               return pi.pid;
            }
        }
        return 0;
    }

    /**
     * Records the app id once in the cache, then flags every current entry with that app id;
     * entries added later with that app id start unflagged, though GetUsedGameAudioRecording still
     * reports true for it.
     */
    public void SetUsedGameAudioRecording(String appId) {
        if (!mAppIdUsedGameAudioRecordingCache.contains(appId)) {
            mAppIdUsedGameAudioRecordingCache.add(appId);
        }
        for (aptxalsAudioRecordingClient c : mList) {
            if (c.mAppId.equals(appId)) {
                c.mGameAudioRecording = true;
            }
        }
    }

    public boolean GetUsedGameAudioRecording(String appId) {
        if (mAppIdUsedGameAudioRecordingCache.contains(appId)) {
            return true;
        }
        return false;
    }

    /**
     * True only when an entry for this app id also holds focus from SetFocused.
     */
    public boolean IsForegroundAppAudioRecording(String appId) {
        for (aptxalsAudioRecordingClient c : mList) {
            if (c.mAppId.equals(appId) && c.mHasFocus) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some unfocused entry has been flagged by SetUsedGameAudioRecording.
     */
    public boolean HasBackgroundAppGameAudioRecording() {
        for (aptxalsAudioRecordingClient c : mList) {
            if ((!c.mHasFocus) && (c.mGameAudioRecording)) {
                return true;
            }
        }
        return false;
    }

    public void dump(IndentingPrintWriter ipw) {
        ipw.println("aptxalsAudioRecordingClientList (" + mList.size() + "):");
        if (!mBuiltInTestsPassed) {
            ipw.println("Built-in tests failed");
            return;
        }
        if (mList.size() < 1) {
            return;
        }

        ipw.increaseIndent();
        // Columns line up with the row format below; the extra tabs pad the boolean columns.
        ipw.println("Pid\tFocus\tAudioDevCon\tGMAudioRec\tUsedGMAudioRec\tProcessName\t");
        for (aptxalsAudioRecordingClient c : mList) {
            ipw.println("" + c.mPid + "\t" + (c.mHasFocus ? "yes" : "no") + "\t" +
                                                c.mAudioDeviceConnected + "\t\t" + c.mGameAudioRecording + "\t\t" +
                                                (GetUsedGameAudioRecording(c.mAppId) ? "yes" : "  ") + "\t\t" + getAppNameByPID(c.mPid));
        }
        ipw.println("");
        ipw.decreaseIndent();
    }

    /**
     * Inner class; its fields are read and written directly by the enclosing list.
     */
    private class aptxalsAudioRecordingClient {
        int mPid;
        String mAppId;
        boolean mHasFocus;
        boolean mAudioDeviceConnected;
        boolean mGameAudioRecording;

        public aptxalsAudioRecordingClient(int pid, String appId, boolean AudioDeviceConnected) {
            mPid = pid;
            mAppId = appId;
            mHasFocus = false;
            mAudioDeviceConnected = AudioDeviceConnected;
            mGameAudioRecording = false;
            Log.i(TAG, "created new aptxalsAudioRecordingClient, pid:" + pid + " appId: " + appId + " AudioDeviceConnected: " + AudioDeviceConnected);
        }
    };
}
