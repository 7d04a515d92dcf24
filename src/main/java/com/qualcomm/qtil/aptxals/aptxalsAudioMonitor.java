/*
 * Watches Bluetooth audio devices, active playback and recording sessions, spatializer state and
 * app focus, and from them picks an audio profile (high quality or gaming), a sample rate and
 * recording modes, which it pushes into the owning aptxalsApplication. Each source (AudioManager
 * callbacks, the UID importance listener, the device callback and the spatializer listeners) only
 * posts a message, and handleMessage runs the work on this Handler's looper. Playback and
 * recording sessions are kept in two client lists that checkFocusedProcess compares against the
 * focused package. The recording monitor starts in the constructor. The playback and spatializer
 * monitors start only through their Set...Enabled calls. Once the playback monitor is registered,
 * focus is rechecked every UPDATE_INTERVAL_MS.
 */
package com.qualcomm.qtil.aptxals;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityTaskManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.Spatializer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * aptxalsAudioMonitor
 *
 * Class to monitor audio playback, recording and spatializer changes
 */
public class aptxalsAudioMonitor extends Handler
{
    private static final String TAG = "aptxalsAudioMonitor";
    private static final boolean VDBG = false;
    private static final boolean DBG = false;
    /**
     * Delay before checkFocusedProcess runs again while playback monitoring is registered: 1000 ms
     * gives one focus check per second, on top of the event-driven checks.
     */
    private static long UPDATE_INTERVAL_MS = 1000L;

    /**
     * These strings are compared with the per-app preference from the profile preference file,
     * with the application's profile override and with the APTX/APTX_HD priority string, so they
     * must match the values those sources return.
     */
    private static final String AUTO_ADJUST = "AUTO_ADJUST";
    private static final String HIGH_QUALITY = "HIGH_QUALITY";
    private static final String GAMING_MODE = "GAMING_MODE";
    private static final String APTX = "APTX";
    private static final String APTX_HD = "APTX_HD";

    /**
     * Static and written only by handleAudioDeviceChanged; true while any A2DP or BLE headset
     * device is listed. It gates the UID importance listener, the playback callback and the
     * recording-driven focus checks.
     */
    private static boolean mAudioDeviceConnected = false;

    /**
     * These fields are static, so they are shared by every instance, and each constructor call
     * overwrites them.
     */
    private static ActivityManager mActivityMgr = null;
    private static AudioManager mAudioMgr = null;
    private static AudioDeviceMonitor mAudioDeviceMonitor = null;
    private static AudioPlaybackConfigsMonitor mAPCMonitor = null;
    private static AudioRecordingConfigsMonitor mARCMonitor = null;
    private static Spatializer mSpatializer = null;
    /**
     * The registration flags make each enable and disable step idempotent. They also decide
     * whether the focus check reschedules itself and which sections dump prints.
     */
    private static boolean mAudioPlaybackRegisteredListeners = false;
    private static boolean mAudioRecordingRegisteredListeners = false;
    private static boolean mSpatializerRegisteredListener = false;
    /**
     * Cast from the constructor's context; every decision is delivered through its setters, and
     * codec and capability queries go to it.
     */
    private static aptxalsApplication mApp = null;
    Context mContext = null;

    private HeadTrackerAvailableListener mHeadTrackerAvailableListener = null;
    private ExecutorService mHeadTrackerExecutor = null;

    private SpatializerStateChangedListener mSpatializerStateChangedListener = null;
    private ExecutorService mSpatializerStateExecutor = null;

    /**
     * Rebuilt from the active playback and recording configurations; checkFocusedProcess marks the
     * focused app's entries in them and reads per-app history such as earlier 96 kHz or gaming
     * use.
     */
    private aptxalsAudioPlaybackClientList mAudioPlaybackClientList = null;
    private aptxalsAudioRecordingClientList mAudioRecordingClientList = null;
    private String mFocusedPackageName = "";
    /**
     * Holds the package whose preference was last loaded, so mProfilePref is reloaded only when
     * focus moves to a different package.
     */
    private String mPrevFocusedPackageName = "";
    private String mProfilePref = "";
    /**
     * The spatializer fields are written from the listener executor threads as well as from the
     * handler.
     */
    private boolean mIsSpatializerEnabled = false;
    private boolean mIsSpatializerAvailable = false;
    private boolean mIsHeadTrackerAvailable = false;
    /**
     * Results of the last decision, kept for dump and cleared when the matching monitor is
     * disabled or no focused package is found.
     */
    private boolean mFocusedPackageFound = false;
    private boolean mFocusedAppWithAudioPlayback = false;
    private boolean mFocusedAppUsingFastMixer = false;
    private boolean mFocusedAppUsingHighSampleRate = false;
    private boolean mForegroundAppAudioFormat16bit = false;
    private boolean mBackgroundAppAudioFormat16bit = false;
    private boolean mForegroundAppSpatialAudioTrack = false;
    private boolean mBackgroundAppActiveSpatialAudioTrack = false;
    private boolean mSystemAudioRecording = false;
    private boolean mGamingAudioRecording = false;

    /**
     * Message codes dispatched by handleMessage; each must be distinct because removeMessages
     * works by code.
     */
    private static final int EVENT_PLAYBACK_CONFIG_CHANGED     = 0;
    private static final int EVENT_RECORDING_CONFIG_CHANGED     = 1;
    private static final int EVENT_APP_IMPORTANCE_CHANGED       = 2;
    private static final int EVENT_APP_CHECK_FOCUS              = 3;
    private static final int EVENT_AUDIO_DEVICE_CHANGED         = 4;
    private static final int EVENT_APTXALS_AUDIO_PLAYBACK_MONITOR_ENABLED   = 5;
    private static final int EVENT_APTXALS_AUDIO_PLAYBACK_MONITOR_DISABLED  = 6;
    private static final int EVENT_APTXALS_AUDIO_RECORDING_MONITOR_ENABLED  = 7;
    private static final int EVENT_APTXALS_AUDIO_RECORDING_MONITOR_DISABLED = 8;
    private static final int EVENT_APTXALS_SPATIALIZER_MONITOR_ENABLED  = 9;
    private static final int EVENT_APTXALS_SPATIALIZER_MONITOR_DISABLED = 10;

    /**
    * Activity manager listener to handle app importance changes.
    */

    private ActivityManager.OnUidImportanceListener mUidImportanceForegroundListener =
            new ActivityManager.OnUidImportanceListener()
    {
        // Forwards the change as EVENT_APP_IMPORTANCE_CHANGED with uid in arg1 and importance in
        // arg2. handleMessage ignores both and just rechecks focus. Changes are dropped while no
        // Bluetooth audio device is connected.
        @Override
        public void onUidImportance(int uid, int importance)
        {
            if(mAudioDeviceConnected == false)
                return;
            final Message msg = obtainMessage(EVENT_APP_IMPORTANCE_CHANGED);
            msg.arg1 = uid;
            msg.arg2 = importance;
            sendMessage(msg);
        }
    };

    /**
     * The context must be the aptxalsApplication, because it is cast to that type. If
     * ActivityManager is unavailable, the constructor returns before the device monitor and the
     * client lists are created and before recording monitoring is requested.
     */
    public aptxalsAudioMonitor(Context context)
    {
        mContext = context;

        mApp = (aptxalsApplication)context;

        mAudioMgr = new AudioManager(mContext);
        mAPCMonitor = new AudioPlaybackConfigsMonitor();
        mARCMonitor = new AudioRecordingConfigsMonitor();

        mActivityMgr = (ActivityManager)mContext.getSystemService(
            Context.ACTIVITY_SERVICE);
        if(mActivityMgr == null) {
            Log.e(TAG, "unable to get handle to ActivityManager");
            return;
        }

        // Creating the monitor registers the device callback and resets mAudioDeviceConnected to
        // false. The flag turns true only when handleAudioDeviceChanged runs for a device event.
        mAudioDeviceMonitor = new AudioDeviceMonitor();

        mAudioPlaybackClientList = new aptxalsAudioPlaybackClientList(mContext);
        mAudioRecordingClientList = new aptxalsAudioRecordingClientList(mContext);

        // Posted as a message, so registration happens later on the handler thread. Recording
        // monitoring starts here, while playback and spatializer monitoring wait for explicit
        // enable calls.
        SetAptxalsAudioRecordingMonitorEnabled(true);

        Log.d(TAG, "creation complete");
    }

    /**
     * Only posts the request, so registering, unregistering and the state reset are serialised
     * with event handling on the handler thread.
     */
    public void SetAptxalsAudioPlaybackMonitorEnabled(boolean enable) {
        if (enable) {
            final Message msg2 = obtainMessage(EVENT_APTXALS_AUDIO_PLAYBACK_MONITOR_ENABLED);
            sendMessage(msg2);
        } else {
            final Message msg2 = obtainMessage(EVENT_APTXALS_AUDIO_PLAYBACK_MONITOR_DISABLED);
            sendMessage(msg2);
        }
    }

    public void SetAptxalsAudioRecordingMonitorEnabled(boolean enable) {
        if (enable) {
            final Message msg2 = obtainMessage(EVENT_APTXALS_AUDIO_RECORDING_MONITOR_ENABLED);
            sendMessage(msg2);
        } else {
            final Message msg2 = obtainMessage(EVENT_APTXALS_AUDIO_RECORDING_MONITOR_DISABLED);
            sendMessage(msg2);
        }
    }

    /**
     * Enabling takes effect only while the adaptive codec is selected. Any other case posts a
     * disable, including enabled=true with another codec.
     */
    public void SetAptxalsSpatializerMonitorEnabled(boolean enabled) {
        if ( enabled && mApp.IsAptXAdaptiveSelected() ) {
            final Message msg2 = obtainMessage(EVENT_APTXALS_SPATIALIZER_MONITOR_ENABLED);
            sendMessage(msg2);
        } else {
            final Message msg2 = obtainMessage(EVENT_APTXALS_SPATIALIZER_MONITOR_DISABLED);
            sendMessage(msg2);
        }
    }

    /**
     * Removing any pending event first collapses bursts into one handling pass and restarts the
     * retry count at 0.
     */
    public void SendEventPlaybackConfigChanged() {
        Log.i(TAG, "SendEventPlaybackConfigChanged");

        removeMessages(EVENT_PLAYBACK_CONFIG_CHANGED);
        final Message msg = obtainMessage(EVENT_PLAYBACK_CONFIG_CHANGED);
        msg.arg1 = 0;
        sendMessage(msg);
    }

    /**
     * Same collapse-and-repost pattern as the playback event, for the recording configuration.
     */
    public void SendEventRecordingConfigChanged() {
        Log.i(TAG, "SendEventRecordingConfigChanged");

        removeMessages(EVENT_RECORDING_CONFIG_CHANGED);
        final Message msg = obtainMessage(EVENT_RECORDING_CONFIG_CHANGED);
        msg.arg1 = 0;
        sendMessage(msg);
    }

    /**
     * The callback is registered with this Handler, so callbacks run on its looper. The refresh
     * messages queued here are handled after this method returns. By then the registered flag is
     * set, so handlePlaybackConfigChanged does not discard them and the lists reflect current
     * sessions before any callback arrives.
     */
    private void aptxalsAudioPlaybackMonitorEnabled() {
        if ( !mAudioPlaybackRegisteredListeners ) {
            mAudioMgr.registerAudioPlaybackCallback(mAPCMonitor,this);
            SendEventRecordingConfigChanged();
            SendEventPlaybackConfigChanged();

            if(mActivityMgr != null &&
                mUidImportanceForegroundListener != null)
            {
                Log.i(TAG, "listening for app focus changed events");
                mActivityMgr.addOnUidImportanceListener(
                    mUidImportanceForegroundListener,
                    RunningAppProcessInfo.IMPORTANCE_VISIBLE);
                Log.i(TAG, "added mUidImportanceForegroundListener");
                mAudioPlaybackRegisteredListeners = true;
                Log.i(TAG, "listening for focus and audio playback changed events");
                // The first focus check starts the self-rescheduling loop that checkFocusedProcess
                // keeps alive once a second.
                final Message msg2 = obtainMessage(EVENT_APP_CHECK_FOCUS);
                sendMessage(msg2);
            }

        }
    }

    private void aptxalsAudioRecordingMonitorEnabled() {
        if ( !mAudioRecordingRegisteredListeners ) {
            // Registered with this Handler, so recording callbacks run on its looper. The posted
            // refresh fills the recording list from sessions already active.
            mAudioMgr.registerAudioRecordingCallback(mARCMonitor,this);
            SendEventRecordingConfigChanged();
            mAudioRecordingRegisteredListeners = true;

            Log.i(TAG, "listening for audio recording changed events");
        }
    }

    /**
     * A null spatializer is turned into an exception, so the catch leaves
     * mSpatializerRegisteredListener false and a later enable can try again. Each listener gets
     * its own single-thread executor, so spatializer callbacks run off the handler thread.
     */
    private void aptxalsSpatializerMonitorEnabled() {
        if (!mSpatializerRegisteredListener) {
            try {
                mSpatializer = mAudioMgr.getSpatializer();
                if (mSpatializer == null) {
                    throw new RuntimeException("failed to get handle to Spatializer: " + mSpatializer);
                }

                mHeadTrackerAvailableListener = new HeadTrackerAvailableListener();
                mSpatializerStateChangedListener = new SpatializerStateChangedListener();

                // add listener to handle head tracker being available changed
                if (mSpatializer != null && mHeadTrackerAvailableListener != null) {
                    mHeadTrackerExecutor = Executors.newSingleThreadExecutor();
                    mSpatializer.addOnHeadTrackerAvailableListener(
                        mHeadTrackerExecutor,
                        mHeadTrackerAvailableListener);
                    Log.i(TAG, "aptxalsSpatializerMonitorEnabled: added mHeadTrackerAvailableListener");
                }

                // add listener to handle spatializer state changes
                if (mSpatializer != null && mSpatializerStateChangedListener != null) {
                    mSpatializerStateExecutor = Executors.newSingleThreadExecutor();
                    mSpatializer.addOnSpatializerStateChangedListener(
                        mSpatializerStateExecutor,
                        mSpatializerStateChangedListener);
                    Log.i(TAG, "aptxalsSpatializerMonitorEnabled: added mSpatializerStateChangedListener");
                }

                mSpatializerRegisteredListener = true;
            } catch (RuntimeException r) {
                Log.e(TAG, "aptxalsSpatializerMonitorEnabled: RuntimeException: " + r.toString());
                return;
            }
        }

        // Also runs when already registered, so every enable request re-reads the enabled,
        // available and head-tracker state and pushes head-tracker availability to the
        // application. A runtime exception abandons only this refresh.
        if (mSpatializerRegisteredListener) {
            try {
                mIsSpatializerEnabled = mSpatializer.isEnabled();

                mIsSpatializerAvailable = mSpatializer.isAvailable();

                mIsHeadTrackerAvailable = mSpatializer.isHeadTrackerAvailable();
                setHeadTrackerAvailable(mIsHeadTrackerAvailable);

            } catch ( RuntimeException r) {
                Log.e(TAG, "aptxalsSpatializerMonitorEnabled: RuntimeException: " + r.toString());
                return;
            }
        }
    }

    /**
     * Clearing the package names as well forces the per-app preference to reload when monitoring
     * resumes. The recording flags are left to the recording monitor's own disable.
     */
    private void aptxalsAudioPlaybackMonitorDisabled() {
        // after audio profile monitor is disabled, we will not receive any
        // further messages from the AudioPlaybackCallback, but messages pending
        // in the handler may need to be removed
        if ( mAudioPlaybackRegisteredListeners ) {
            mAudioMgr.unregisterAudioPlaybackCallback(mAPCMonitor);
            removeMessages(EVENT_PLAYBACK_CONFIG_CHANGED);
            removeMessages(EVENT_APP_CHECK_FOCUS);
            removeMessages(EVENT_APP_IMPORTANCE_CHANGED);
            if (mActivityMgr != null &&
                mUidImportanceForegroundListener != null) {
                mActivityMgr.removeOnUidImportanceListener(
                    mUidImportanceForegroundListener);
            }
            mAudioPlaybackRegisteredListeners = false;
            mFocusedPackageFound = false;
            mFocusedAppUsingFastMixer = false;
            mFocusedAppUsingHighSampleRate = false;
            mForegroundAppAudioFormat16bit = false;
            mBackgroundAppAudioFormat16bit = false;
            mFocusedAppWithAudioPlayback = false;
            mFocusedPackageName = "";
            mPrevFocusedPackageName = "";
            mProfilePref = "";
            Log.i(TAG, "stopped listening for focus and audio playback changed events");
        }
    }

    private void aptxalsAudioRecordingMonitorDisabled() {
        // after audio recording monitor is disabled, we will not receive any
        // further messages from the AudioRecordingCallback, but messages pending
        // in the handler may need to be removed
        if ( mAudioRecordingRegisteredListeners ) {
            mAudioMgr.unregisterAudioRecordingCallback(mARCMonitor);
            removeMessages(EVENT_RECORDING_CONFIG_CHANGED);
            mAudioRecordingRegisteredListeners = false;
            mGamingAudioRecording = false;
            mSystemAudioRecording = false;
            Log.i(TAG, "stopped listening for audio recording changed events");
        }
    }

    /**
     * Each executor is shut down after its listener is removed; the next enable creates fresh
     * executors.
     */
    private void aptxalsSpatializerMonitorDisabled() {
        if ( mSpatializerRegisteredListener) {
            // remove listener that handles head tracker being available/changed
            if (mSpatializer != null && mHeadTrackerAvailableListener != null) {
                mSpatializer.removeOnHeadTrackerAvailableListener(mHeadTrackerAvailableListener);
                mHeadTrackerExecutor.shutdown();
                Log.i(TAG, "aptxalsSpatializerMonitorDisabled: remove mHeadTrackerAvailableListener");
            }

            // remove listener that handles spatializer state changes
            if (mSpatializer != null && mSpatializerStateChangedListener != null) {
                mSpatializer.removeOnSpatializerStateChangedListener(mSpatializerStateChangedListener);
                mSpatializerStateExecutor.shutdown();
                Log.i(TAG, "aptxalsSpatializerMonitorDisabled: remove mSpatializerStateChangedListener");
            }

            mSpatializerRegisteredListener = false;
            mIsSpatializerEnabled = false;
            mIsSpatializerAvailable = false;
            mIsHeadTrackerAvailable = false;
            mForegroundAppSpatialAudioTrack = false;
            mBackgroundAppActiveSpatialAudioTrack = false;
        }
    }

    /**
     * Clears mFocusedPackageName first, so a RemoteException or a focused task with no top
     * activity returns "" and leaves the field empty. Otherwise it returns the package of the
     * focused root task's top activity.
     */
    private String getFocusedPackageName() {
        String packageName = "";
        mFocusedPackageName = packageName;
        try {
            final ActivityTaskManager.RootTaskInfo focusedTask = ActivityTaskManager.getService()
                    .getFocusedRootTaskInfo();
            if(focusedTask != null && focusedTask.topActivity != null) {
                mFocusedPackageName = focusedTask.topActivity.getPackageName();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot get focusedTask", e);
        }
        return mFocusedPackageName;
    }

    /**
     * Core decision pass. It first reschedules itself, then resolves the APTX versus APTX_HD
     * priority, finds the focused package and its running process, and sets the game recording
     * mode. After that it chooses the profile and sample rate from the focused app's players,
     * falling back to background players when the focused app has none.
     */
    private void checkFocusedProcess() {

        if ( mAudioPlaybackRegisteredListeners ) {
            // Done before any early return, so the once-a-second loop continues whichever path
            // exits below, and any caller restarts the interval.
            removeMessages(EVENT_APP_CHECK_FOCUS);
            // double check in a second
            final Message msg_delayed = obtainMessage(EVENT_APP_CHECK_FOCUS);
            sendMessageDelayed(msg_delayed, UPDATE_INTERVAL_MS);
        }

        boolean isAptxSelected = mApp.IsAptXSelected();
        boolean isAptxHdSelected = mApp.IsAptXHDSelected();
        boolean isAptxHdAvailable = mApp.IsAptXHDAvailable();
        boolean isLc3Available = mApp.IsLc3Available();

        String aptxAptxHdPriority = mApp.GetAptxAndAptxHdPriority();
        // With HD available and APTX or APTX_HD active, the priority string decides. For example,
        // APTX_HD selected with priority "APTX" switches to APTX and returns, leaving the rest to
        // a later check. When the priority already matches, the pass goes on only if LC3 is
        // available.
        if(isAptxHdAvailable &&
            (isAptxSelected || isAptxHdSelected)) {
            if (isAptxHdSelected &&
                aptxAptxHdPriority.equals(APTX)) {
                //switch to APTX
                mApp.SwitchCodec(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX);
                return;
            } else if (isAptxSelected &&
                aptxAptxHdPriority.equals(APTX_HD)) {
                //switch to APTX_HD
                mApp.SwitchCodec(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD);
                return;
            } else if (!isLc3Available) {
                return;
            }
        }

        // An empty name means no focused package was found. All cached decision flags, including
        // the recording ones, are reset, and no profile is pushed.
        mFocusedPackageName = getFocusedPackageName();
        if (mFocusedPackageName == "") {
            Log.d(TAG, "mFocusedPackageName is empty");
            mFocusedPackageFound = false;
            mFocusedAppUsingFastMixer = false;
            mFocusedAppUsingHighSampleRate = false;
            mForegroundAppAudioFormat16bit = false;
            mBackgroundAppAudioFormat16bit = false;
            mFocusedAppWithAudioPlayback = false;
            mGamingAudioRecording = false;
            mSystemAudioRecording = false;
            return;
        }
        mFocusedPackageFound = true;

        // Both names are trimmed before comparing, so surrounding whitespace does not hide this
        // app's own package; focus on this app changes nothing.
        if(mFocusedPackageName.trim().equals(mApp.GetPackageName().trim())) {
            // ignore our own package
            return;
        }

        List<RunningAppProcessInfo> processList =
            mActivityMgr.getRunningAppProcesses();

        // Only the part before the first ':' is compared, so a process named "pkg:remote" matches
        // package "pkg". Larger importance values mean less important, so anything ranked below
        // IMPORTANCE_TOP_SLEEPING is skipped.
        for (RunningAppProcessInfo process : processList) {
            String processName = process.processName;

            StringTokenizer st = new StringTokenizer(processName, ":");
            if(!st.hasMoreTokens()) {
                continue;
            }

            processName = st.nextToken();
            if(!mFocusedPackageName.equals(processName)) {
                continue;
            }
            if(process.importance > RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING) {
                continue;
            }

            if (!mAudioRecordingClientList.IsEmpty()) {
                mAudioRecordingClientList.SetFocused(process.pid,mFocusedPackageName);
            }

            boolean isGamingModeSelected = mApp.UsingAudioProfileGamingMode();
            boolean isUsedAppGameAudioRecording = mAudioRecordingClientList.GetUsedGameAudioRecording(mFocusedPackageName);
            boolean isForegroundAppAudioRecording = mAudioRecordingClientList.IsForegroundAppAudioRecording(mFocusedPackageName);
            boolean isBackgroundAppGameAudioRecording = mAudioRecordingClientList.HasBackgroundAppGameAudioRecording();

            // && binds tighter than ||, so this reads (gaming mode && (foreground recording ||
            // earlier game recording)) || background game recording. For example, gaming mode off
            // with a background app doing game recording still selects mode 2. If neither branch
            // applies, for example gaming mode off but the app recorded for a game before, the
            // recording mode is left as it was.
            if (isGamingModeSelected && (isForegroundAppAudioRecording || isUsedAppGameAudioRecording) || isBackgroundAppGameAudioRecording) {
                mGamingAudioRecording = true;
                // 2: game audio recording
                setGameAudioRecording(2);
                // Marks the app as a game recorder, so later checks keep mode 2 even after its
                // recording stops.
                if (isForegroundAppAudioRecording)
                    mAudioRecordingClientList.SetUsedGameAudioRecording(mFocusedPackageName);
            } else if (!isGamingModeSelected && !isUsedAppGameAudioRecording) {
                mGamingAudioRecording = false;
                // 1: legacy audio recording
                setGameAudioRecording(1);
            }

            // This returns from the whole pass, after the recording mode has already been applied.
            if(mAudioPlaybackClientList.IsEmpty()) {
                Log.i(TAG,"checkFocusedProcess no audio playback clients");
                return;
            }

            if ((!mFocusedPackageName.equals(mPrevFocusedPackageName))) {
                mProfilePref = mApp.mProfilePrefFile.CheckPrefMap(mFocusedPackageName);
                mPrevFocusedPackageName = mFocusedPackageName;
            }

            boolean isAptxAdaptiveSelected = mApp.IsAptXAdaptiveSelected();
            boolean isAptxAdaptiveLeSelected = mApp.IsAptXAdaptiveLeSelected();
            String audioProfileOverride = "";
            // The return value says whether the focused pid and package have any players; it
            // splits the background-driven path below from the foreground-driven one.
            boolean atLeastOnePlayer = mAudioPlaybackClientList.SetFocused(process.pid,mFocusedPackageName);
            // Spatial track state counts only when the spatializer monitor is on, the adaptive
            // codec is selected and the spatializer is enabled; otherwise both flags are cleared.
            if (mApp.IsSpatializerMonitorEnabled() && isAptxAdaptiveSelected && mIsSpatializerEnabled) {
                mForegroundAppSpatialAudioTrack = mAudioPlaybackClientList.IsForegroundAppSpatialAudioTrack();
                mBackgroundAppActiveSpatialAudioTrack = mAudioPlaybackClientList.IsBackgroundAppActiveSpatialAudioTrack();
            } else {
               mForegroundAppSpatialAudioTrack = false;
               mBackgroundAppActiveSpatialAudioTrack = false;
            }
            boolean atLeastOneSpatialAudioTrackActive = false;

            if (mForegroundAppSpatialAudioTrack || mBackgroundAppActiveSpatialAudioTrack) {
                atLeastOneSpatialAudioTrackActive = true;
            }
            // The focused app has no players, so background players drive the choice. A background
            // spatial track with head tracking gives gaming mode at 48 kHz. 96 kHz high quality is
            // chosen when 96 kHz is available and either the focused app used 96 kHz before, an
            // active background client used it, or the rate is already "96000" with no active
            // background client that did not use 96 kHz. Otherwise the result is high quality at
            // 44.1 or 48 kHz.
            if (!atLeastOnePlayer) {
                // no playback clients associated
                mFocusedAppWithAudioPlayback = false;
                mForegroundAppAudioFormat16bit = false;
                mBackgroundAppAudioFormat16bit = false;

                if (mApp.IsSpatializerMonitorEnabled() &&
                    isAptxAdaptiveSelected && mIsSpatializerEnabled && mIsHeadTrackerAvailable &&
                    mBackgroundAppActiveSpatialAudioTrack) {
                    setAudioProfileGamingMode(isUsedAppGameAudioRecording, mBackgroundAppActiveSpatialAudioTrack);
                    if (isAptxAdaptiveSelected)
                        setSampleRate(48000);
                } else if ((isAptxAdaptiveSelected ||
                    isAptxAdaptiveLeSelected) &&
                    mApp.Is96KSampleRateAvailable() &&
                    (mAudioPlaybackClientList.GetUsed96K(process.pid,mFocusedPackageName) ||
                    mAudioPlaybackClientList.IsBackgroundAppActiveUsed96K() ||
                    (mApp.GetSampleRate().equals("96000") &&
                    !mAudioPlaybackClientList.IsBackgroundAppActiveNotUsed96K()))) {
                    mFocusedAppUsingFastMixer = false;
                    mFocusedAppUsingHighSampleRate = true;
                    setSampleRate(96000);
                    setAudioProfileHighQuality(false, mBackgroundAppActiveSpatialAudioTrack);
                } else {
                    mFocusedAppUsingFastMixer = false;
                    mFocusedAppUsingHighSampleRate = false;
                    if (isAptxAdaptiveSelected || isAptxAdaptiveLeSelected) {
                        // 44.1 kHz is used only when R2x2 is supported and 44100 is a listed
                        // capability. Only then is the 16-bit flag read from background tracks; on
                        // the 48 kHz path it stays false from the reset above.
                        if (mApp.IsAptxAdaptiveR2x2Supported() && mApp.IsSampleRateCapabilityAvailable(44100)) {
                            mBackgroundAppAudioFormat16bit = mAudioPlaybackClientList.IsBackgroundAppActiveAudioFormat16bit();
                            setSampleRate(44100);
                        } else {
                            setSampleRate(48000);
                        }
                    }
                    setAudioProfileHighQuality(mBackgroundAppAudioFormat16bit, mBackgroundAppActiveSpatialAudioTrack);
                }
                return;
            }
            // there are playback clients associated

            mFocusedAppWithAudioPlayback = true;
            mForegroundAppAudioFormat16bit = false;

            // The override is checked before the per-app preference. A GAMING_MODE override blocks
            // both high-quality branches, and a HIGH_QUALITY override blocks the gaming branch.
            audioProfileOverride = mApp.GetAudioProfileOverride();
            // First branch, 96 kHz high quality. Example: preference AUTO_ADJUST, 96 kHz
            // available, adaptive selected and a focused track at a high sample rate gives 96000
            // and high quality, and SetUsed96K records it so later passes keep 96 kHz. Because
            // this branch is tested first, an AUTO_ADJUST app with both a high-rate track and a
            // fast-path track ends up here.
            if (!audioProfileOverride.equals(GAMING_MODE) &&
                 (mProfilePref.equals(HIGH_QUALITY) ||
                mProfilePref.equals(AUTO_ADJUST) ||
                audioProfileOverride.equals(HIGH_QUALITY)) &&
                mApp.Is96KSampleRateAvailable() &&
                (isAptxAdaptiveSelected ||
                isAptxAdaptiveLeSelected) &&
                (mAudioPlaybackClientList.IsFocussedAppUsingHighSampleRate() ||
                mAudioPlaybackClientList.GetUsed96K(process.pid,mFocusedPackageName))) {

                mFocusedAppUsingFastMixer = false;
                mFocusedAppUsingHighSampleRate = true;
                setSampleRate(96000);
                setAudioProfileHighQuality(false,mForegroundAppSpatialAudioTrack);
                mAudioPlaybackClientList.SetUsed96K(process.pid,mFocusedPackageName);
                return;
            } else if ((!audioProfileOverride.equals(HIGH_QUALITY)) &&
                (audioProfileOverride.equals(GAMING_MODE) ||
                mProfilePref.equals(GAMING_MODE) ||
                (mProfilePref.equals(AUTO_ADJUST) &&
                (mAudioPlaybackClientList.IsFocussedAppUsingFastpath() ||
                mAudioPlaybackClientList.GetUsedGamingMode(process.pid) || (mApp.IsSpatializerMonitorEnabled() && isAptxAdaptiveSelected && mIsSpatializerEnabled && mIsHeadTrackerAvailable && atLeastOneSpatialAudioTrackActive))))) {
                mFocusedAppUsingFastMixer = true;
                mFocusedAppUsingHighSampleRate = false;
                setAudioProfileGamingMode(isUsedAppGameAudioRecording, atLeastOneSpatialAudioTrackActive);
                if (isAptxAdaptiveSelected ||
                    isAptxAdaptiveLeSelected)
                    setSampleRate(48000);
                // Gaming use is remembered for the pid only when gaming came from AUTO_ADJUST
                // detection. It is skipped for an explicit GAMING_MODE setting and whenever
                // adaptive codec, spatializer, head tracker and an active spatial track all hold.
                if (!audioProfileOverride.equals(GAMING_MODE) && !mProfilePref.equals(GAMING_MODE) && (!isAptxAdaptiveSelected || !mIsSpatializerEnabled || !mIsHeadTrackerAvailable || !atLeastOneSpatialAudioTrackActive))
                    mAudioPlaybackClientList.SetUsedGamingMode(process.pid);
                return;
            } else if (!audioProfileOverride.equals(GAMING_MODE) && (mProfilePref.equals(HIGH_QUALITY) ||
                mProfilePref.equals(AUTO_ADJUST) ||
                audioProfileOverride.equals(HIGH_QUALITY))) {
                mFocusedAppUsingFastMixer = false;
                mFocusedAppUsingHighSampleRate = false;
                if (isAptxAdaptiveSelected || isAptxAdaptiveLeSelected) {
                    if (mApp.IsAptxAdaptiveR2x2Supported() && mApp.IsSampleRateCapabilityAvailable(44100)) {
                        mForegroundAppAudioFormat16bit = mAudioPlaybackClientList.IsForegroundAppAudioFormat16bit();
                        setSampleRate(44100);
                    } else {
                        setSampleRate(48000);
                    }
                }
                setAudioProfileHighQuality(mForegroundAppAudioFormat16bit, mForegroundAppSpatialAudioTrack);
                return;
            }
        }
    }

    /**
     * Scans the full device list instead of the callback's arrays, so the flag reflects everything
     * currently listed. The log line prints the previous value, before the assignment.
     */
    private void handleAudioDeviceChanged() {
        AudioDeviceInfo[] deviceList = mAudioMgr.getDevices(
        AudioManager.GET_DEVICES_ALL);
        boolean audioDeviceConnected = false;

        for (AudioDeviceInfo device : deviceList) {
            if (    (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) ||
                    (device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                Log.i(TAG,"handleAudioDeviceChanged: device.getType(): " + audioDeviceStateToString(device.getType()));
                audioDeviceConnected = true;
                break;
            }
        }

        Log.i(TAG, "handleAudioDeviceChanged: mAudioDeviceConnected: " + mAudioDeviceConnected);
        mAudioDeviceConnected = audioDeviceConnected;
    }

    /**
     * Only the two types that handleAudioDeviceChanged looks for have names; any other type prints
     * as an unknown number.
     */
    public String audioDeviceStateToString(final int audioDevice) {
        String audioDeviceString;
        switch (audioDevice) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                audioDeviceString = "TYPE_BLUETOOTH_A2DP";
                break;
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                audioDeviceString = "TYPE_BLE_HEADSET";
                    break;
            default:
                audioDeviceString = "<unknown state " + audioDevice + ">";
                break;
        }
        return audioDeviceString;
    }

    /**
     * Skipped while the audio server is down or playback monitoring is off. An empty configuration
     * list returns before Clear, so the client list keeps its previous contents.
     */
    private void handlePlaybackConfigChanged(int retryCounter) {
        if(mAudioMgr != null &&
            !mAudioMgr.isAudioServerRunning()) {
            // skip handling while the audio server is down
            Log.i(TAG, "audio server not running");
            return;
        }
        if(!mAudioPlaybackRegisteredListeners) {
            Log.i(TAG, "mAudioPlaybackRegisteredListeners == false");
            return;
        }

        List<AudioPlaybackConfiguration> audioPlaybackConfs =
                    mAudioMgr.getActivePlaybackConfigurations();

        Log.i(TAG, "handlePlaybackConfigChanged");

        if(audioPlaybackConfs == null ||
            audioPlaybackConfs.size() == 0) {
            Log.i(TAG, "AudioPlaybackConfiguration empty config");
            return;
        }

        // The list is rebuilt from scratch. Entries that are null or have a negative pid are
        // skipped, and a player counts as active only in PLAYER_STATE_STARTED.
        mAudioPlaybackClientList.Clear();

        for (AudioPlaybackConfiguration apc : audioPlaybackConfs) {
            if(apc == null)
                continue;

            int pid = apc.getClientPid();

            if(pid < 0)
                continue;

            boolean isActive = (apc.getPlayerState() ==
                AudioPlaybackConfiguration.PLAYER_STATE_STARTED);
            String appId = aptxalsAudioPlaybackClientList.getAppIdByPID(pid);
            Log.i(TAG, "handlePlaybackConfigChanged adding to mAudioPlaybackClientList, pid: "+pid+" appId: "+appId+" isActive: "+isActive);
            mAudioPlaybackClientList.Add(pid, appId,isActive);
        }

        if ( mAudioPlaybackClientList.IsEmpty() ) {
            return;
        }

        // The focus check runs only once track configs were obtained and every track is available;
        // any other outcome falls through to the retry below.
        if ( mAudioPlaybackClientList.GetTrackConfigs() ) {
            if (mAudioPlaybackClientList.AreAllTracksAvailable() == true) {
                Log.i(TAG, "audio flinger has "+mAudioPlaybackClientList.Count()+" tracks, checking for focussed app");
                checkFocusedProcess();
                return;
            }
            Log.e(TAG, "not all audio tracks available, trying again");
        }

        // audio flinger dumpsys does not have the config information yet

        Log.e(TAG, "audio track config not available, trying again");
        // Each retry re-queries the active configurations. Counters 0–4 wait 50 ms, 5–14 wait 500
        // ms and 15–16 wait 1250 ms, so 17 retries span 250 + 5000 + 2500 = 7750 ms. When counter
        // 17 arrives, the pass gives up and runs the focus check with whatever list it has.
        if ( retryCounter < 17) {
            removeMessages(EVENT_PLAYBACK_CONFIG_CHANGED);
            final Message msg = obtainMessage(EVENT_PLAYBACK_CONFIG_CHANGED);
            msg.arg1 = retryCounter + 1;
            msg.obj = audioPlaybackConfs;
            if ( retryCounter < 5 ) {
                // for the first 5 retries wait 50ms
                sendMessageDelayed(msg,50);
            } else if ( retryCounter < 15 ) {
                // then for the next 10 retries wait 500ms
                sendMessageDelayed(msg,500);
            } else {
                // then for the next 2 retries wait for 1.25 seconds
                sendMessageDelayed(msg,1250);
            }
        } else {
            Log.e(TAG, "not able to reconcile audio config with audio flinger dumpsys");
            if(!mAudioPlaybackClientList.IsEmpty()) {
                Log.i(TAG, "audio flinger has "+mAudioPlaybackClientList.Count()+" tracks, checking for focussed app");
                checkFocusedProcess();
            }
            return;
        }
    }

    /**
     * The broadcast state is read first because it gates every focus check and system-recording
     * update in this pass.
     */
    private void handleRecordingConfigChanged(int retryCounter) {
        boolean isBroadcastActive = mApp.isBroadcastActive();

        if(mAudioMgr != null &&
            !mAudioMgr.isAudioServerRunning()) {
            // skip handling while the audio server is down
            Log.i(TAG, "audio server not running");
            return;
        }
        if(!mAudioRecordingRegisteredListeners) {
            Log.i(TAG, "mAudioRecordingRegisteredListeners == false");
            return;
        }

        List<AudioRecordingConfiguration> audioRecordingConfs =
                    mAudioMgr.getActiveRecordingConfigurations();

        List<Integer> configPidList = new ArrayList<Integer>();

        Log.i(TAG, "handleRecordingConfigChanged");

        // With no recordings, the list is cleared and system recording is reported false. Focus is
        // rechecked so the game recording mode is re-evaluated, but only while a device is
        // connected and no broadcast is active.
        if(audioRecordingConfs == null ||
            audioRecordingConfs.size() == 0) {
            Log.i(TAG, "handleRecordingConfigChanged empty config");
            mAudioRecordingClientList.Clear();
            mSystemAudioRecording = false;

            if (mAudioDeviceConnected && !isBroadcastActive) {
                setSystemAudioRecording(false);
                checkFocusedProcess();
            }

            return;
        }

        for (AudioRecordingConfiguration arc : audioRecordingConfs) {
            if(arc == null)
                continue;

            int uid = arc.getClientUid();

            String appId = arc.getClientPackageName();

            if(uid < 0)
                continue;

            // The pid is looked up from the package name. The same pid can appear more than once
            // in configPidList, but Contains keeps it from being added twice; each new entry
            // stores the current device-connected flag.
            int pid = aptxalsAudioRecordingClientList.getPidByAppId(appId);

            configPidList.add(pid);

            // add the recorder to the list if it is not there already
            if(!mAudioRecordingClientList.Contains(pid)) {
                Log.i(TAG, "handleRecordingConfigChanged adding to mAudioRecordingClientList, pid: "+pid+" appId: "+appId+" mAudioDeviceConnected: "+mAudioDeviceConnected);
                mAudioRecordingClientList.Add(pid, appId, mAudioDeviceConnected);
            }
       }

       // The pids seen in this pass are handed to Remove after the loop.
       mAudioRecordingClientList.Remove(configPidList);


       if (mAudioDeviceConnected && !isBroadcastActive) {
            checkFocusedProcess();
        }

       // Only the true case is handled here; system recording is reported false solely through the
       // empty-config path above.
       if(!mAudioRecordingClientList.IsSystemAudioRecordingAudioDeviceConnected()) {
           mSystemAudioRecording = true;

           if (mAudioDeviceConnected && !isBroadcastActive) {
                setSystemAudioRecording(true);
           }
       }
    }

    /**
     * Every event is handled here on this Handler's looper. The spatializer listeners, which run
     * on their executors, also write the spatializer fields directly.
     */
    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what) {
            case EVENT_PLAYBACK_CONFIG_CHANGED:
                handlePlaybackConfigChanged(msg.arg1);
                break;
            case EVENT_RECORDING_CONFIG_CHANGED:
                handleRecordingConfigChanged(msg.arg1);
                break;
            // arg1 and arg2 from the importance listener are not read; any importance change
            // triggers a full focus check.
            case EVENT_APP_IMPORTANCE_CHANGED:
                // something came to the foreground
                checkFocusedProcess();
                break;
            case EVENT_APP_CHECK_FOCUS:
                checkFocusedProcess();
                break;
            case EVENT_AUDIO_DEVICE_CHANGED:
                handleAudioDeviceChanged();
                break;
            case EVENT_APTXALS_AUDIO_PLAYBACK_MONITOR_ENABLED:
                aptxalsAudioPlaybackMonitorEnabled();
                break;
            case EVENT_APTXALS_AUDIO_PLAYBACK_MONITOR_DISABLED:
                aptxalsAudioPlaybackMonitorDisabled();
                break;
            case EVENT_APTXALS_AUDIO_RECORDING_MONITOR_ENABLED:
                aptxalsAudioRecordingMonitorEnabled();
                break;
            case EVENT_APTXALS_AUDIO_RECORDING_MONITOR_DISABLED:
                aptxalsAudioRecordingMonitorDisabled();
                break;
            case EVENT_APTXALS_SPATIALIZER_MONITOR_ENABLED:
                aptxalsSpatializerMonitorEnabled();
                break;
            case EVENT_APTXALS_SPATIALIZER_MONITOR_DISABLED:
                aptxalsSpatializerMonitorDisabled();
                break;
            default:
                break;
        }
    }

    /**
     * These wrappers pass false as the first argument of each application setter, so every call
     * from this class uses that same value.
     */
    private void setAudioProfileHighQuality (boolean format16Bit, boolean isSpatialAudioTrack) {
        mApp.SetAudioProfileHighQuality (false, format16Bit, isSpatialAudioTrack);
    }

    private void setAudioProfileGamingMode (boolean IsUsedGameAudioRecording, boolean isSpatialAudioTrack) {
        mApp.SetAudioProfileGamingMode (false, IsUsedGameAudioRecording, isSpatialAudioTrack);
    }

    private void setSampleRate (int sampleRate) {
        mApp.SetSampleRate(sampleRate);
    }

    private void setGameAudioRecording (int val) {
        mApp.SetGameAudioRecording(val);
    }

    private void setSystemAudioRecording (boolean isSystemAudioRecording) {
        mApp.SetSystemAudioRecording(isSystemAudioRecording);
    }

    private void setHeadTrackerAvailable (boolean IsHeadTrackerAvailable) {
        mApp.SetHeadTrackerAvailable(IsHeadTrackerAvailable);
    }

    /**
     * Replaces any pending check with an immediate one; since the check reschedules itself, this
     * also restarts the one-second interval.
     */
    public void SendEventAppCheckFocus() {
        Log.i(TAG, "SendEventAppCheckFocus");

        removeMessages(EVENT_APP_CHECK_FOCUS);
        final Message msg2 = obtainMessage(EVENT_APP_CHECK_FOCUS);
        sendMessage(msg2);
    }

    /**
     * Runs on this Handler because it was registered with it. Events are ignored without a
     * Bluetooth audio device and debounced by 250 ms, each newer event replacing the pending one.
     * The configs argument is not used because the handler re-queries the active configurations.
     */
    private class AudioPlaybackConfigsMonitor extends AudioManager.AudioPlaybackCallback {

        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs)
        {
            if(mAudioDeviceConnected == false) {
                Log.i(TAG, "audio device not available");
                return;
            }
            removeMessages(EVENT_PLAYBACK_CONFIG_CHANGED);
            final Message msg = obtainMessage(EVENT_PLAYBACK_CONFIG_CHANGED);
            msg.arg1 = 0;
            sendMessageDelayed(msg,250);
        }
    }


    /**
     * Posts immediately with no device check; handleRecordingConfigChanged applies the device and
     * broadcast conditions itself.
     */
    private class AudioRecordingConfigsMonitor extends AudioManager.AudioRecordingCallback {

        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs)
        {
            removeMessages(EVENT_RECORDING_CONFIG_CHANGED);
            final Message msg = obtainMessage(EVENT_RECORDING_CONFIG_CHANGED);
            msg.arg1 = 0;
            sendMessage(msg);
        }
    }

    /**
     * Runs on the head-tracker executor. It stores the new availability, pushes it to the
     * application, then posts a playback refresh and a focus check, because head tracking feeds
     * the gaming and spatial decisions.
     */
    private class HeadTrackerAvailableListener implements Spatializer.OnHeadTrackerAvailableListener {

        @Override
        public void onHeadTrackerAvailableChanged(Spatializer spatializer,
                boolean available) {

            Log.i(TAG, "onHeadTrackerAvailable("+available+")");
            mIsHeadTrackerAvailable = available;
            setHeadTrackerAvailable(mIsHeadTrackerAvailable);
            SendEventPlaybackConfigChanged();
            SendEventAppCheckFocus();
        }
    }

    /**
     * An enabled change reposts both the playback refresh and the focus check. An availability
     * change posts only a focus check, and mIsSpatializerAvailable is not read by the decision
     * logic, only by dump.
     */
    private class SpatializerStateChangedListener implements Spatializer.OnSpatializerStateChangedListener {

        // called when the spatializer is enabled or disabled.
        @Override
        public void onSpatializerEnabledChanged(Spatializer spatializer,
                boolean enabled) {
            Log.i(TAG, "onSpatializerEnabledChanged:" + enabled);
            mIsSpatializerEnabled = enabled;
            SendEventPlaybackConfigChanged();
            SendEventAppCheckFocus();
        }

        // called when the spatializer availability/capability has changed.
        @Override
        public void onSpatializerAvailableChanged(Spatializer spatializer,
                boolean available) {
            Log.i(TAG, "onSpatializerAvailableChanged:" + available);
            mIsSpatializerAvailable = available;
            SendEventAppCheckFocus();
        }

    }

    /**
     * Logs the received action at error level and takes no other action.
     */
    private class PackageStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.e(TAG, "PackageStateBroadcastReceiver:" + action);
        }
    }

    /**
     * Each section is printed only while its monitor is registered. The game recording line also
     * needs a connected device and the gaming profile in use.
     */
    public void dump(IndentingPrintWriter ipw) {
        ipw.println("");
        ipw.println("aptxalsAudioMonitor:");
        ipw.increaseIndent();

        if (mAudioPlaybackRegisteredListeners) {
            mAudioPlaybackClientList.dump(ipw);
            ipw.println("");
            ipw.println("Focussed Package found: "+mFocusedPackageFound);
            ipw.println("Focussed Package name: "+mFocusedPackageName);
            ipw.println("Focussed Package audio profile preference: "+mProfilePref);
            ipw.println("Focussed app has audio playback: "+mFocusedAppWithAudioPlayback);
            ipw.println("Focussed app using fast mixer: "+mFocusedAppUsingFastMixer);
            ipw.println("Focussed app using high sample rate: "+mFocusedAppUsingHighSampleRate);
            ipw.println("Foreground app audio format 16-bit: "+mForegroundAppAudioFormat16bit);
            ipw.println("Background app audio format 16-bit: "+mBackgroundAppAudioFormat16bit);
        } else {
            ipw.println("AudioPlaybackMonitor not enabled");
        }

        ipw.println("");

        if (mAudioRecordingRegisteredListeners) {
            mAudioRecordingClientList.dump(ipw);
            if (mAudioDeviceConnected) {
                ipw.println("");
                ipw.println("System audio recording: "+mSystemAudioRecording);
                if (mApp.UsingAudioProfileGamingMode())
                    ipw.println("Game audio recording: "+mGamingAudioRecording);
            }
        } else {
            ipw.println("AudioRecordingMonitor not enabled");
        }

        ipw.println("");

        if (mSpatializerRegisteredListener) {
            ipw.println("SpatializerEnabled: "+mIsSpatializerEnabled);
            ipw.println("SpatializerAvailable: "+mIsSpatializerAvailable);
            ipw.println("HeadTrackerAvailable: "+mIsHeadTrackerAvailable);
            ipw.println("Foreground app using spatial audio track: "+mForegroundAppSpatialAudioTrack);
            ipw.println("Background app using active spatial audio track: "+mBackgroundAppActiveSpatialAudioTrack);
        } else {
            ipw.println("SpatializerMonitor not enabled");
        }
        ipw.println("");
        ipw.decreaseIndent();
    }

    /**
     * The callback is registered with a null handler, so AudioManager runs it on the main looper.
     * Both added and removed events only post EVENT_AUDIO_DEVICE_CHANGED, and the handler rescans
     * all devices.
     */
    private class AudioDeviceMonitor {

        public AudioDeviceMonitor() {
            mAudioDeviceConnected = false;
            mAudioMgr.registerAudioDeviceCallback(new AudioDeviceMonitorCallback(), null);

        }

        private class AudioDeviceMonitorCallback extends AudioDeviceCallback {

            private void sendEvent() {
                final Message eventMessage = obtainMessage(EVENT_AUDIO_DEVICE_CHANGED);
                sendMessage(eventMessage);
            }

            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                sendEvent();
            }
            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                sendEvent();
            }
        }
    }
}
