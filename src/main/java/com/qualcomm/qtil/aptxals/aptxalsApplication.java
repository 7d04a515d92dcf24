/*
 * Acts as the process-wide hub of the app. On creation it checks permissions and reads overlay
 * flags from resources, and once the user is unlocked it resolves codec identifiers by reflection,
 * builds the audio, screen, Wi-Fi, UI and Bluetooth control helpers, and binds the local service.
 * Callers report changes through public methods that post messages to one handler, so profile
 * decisions run in order on a single looper thread. The query methods mostly forward to the
 * Bluetooth control helper and return false or an empty string until that helper exists. Audio
 * profile requests pass several guards before they reach the helper: a manual (forced) profile,
 * screen state, TWS channel modes and, without offload, the connection count. User preferences
 * live in the default shared preferences under fixed string keys.
 */
package com.qualcomm.qtil.aptxals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Android creates one instance per process before the app's other components, so the fields below
 * act as shared state for every helper that receives this object in its constructor.
 */
public class aptxalsApplication extends Application {

    private static final String TAG = "aptxalsApplication";

    private static final boolean VDBG = false;

    /**
     * This is the connection count at which gaming mode gives way to HIGH_QUALITY when offload is
     * off. The checks use >=, so with the value 1 a single counted connection already triggers the
     * fallback.
     */
    private static final int MAX_CONNECTIONS_FOR_GAMING_MODE = 1;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until the
     * asynchronous bind made in start() completes.
     */
    private Messenger mService                  = null;
    /**
     * The helpers stay null until start() runs, which waits for user unlock; this is why almost
     * every accessor below null-checks them first.
     */
    private aptxalsAudioMonitor mAudioMonitor   = null;
    private aptxalsWifiMonitor mWifiMonitor     = null;
    private aptxalsScreenMonitor mScreenMonitor = null;
    private aptxalsBTControl mBTControl         = null;
    /**
     * This field is public so other classes can reach it directly. The handler also calls it for
     * the app audio profile list event without a null check, which relies on start() having run.
     */
    public aptxalsProfilePrefFile mProfilePrefFile = null;
    public aptxalsUI mUI                        = null;
    /**
     * Set true only as the last step of start(). The user-unlock event checks it, so start() does
     * not run again after onCreate already started the app.
     */
    private boolean mStarted                    = false;
    /**
     * Starts true and changes only in the EVENT_SET_DISPLAY_SCREEN_MODE case.
     * SetAudioProfileGamingMode reads it to fall back to HIGH_QUALITY while the screen is off.
     */
    private boolean mScreenOn                   = true;
    /**
     * While mForcedAudioProfileEnabled is true, the automatic SetAudioProfile* methods return
     * early. mForcedGamingMode picks which forced profile RefreshAudioProfileIfForced reapplies,
     * and mForcedGameAudioRecording makes SetGameAudioRecording return early.
     * DisableForcedAudioProfile clears all three together.
     */
    private boolean mForcedAudioProfileEnabled  = false;
    private boolean mForcedGamingMode           = false;
    private boolean mForcedGameAudioRecording   = false;
    /**
     * Defaults to true until onCreate reads the a2dp_offload_enabled resource. While it is true,
     * no Wi-Fi monitor is created, and Wi-Fi and host statistics events are dropped.
     */
    private boolean mOffloadEnabled             = true;
    /**
     * Read from a resource in start(). Every profile call passes its inverse to the Bluetooth
     * control helper as the scanning flag.
     */
    private boolean mBTScanningEnabledForAudioProfileGamingMode = false;
    private boolean mQssEnabled = false;
    private boolean mSpatializerMonitorEnabled = false;
    /**
     * These placeholders remain only if the lookups in onCreate fail. Both values are logged at
     * startup and printed at the top of dump().
     */
    private String mVersionName = "Version not found";
    private String mPackageName = "not available"; 

    /**
     * The defaults here are replaced in start() from integer resources. This class only stores the
     * counts, exposes them through getters and prints them in dump().
     */
    private boolean mRefreshAudioProfileCountEnabled = false;
    private int REFRESH_AUDIO_PROFILE_COUNT = 1;
    private int REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT = 0;
    private int REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT = 3;

    /* Handler and event definiton */
    private static final int EVENT_UPDATE_WIFI_ENABLE = 3;
    /**
     * These are the message codes for mHandler. Each public notifier below posts one of them, and
     * handleMessage switches on it.
     */
    private static final int EVENT_SET_DISPLAY_SCREEN_MODE = 4;
    private static final int EVENT_BTHOST_STATS_UPDATED = 5;
    private static final int EVENT_ALS_PREFERENCE_UPDATED = 6;
    private static final int EVENT_ACU_PREFERENCE_UPDATED = 7;
    private static final int EVENT_ACU_APP_AUDIO_PROFILE_PREFERENCE_LIST = 8;
    private static final int EVENT_USER_UNLOCKED = 9;
    private static final int EVENT_SETTING_PREFERENCE_USE96K_UPDATED = 10;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this
     * object. Every event below therefore runs one at a time on that thread, not on the caller's
     * thread.
     */
    private final aptxalsApplicationHandler mHandler = new aptxalsApplicationHandler(this);

    private class aptxalsApplicationHandler extends Handler {
        private final aptxalsApplication mApplication;

        public aptxalsApplicationHandler(aptxalsApplication app) {
            mApplication = app;
        }

        /**
         * Turns posted events into state changes. Posting keeps screen, Wi-Fi, statistics and
         * preference updates from overlapping, because each case runs only after the previous one
         * finishes.
         */
        @Override
        public void handleMessage(Message msg) {
            boolean wifi_started;
            boolean is_2g;
            boolean is_5g;
            boolean spatialAudioTrack;

            switch (msg.what) {
                case EVENT_UPDATE_WIFI_ENABLE:
                    // Wi-Fi state matters only without offload. UpdateWifiEnabled already drops
                    // these events in that mode, and this check covers messages queued before the
                    // flag changed.
                    if (mOffloadEnabled)
                        break;

                    wifi_started      = (msg.arg1 == 1)? true: false;
                    is_2g             = (msg.arg2 == 1)? true: false;
                    // UpdateWifiEnabled packs the third flag into obj as a boxed Integer because a
                    // Message has only two int arguments. For example, obj 1 gives is_5g true and
                    // obj 0 gives false.
                    is_5g             = ((Integer)msg.obj == 1)? true: false;

                    if (mBTControl != null)
                        mBTControl.UpdateWifiEnabled(wifi_started, is_2g, is_5g);
                    break;
                case EVENT_SET_DISPLAY_SCREEN_MODE:
                    // The spatial flag is read before the profile is reapplied so the current
                    // spatial state carries through. Gaming mode is re-evaluated only if it is in
                    // use now. Screen off with no spatial audio then drops to HIGH_QUALITY; screen
                    // on with nothing else changed sends nothing, because refresh is false.
                    mScreenOn = (msg.arg1 == 1)? true: false;

                    spatialAudioTrack = UsingAudioProfileSpatialAudio();
                    if (UsingAudioProfileGamingMode()) {
                        SetAudioProfileGamingMode(false, false, spatialAudioTrack);
                    }

                    break;
                case EVENT_BTHOST_STATS_UPDATED:
                    if (mOffloadEnabled)
                        break;

                    // CheckBTHostStats repeats the offload check, so a direct call from elsewhere
                    // is also a no-op with offload on.
                    CheckBTHostStats();
                    break;
                case EVENT_ALS_PREFERENCE_UPDATED:
                    // The current profile is reapplied first. The UI is notified only when it
                    // exists and reports the ACU as available, and the intent carries the three
                    // preference values as they stand after the update.
                    settingsUpdated();
                    if (mUI != null && mUI.IsACUAvailable()) {
                        Context context = getApplicationContext();
                        Intent msg_intent = new Intent(context, aptxalsNotify.class);
                        mUI.AddPreferences(msg_intent,
                                          GetAptxAndAptxHdPriority(),
                                          GetAptxAdaptive96KHzSampleRate(),
                                          GetAudioProfileOverride());
                        mUI.NotifyAlsPreferencesUpdated(msg_intent);
                    }
                    break;

                case EVENT_ACU_PREFERENCE_UPDATED:
                    // Unlike the ALS case, this case only reapplies the profile and sends no
                    // notification back to the UI.
                    settingsUpdated();
                    break;
                case EVENT_ACU_APP_AUDIO_PROFILE_PREFERENCE_LIST:
                    mProfilePrefFile.acuAppAudioProfilePreferenceListUpdated();
                    break;
                case EVENT_USER_UNLOCKED:
                    Log.i(TAG, "user unlocked");
                    // The receiver can fire after onCreate has already started the app on an
                    // unlocked device, so mStarted prevents building the helpers and binding the
                    // service twice.
                    if (!mStarted) {
                        start();
                    }
                    break;
                case EVENT_SETTING_PREFERENCE_USE96K_UPDATED:
                      // arg1 comes from SetAptxAdaptive96KHzSampleRate, which sets 1 only for the
                      // exact string "ON". The value reaches the Bluetooth control helper only
                      // once that helper exists.
                      boolean use96K = (msg.arg1 == 1)? true: false;

                      if (mBTControl != null)
                          mBTControl.SetAptxAdaptive96KHzSampleRate(use96K);
                      break;

                default:
                    break;
            }
        }
    }

    /**
     * This receiver is registered in onCreate. It does not call start() itself but posts
     * EVENT_USER_UNLOCKED, so startup goes through the same mStarted check on the handler thread.
     */
    private class UserUnlockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_UNLOCKED)) {
                Message msg = mHandler.obtainMessage(EVENT_USER_UNLOCKED);
                mHandler.sendMessage(msg);
            }
        }
    }

    private final UserUnlockedReceiver mUserUnlockedReceiver = new UserUnlockedReceiver();

    /**
     * The bind in start() only asks for the connection. The Messenger becomes available later,
     * when the system calls back here.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected: " + className);
            mService = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected: " + className);
            mService = null;
        }
    };

    /**
     * The steps run in a fixed order: version info (a failure is only logged), permissions, the
     * offload flag, receiver registration, then startup if the user is already unlocked. Any
     * exception after the version lookup is turned into a RuntimeException that propagates out of
     * onCreate.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        try {
            mPackageName = getPackageName();
            mVersionName = getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception Version Name: " + e.getLocalizedMessage() );
        }
        Log.i(TAG, "aptxals (aptX ALS app) Version Name: " + mVersionName);
        Log.i(TAG, "aptxals (aptX ALS app) Package Name: " + mPackageName);

        try {
            // This throw happens inside the try, so the catch below logs it and replaces it with
            // the generic "cannot continue" exception.
            if (!checkPermissions())
                throw new RuntimeException("insufficient permissions to start");

            final String sA2dpOffload = getResources().getString(R.string.a2dp_offload_enabled);
            // equalsIgnoreCase accepts "true" in any letter case, such as "TRUE". Any other
            // resource text leaves offload disabled.
            mOffloadEnabled = sA2dpOffload.equalsIgnoreCase("true");
            Log.i(TAG, "A2dp Offload enabled: " + mOffloadEnabled);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_UNLOCKED);
            // The receiver is registered before the unlock check, so an unlock that arrives just
            // after isUserUnlocked returns false still reaches the handler and starts the app.
            registerReceiver(mUserUnlockedReceiver, filter);

            if (isUserUnlocked(this)) {
                Log.i(TAG, "device is unlocked, starting up");
                start();
            } else {
                // When locked, no helpers exist yet, so every query returns its fallback until
                // EVENT_USER_UNLOCKED calls start().
                Log.i(TAG, "device locked, deferring startup");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to create app: " + e );
            throw new RuntimeException("cannot continue");
        }
    }

    /**
     * Copies codec identifiers from platform classes into the static fields of aptxalsUIDefs, then
     * builds the helpers. Each constant sits in its own try, so a missing constant leaves only
     * that field at its previous value. If Class.forName fails, the class variable stays null, and
     * each getField on it throws a NullPointerException that is caught and logged.
     */
    private void start() {
        Class BluetoothCodecConfig = null;
        Class BluetoothLeAudioCodecConfig = null;

        try {
            BluetoothCodecConfig = Class.forName("android.bluetooth.BluetoothCodecConfig");
        } catch(ClassNotFoundException e) {
          Log.e(TAG,"ClassNotFoundException: " + e.toString());
        }

        try {
            BluetoothLeAudioCodecConfig = Class.forName("android.bluetooth.BluetoothLeAudioCodecConfig");
        } catch(ClassNotFoundException e) {
          Log.e(TAG,"ClassNotFoundException: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_SBC");
            // These are static fields, so getInt ignores its object argument. Passing the Class
            // object has the same effect as passing null.
            aptxalsUIDefs.SOURCE_CODEC_TYPE_SBC = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
            Log.e(TAG,"Exception: " + e.toString());
         }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_AAC");
              aptxalsUIDefs.SOURCE_CODEC_TYPE_AAC = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_APTX");
            aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
            Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_APTX_HD");
            aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_APTX_ADAPTIVE");
            aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_LDAC");
            aptxalsUIDefs.SOURCE_CODEC_TYPE_LDAC = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_APTX_TWSP");
            aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_MAX");
            aptxalsUIDefs.SOURCE_CODEC_TYPE_MAX = field.getInt(BluetoothCodecConfig);
            // NONE is first set from SOURCE_CODEC_TYPE_MAX and then overwritten by the next block
            // when SOURCE_QVA_CODEC_TYPE_MAX exists. The order matters: NONE ends as the QVA
            // maximum when that constant is present, and otherwise as the plain maximum.
            aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE = aptxalsUIDefs.SOURCE_CODEC_TYPE_MAX;
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_QVA_CODEC_TYPE_MAX");
            aptxalsUIDefs.SOURCE_QVA_CODEC_TYPE_MAX = field.getInt(BluetoothCodecConfig);
            aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE = aptxalsUIDefs.SOURCE_QVA_CODEC_TYPE_MAX;
        } catch (Exception e) {
            Log.e(TAG,"Exception: " + e.toString());
         }

        try {
            Field field = BluetoothCodecConfig.getField("SOURCE_CODEC_TYPE_LC3");
            aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3 = field.getInt(BluetoothCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
          Field field = BluetoothLeAudioCodecConfig.getField("SOURCE_CODEC_TYPE_LC3");
          // This value comes from the LE audio codec config class, while the classic LC3 value
          // above comes from BluetoothCodecConfig. The two are kept in separate fields.
          aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE = field.getInt(BluetoothLeAudioCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
          Field field = BluetoothLeAudioCodecConfig.getField("SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE");
          aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE = field.getInt(BluetoothLeAudioCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
          Field field = BluetoothLeAudioCodecConfig.getField("SOURCE_CODEC_TYPE_INVALID");
          aptxalsUIDefs.SOURCE_CODEC_TYPE_INVALID = field.getInt(BluetoothLeAudioCodecConfig);
        } catch (Exception e) {
              Log.e(TAG,"Exception: " + e.toString());
        }

        try {
            // The Wi-Fi monitor exists only without offload, so mWifiMonitor stays null in offload
            // mode. Later code checks both the flag and the null before using it.
            if (!mOffloadEnabled)
                mWifiMonitor   = new aptxalsWifiMonitor(this);
            mScreenMonitor     = new aptxalsScreenMonitor(this);
            mAudioMonitor      = new aptxalsAudioMonitor(this);
            mProfilePrefFile   = new aptxalsProfilePrefFile(this);
            mUI                = new aptxalsUI(this);
            // The monitors are switched off right after they are built and before mBTControl
            // exists. At this call, SetAptxalsMonitorEnabled reaches only the audio and screen
            // monitors, plus the Wi-Fi monitor when offload is off.
            SetAptxalsMonitorEnabled(false);
            mBTControl = new aptxalsBTControl(this);
            Intent intent      = new Intent(this, aptxalsService.class);
            // The intent names the service class explicitly and also sets that class name as its
            // action. BIND_AUTO_CREATE starts the service if it is not running.
            intent.setAction(aptxalsService.class.getName());

            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            // The audio feature flags and the buffer size are only logged, not stored.
            boolean hasLowLatencyFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
            boolean hasProFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
            AudioManager audioManager = (AudioManager) getSystemService (AUDIO_SERVICE);
            String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

            Log.i(TAG, "hasLowLatencyFeature: " + ((hasLowLatencyFeature) ? "true" : "false"));
            Log.i(TAG, "hasProFeature: " + ((hasProFeature) ? "true" : "false"));
            Log.i(TAG, "framesPerBuffer: " + framesPerBuffer);

            final String sBtScanningEnabledForAudioProfileGamingMode = getResources().getString(R.string.bt_scanning_enabled_for_audio_profile_gaming_mode);
            // This flag is parsed the same case-insensitive way as the offload flag.
            mBTScanningEnabledForAudioProfileGamingMode = sBtScanningEnabledForAudioProfileGamingMode.equalsIgnoreCase("true");
            Log.i(TAG, "mBTScanningEnabledForAudioProfileGamingMode: " + ((mBTScanningEnabledForAudioProfileGamingMode) ? "true" : "false"));

            final String sRefreshAudioProfileCountEnabled = getResources().getString(R.string.refresh_audio_profile_count_enabled);
            mRefreshAudioProfileCountEnabled = sRefreshAudioProfileCountEnabled.equalsIgnoreCase("true");
            Log.i(TAG, "mRefreshAudioProfileCountEnabled: " + ((mRefreshAudioProfileCountEnabled) ? "true" : "false"));

            // getInteger throws if a resource is missing. The catch below turns that into a
            // RuntimeException, as for any other startup failure.
            REFRESH_AUDIO_PROFILE_COUNT = getResources().getInteger(R.integer.refresh_audio_profile_count);
            REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT = getResources().getInteger(R.integer.refresh_audio_profile_high_quality_count);
            REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT = getResources().getInteger(R.integer.refresh_audio_profile_gaming_mode_count);

            final String sQssEnabled = getResources().getString(R.string.qss_enabled);
            mQssEnabled = sQssEnabled.equalsIgnoreCase("true");
            Log.i(TAG, "mQssEnabled: " + mQssEnabled);

            final String sSpatializerMonitorEnabled = getResources().getString(R.string.spatializer_monitor_enabled);
            mSpatializerMonitorEnabled = sSpatializerMonitorEnabled.equalsIgnoreCase("true");
            Log.i(TAG, "mSpatializerMonitorEnabled: " + mSpatializerMonitorEnabled);

            Log.i(TAG, "startup complete");
            // This is set only after every step above succeeded, so the unlock event never sees a
            // half-built app as started.
            mStarted = true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to start app: " + e );
            throw new RuntimeException("cannot continue");
        }
    }

    /**
     * Returns the name cached in onCreate, or the placeholder if getPackageName had not run.
     */
    public String GetPackageName() {
        return mPackageName;
    }

    public boolean IsOffloadEnabled() {
        return mOffloadEnabled;
    }

    public boolean IsQssEnabled() {
        return mQssEnabled;
    }

    public boolean IsSpatializerMonitorEnabled() {
        return mSpatializerMonitorEnabled;
    }

    /**
     * This is static so onCreate and dump can both use it. It asks UserManager whether the
     * credential-protected state of the current user is available yet.
     */
    private static boolean isUserUnlocked(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager.isUserUnlocked();
    }

    /**
     * Chooses a dump mode from the prefix of the first argument only. For example, "minimal"
     * selects the short codec view, "trackers" selects the audio monitor, "codec_ids" selects the
     * resolved codec constants, and no argument or anything else gives the full report. The
     * synchronized block keeps concurrent dump calls from interleaving their output.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

        synchronized (this) {
            boolean dump_minimum        = false;
            boolean dump_trackers_only  = false;
            boolean dump_codec_id_setting  = false;

            // This format has no year and shows the time in milliseconds, matching the time stamps
            // on log lines.
            SimpleDateFormat sdfDate = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            Date now = new Date();
            String strDate = sdfDate.format(now);

            // Sections below call increaseIndent and decreaseIndent in pairs so nested helper
            // dumps line up under their headings.
            IndentingPrintWriter ipw  = new IndentingPrintWriter(pw, "  ");
            ipw.println("Dumpsys created: " + strDate);
            ipw.println("");
            ipw.println("aptxals (aptX ALS app) Version Name: " + mVersionName);
            ipw.println("aptxals (aptX ALS app) Package Name: " + mPackageName);

            if (args.length > 0) {
                if (args[0].startsWith("min")) {
                    dump_minimum = true;
                } else if (args[0].startsWith("track")) {
                    dump_trackers_only = true;
                } else if (args[0].startsWith("codec")) {
                    dump_codec_id_setting = true;
                }
            }

            if (dump_minimum) {

                ipw.println("Codec config:");
                ipw.increaseIndent();

                // This condition mirrors the one in settingsUpdated. Sample rate, channel mode and
                // bit depth are printed only for the codecs that path reconfigures; any other
                // codec prints its name alone.
                if ((mBTControl != null && IsAptXAdaptiveSelected()) ||
                    (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
                    IsLc3Selected() || IsLeAudioCodecSelected()) {

                    ipw.println("Codec: " + GetCodecType());
                    ipw.println("Audio Profile: " + GetAudioProfile());
                    ipw.println("Sample rate: " + GetSampleRate());
                    ipw.println("Channel Mode: " + GetChannelMode());
                    ipw.println("BitsPerSample: " + GetBitsPerSample());
                } else {
                    ipw.println("Codec: " + GetCodecType());
                }
                ipw.decreaseIndent();

                // The default shared preferences sit in credential-protected storage, so the
                // preference lines are printed only after unlock.
                if (isUserUnlocked(this)) {
                    ipw.println("");
                    ipw.println("User Preferences:");
                    ipw.increaseIndent();
                    ipw.println("Set aptX and aptX HD priority: " + GetAptxAndAptxHdPriority());
                    ipw.println("Enable use 96KHz Samplerate: " + GetAptxAdaptive96KHzSampleRate());
                    ipw.println("Set audio profile override: " + GetAudioProfileOverride());
                    ipw.println("Get app audio profile preference list: " + GetAppAudioProfilePreferenceList());
                    ipw.decreaseIndent();

                    pw.flush();
                }

            } else if (dump_trackers_only) {

                if (mAudioMonitor != null)
                    mAudioMonitor.dump(ipw);

                pw.flush();

            } else if (dump_codec_id_setting) {

                // A constant whose reflection lookup failed in start() shows whatever value
                // aptxalsUIDefs held before, which helps to spot missing platform constants.
                ipw.println("");
                ipw.println("SOURCE_CODEC_TYPE_SBC: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_SBC);
                ipw.println("SOURCE_CODEC_TYPE_AAC: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_AAC);
                ipw.println("SOURCE_CODEC_TYPE_APTX: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX);
                ipw.println("SOURCE_CODEC_TYPE_APTX_HD: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD);
                ipw.println("SOURCE_CODEC_TYPE_APTX_ADAPTIVE: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE);
                ipw.println("SOURCE_CODEC_TYPE_LDAC: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_LDAC);
                ipw.println("SOURCE_CODEC_TYPE_APTX_TWSP: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP);
                ipw.println("SOURCE_CODEC_TYPE_MAX: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_MAX);
                ipw.println("SOURCE_QVA_CODEC_TYPE_MAX: " + aptxalsUIDefs.SOURCE_QVA_CODEC_TYPE_MAX);
                ipw.println("SOURCE_CODEC_TYPE_LC3: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3);
                ipw.println("SOURCE_CODEC_TYPE_NONE: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE);
                ipw.println("SOURCE_CODEC_TYPE_LC3_LE: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE);
                ipw.println("SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE);
                ipw.println("SOURCE_CODEC_TYPE_INVALID: " + aptxalsUIDefs.SOURCE_CODEC_TYPE_INVALID);

            } else {
                ipw.println("");
                ipw.println("Overlay Settings:");
                ipw.increaseIndent();
                ipw.println("A2dp Offload enabled: " + mOffloadEnabled);
                ipw.println("BT Scanning Enabled for Audio Profile GAMING_MODE: " + mBTScanningEnabledForAudioProfileGamingMode);
                ipw.println("Refresh Audio Profile Count Enabled: " + mRefreshAudioProfileCountEnabled);
                ipw.println("QSS enabled: " + mQssEnabled);
                ipw.println("Spatializer Monitor enabled: " + mSpatializerMonitorEnabled);
                ipw.decreaseIndent();
                // The three counts are printed only when the feature flag is on, indented under
                // the overlay section that was just closed.
                if (mRefreshAudioProfileCountEnabled) {
                    ipw.increaseIndent();
                    ipw.println("Refresh Profile Count: " + REFRESH_AUDIO_PROFILE_COUNT);
                    ipw.println("Refresh Audio Profile HIGH_QUALITY Count: " + REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT);
                    ipw.println("Refresh Audio Profile GAMING_MODE Count: " + REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT);
                    ipw.decreaseIndent();
                }

                // The developer section appears only while a forced profile is active. The forced
                // flags decide which of the three summary lines appears.
                if (mForcedAudioProfileEnabled) {
                    ipw.println("");
                    ipw.println("Developer Settings:");
                    ipw.increaseIndent();
                    ipw.println("Audio Profile set manually: " + mForcedAudioProfileEnabled);
                    ipw.println("Game Audio Recording set manually: " + mForcedGameAudioRecording);
                    if (mForcedGamingMode) {
                        if (mForcedGameAudioRecording) {
                            ipw.println("Audio Profile set manually to GAMING_MODE + GAME_AUDIO_RECORDING_ON");
                        } else {
                            ipw.println("Audio Profile set manually to GAMING_MODE + GAME_AUDIO_RECORDING_OFF");
                        }
                    } else {
                        ipw.println("Audio Profile set manually to HIGH_QUALITY");
                    }
                    ipw.decreaseIndent();
                }

                ipw.println("");

                if (mAudioMonitor != null)
                    mAudioMonitor.dump(ipw);

                if (mScreenMonitor != null)
                    mScreenMonitor.dump(ipw);

                ipw.println("");
                if (mBTControl != null)
                    mBTControl.dump(ipw);

                ipw.println("");
                // The Wi-Fi monitor section and its blank separator are skipped entirely in
                // offload mode, where that monitor is never created.
                if (!mOffloadEnabled) {
                    if (mWifiMonitor != null)
                        mWifiMonitor.dump(ipw);
                    ipw.println("");
                }

                if (mUI != null)
                    mUI.dump(ipw);

                if (isUserUnlocked(this)) {
                    ipw.println("");
                    ipw.println("User Preferences:");
                    ipw.increaseIndent();
                    boolean sampleRate96KAvailable = false;
                    if (mBTControl != null) {
                        // The 96000 capability is queried separately from the stored preference,
                        // so the dump shows both what the user chose and what the active device
                        // supports.
                        sampleRate96KAvailable = mBTControl.IsSampleRateCapabilityAvailable(96000);
                    }
                    ipw.println("Set aptX and aptX HD priority: " + GetAptxAndAptxHdPriority());
                    ipw.println("Enable use 96KHz Samplerate: " + GetAptxAdaptive96KHzSampleRate());
                    ipw.increaseIndent();
                    ipw.println("Capability: "+ (sampleRate96KAvailable ? "available" : "not available"));
                    ipw.decreaseIndent();
                    ipw.println("Set audio profile override: " + GetAudioProfileOverride());
                    ipw.println("Get app audio profile preference list: " + GetAppAudioProfilePreferenceList());
                }

                pw.flush();
            }
        }
    }


    /**
     * Like the other delegating predicates below, this returns false while mBTControl is null.
     * Before start() runs, every feature therefore looks absent or unselected.
     */
    public boolean IsAptXSelected() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptXSelected();
    }

    public boolean IsAptXHDAvailable() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptXHDAvailable();
    }

    public boolean IsAptXHDSelected() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptXHDSelected();
    }

    public boolean IsAptXAdaptiveSelected() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptXAdaptiveSelected();
    }

    /**
     * This is a separate query, not the negation of IsAptXAdaptiveSelected. With mBTControl null,
     * both methods return false.
     */
    public boolean IsAptXAdaptiveNotSelected() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptXAdaptiveNotSelected();
    }


    public boolean IsAptXAdaptiveAvailable() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptXAdaptiveAvailable();
    }

    public boolean IsLc3Available() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsLc3Available();
    }

    public boolean IsLc3Selected() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsLc3Selected();
    }

    public boolean IsLc3qAvailable() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsLc3qAvailable();
    }

    public boolean IsAptXAdaptiveLeSelected() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptXAdaptiveLeSelected();
    }

    public boolean IsLeAudioCodecSelected() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsLeAudioCodecSelected();
    }

    public boolean IsQhsSupported() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsQhsSupported();
    }

    public boolean IsAptxAdaptiveR2x2Supported() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsAptxAdaptiveR2x2Supported();
    }

    public boolean isBroadcastActive() {
        if (mBTControl == null)
            return false;

        return mBTControl.isBroadcastActive();
    }

    public boolean UsingAudioProfileHighQuality() {
        if (mBTControl == null)
            return false;

        return mBTControl.UsingAudioProfileHighQuality();
    }

    public boolean UsingAudioProfileGamingMode() {
        if (mBTControl == null)
            return false;

        return mBTControl.UsingAudioProfileGamingMode();
    }

    public boolean UsingAudioProfileSpatialAudio() {
        if (mBTControl == null)
            return false;

        return mBTControl.UsingAudioProfileSpatialAudio();
    }

    public boolean UsingHeadTrackerAvailable() {
        if (mBTControl == null)
            return false;

        return mBTControl.UsingHeadTrackerAvailable();
    }

    /**
     * Returns the same result as UsingAudioProfileGamingMode. settingsUpdated uses it to decide
     * which profile to reapply.
     */
    public boolean UsingAudioProfileGamingModeOverall() {
        if (mBTControl == null)
            return false;

        return (mBTControl.UsingAudioProfileGamingMode());
    }

    public boolean UsingAudioFormat16bit() {
        if (mBTControl == null)
            return false;

        return mBTControl.UsingAudioFormat16bit();
    }


    /**
     * Unlike the boolean predicates, the string getters fall back to an empty string while the
     * Bluetooth control helper is missing.
     */
    public String GetCodecType() {

        if (mBTControl == null)
            return "";

        return mBTControl.GetCodecType();
    }

    /**
     * Only two values are possible. For example, with mBTControl null, UsingAudioProfileGamingMode
     * returns false and this returns "HIGH_QUALITY".
     */
    public String GetAudioProfile() {
        String profile = "HIGH_QUALITY";

        if (UsingAudioProfileGamingMode() == true)
            profile = "GAMING_MODE";

        return profile;
    }

    public String GetBitsPerSample() {

        if (mBTControl == null)
            return "";

        return mBTControl.GetBitsPerSample();
    }

    public String GetChannelMode() {

        if (mBTControl == null)
            return "";

        return mBTControl.GetChannelMode();
    }

    public String GetSampleRate() {

        if (mBTControl == null)
            return "";

        return mBTControl.GetSampleRate();
    }

    /**
     * Matches by substring on the channel mode text. For example, a mode string containing "TWS
     * mono" returns true. SetAudioProfileGamingMode uses this to refuse gaming mode.
     */
    public boolean IsTrueWirelessLegacyEnabled()
    {
        if (mBTControl == null)
            return false;

        return ((mBTControl.GetChannelMode().contains("TWS stereo")) ||
                (mBTControl.GetChannelMode().contains("TWS mono")));
    }

    /**
     * Reapplies the forced profile stored in the flags, including the game audio recording choice
     * for gaming mode. Nothing happens when no profile is forced.
     */
    public void RefreshAudioProfileIfForced() {
        if (mForcedAudioProfileEnabled) {
            if (mForcedGamingMode) {
                ForceAudioProfileGamingMode(mForcedGameAudioRecording);
            } else {
                ForceAudioProfileHighQuality();
            }
        }
    }

    public boolean IsSampleRateCapabilityAvailable(int sampleRate) {
        if (mBTControl == null)
            return false;

        return mBTControl.IsSampleRateCapabilityAvailable(sampleRate);
    }

    /**
     * Three conditions must all hold: the device reports the 96000 capability, the stored
     * preference is exactly "ON", and the active device is not an earbud. For example, capability
     * present with the preference at "OFF" returns false.
     */
    public boolean Is96KSampleRateAvailable() {
        if (mBTControl == null)
            return false;

        boolean sampleRate96kCapabilitypresent = mBTControl.IsSampleRateCapabilityAvailable(96000);
        if (sampleRate96kCapabilitypresent && ("ON".equals(GetAptxAdaptive96KHzSampleRate()))){
            boolean isActiveDeviceEarbud = mBTControl.IsActiveDeviceEarbud();
            if(isActiveDeviceEarbud == false)
                return true;
        }
        return false;
    }

    public boolean IsGameAudioRecordingOn() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsGameAudioRecordingOn();
    }

    public boolean IsGameAudioRecordingOff() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsGameAudioRecordingOff();
    }

    public boolean IsSystemAudioRecordingOn() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsSystemAudioRecordingOn();
    }

    public boolean IsSystemAudioRecordingOff() {
        if (mBTControl == null)
            return false;

        return mBTControl.IsSystemAudioRecordingOff();
    }

    /**
     * Compares the decimal text of the rate with the current sample rate string. For example,
     * 48000 becomes "48000", and the call is skipped when GetSampleRate returns that same text.
     */
    public void SetSampleRate(int rate) {
        if (mBTControl == null)
            return;

        String sampleRateStr = "" + rate;
        if (mBTControl.GetSampleRate().equals(sampleRateStr))
            return;

        mBTControl.SetSampleRate(rate);
    }


    /**
     * Guards run in this order: missing helper, forced profile, screen off without spatial audio,
     * TWS channel mode, and without offload the connection count. Each fallback calls
     * SetAudioProfileHighQuality with refresh false and the current 16-bit state. Only after all
     * guards is gaming mode applied, unless it is already active with the same spatial flag and
     * refresh is false.
     */
    public void SetAudioProfileGamingMode(boolean refresh, boolean game_audio_recording_manual, boolean spatial_audio_requested) {
        if (mBTControl == null) {
            Log.e(TAG, "aptxalsBTControl object not available");
            return;
        }

        if (mForcedAudioProfileEnabled == true)
            return;

		// The resource flag is inverted here. A config of true sends false to the Bluetooth
		// control helper, and false sends true.
		boolean btControlScanningEnabled = !mBTScanningEnabledForAudioProfileGamingMode;
        boolean using_16bit = UsingAudioFormat16bit();

        // Spatial audio keeps gaming mode allowed with the screen off. Without it, a screen-off
        // request becomes HIGH_QUALITY.
        if (mScreenOn == false && spatial_audio_requested == false){
            SetAudioProfileHighQuality(false, using_16bit, spatial_audio_requested);
            return;
        }

        if (IsTrueWirelessLegacyEnabled()) {
            SetAudioProfileHighQuality(false, using_16bit, spatial_audio_requested);
            return;
        }

        if (mOffloadEnabled == false) {
            // With MAX_CONNECTIONS_FOR_GAMING_MODE at 1, a count of 1 or more selects
            // HIGH_QUALITY. With offload on, the count is never consulted.
            if (mBTControl.GetConnectionCount() >= MAX_CONNECTIONS_FOR_GAMING_MODE) {
                SetAudioProfileHighQuality(false, using_16bit, spatial_audio_requested);
                return;
            }
        }

        // This skips a duplicate request. For example, gaming mode already active with spatial
        // false and a new request for spatial false does nothing unless refresh is true.
        if (spatial_audio_requested == UsingAudioProfileSpatialAudio() &&
            UsingAudioProfileGamingMode() == true && refresh == false)
            return;

        Log.i(TAG, "SetAudioProfileGamingMode");
        mBTControl.SetAudioProfileGamingMode(btControlScanningEnabled, game_audio_recording_manual, spatial_audio_requested);
    }


    /**
     * Like the gaming path, this returns early while a forced profile is active. The force methods
     * call mBTControl directly to get past this check.
     */
    public void SetAudioProfileHighQuality(boolean refresh, boolean using_16bit, boolean spatial_audio_requested) {
        if (mBTControl == null) {
            Log.e(TAG, "bt control handle not available");
            return;
        }

        if (mForcedAudioProfileEnabled == true)
            return;

		boolean btControlScanningEnabled = !mBTScanningEnabledForAudioProfileGamingMode;
        // The call is skipped only when bit depth, spatial flag and HIGH_QUALITY all already match
        // and refresh is false. A change in any one of them sends a new request.
        if (using_16bit == UsingAudioFormat16bit()  &&
            spatial_audio_requested == UsingAudioProfileSpatialAudio() &&
            UsingAudioProfileHighQuality() == true && refresh == false)
            return;

        Log.i(TAG, "SetAudioProfileHighQuality");
        mBTControl.SetAudioProfileHighQuality(btControlScanningEnabled, using_16bit, spatial_audio_requested);
    }

    /**
     * Values 0, 1 and 2 are accepted; anything else is logged and dropped. Value 1 is skipped when
     * recording already reports off, value 2 when it already reports on, and value 0 when neither
     * state is reported. A manual choice held in mForcedGameAudioRecording blocks all three.
     */
    public void SetGameAudioRecording(int val) {
        if (mBTControl == null) {
            Log.e(TAG, "aptxalsBTControl object not available");
            return;
        }

        if (mForcedGameAudioRecording == true)
            return;

        boolean proceed = true;

        switch(val) {
            case 0:
                if (IsGameAudioRecordingOff() == false && IsGameAudioRecordingOn() == false)
                    proceed = false;
                break;

            case 1:
                if (IsGameAudioRecordingOff() == true)
                    proceed = false;
                break;
            case 2:
                if (IsGameAudioRecordingOn() == true)
                    proceed = false;
                break;

            default:
                Log.e(TAG, "SetGameAudioRecording invalid val: "+ val);
                proceed = false;
                break;
        }

        if (proceed) {
            Log.i(TAG, "SetGameAudioRecording val: " + val);
            mBTControl.SetGameAudioRecording(val);
        }
    }

    /**
     * The call is forwarded only when the requested state differs from what the helper reports.
     * For example, true while IsSystemAudioRecordingOn is already true sends nothing.
     */
    public void SetSystemAudioRecording(boolean control_on) {
        if (mBTControl == null) {
            Log.e(TAG, "aptxalsBTControl object not available");
            return;
        }

        boolean proceed = true;

        if (control_on) {
            if (IsSystemAudioRecordingOn() == true)
            proceed = false;
        } else {
            if (IsSystemAudioRecordingOff() == true)
            proceed = false;
        }


        if (proceed) {
            Log.i(TAG, "SetSystemAudioRecording: "+ control_on);
            mBTControl.SetSystemAudioRecording(control_on);
        }
    }

    /**
     * As with system recording, only a change of state is forwarded. Asking for false while the
     * head tracker is already unavailable is a no-op.
     */
    public void SetHeadTrackerAvailable(boolean control_on) {
        if (mBTControl == null) {
            Log.e(TAG, "aptxalsBTControl object not available");
            return;
        }

        boolean proceed = true;

        if (control_on) {
            if (UsingHeadTrackerAvailable() == true)
                proceed = false;
        } else {
            if (UsingHeadTrackerAvailable() == false)
                proceed = false;
        }


        if (proceed) {
            Log.i(TAG, "SetHeadTrackerAvailable: "+ control_on);
            mBTControl.SetHeadTrackerAvailable(control_on);
        }
    }

    /**
     * Sets the forced flags and then calls mBTControl directly, because SetAudioProfileHighQuality
     * would now return early. The current bit depth and spatial flag are kept. Without a helper,
     * the flags stay unchanged.
     */
    public void ForceAudioProfileHighQuality() {
        if (mBTControl != null) {
            mForcedAudioProfileEnabled = true;
            mForcedGamingMode = false;
            mForcedGameAudioRecording = false;
            Log.i(TAG, "Audio profile HIGH_QUALITY set manually");
		    boolean btControlScanningEnabled = !mBTScanningEnabledForAudioProfileGamingMode;
            boolean using_16bit = UsingAudioFormat16bit();
            boolean spatial_audio_requested = UsingAudioProfileSpatialAudio();
            mBTControl.SetAudioProfileHighQuality(btControlScanningEnabled, using_16bit, spatial_audio_requested);
        }
    }

    /**
     * Records the manual choice before applying gaming mode directly.
     */
    public void ForceAudioProfileGamingMode(boolean game_audio_recording_manual) {
        if (mBTControl != null) {
            mForcedAudioProfileEnabled = true;
            mForcedGamingMode = true;
            mForcedGameAudioRecording = game_audio_recording_manual;
            Log.i(TAG, "Audio profile GAMING_MODE set manually");
            boolean btControlScanningEnabled = !mBTScanningEnabledForAudioProfileGamingMode;
            boolean spatial_audio_requested = UsingAudioProfileSpatialAudio();
            mBTControl.SetAudioProfileGamingMode(btControlScanningEnabled, game_audio_recording_manual, spatial_audio_requested);
            // The call to SetGameAudioRecording(1) below goes through because
            // mForcedGameAudioRecording was just set to false. That method checks only that flag,
            // not mForcedAudioProfileEnabled.
            if (game_audio_recording_manual == false)
                SetGameAudioRecording(1);
        }
    }

    public void SetTestBTScan(int val) {
        if (mBTControl != null) {
            mBTControl.SetTestScanMode(val);
        }
    }

    /**
     * These two notifiers pass through to the audio monitor and are ignored before start() creates
     * it.
     */
    public void SendEventPlaybackConfigChanged() {
        if (mAudioMonitor != null) {
            mAudioMonitor.SendEventPlaybackConfigChanged();
        }
    }

    public void SendEventRecordingConfigChanged() {
        if (mAudioMonitor != null) {
           mAudioMonitor.SendEventRecordingConfigChanged();
        }
    }

    /**
     * The test hooks forward their raw values unchanged and do nothing until the Bluetooth control
     * helper exists.
     */
    public void SendTestAptxAdaptiveR2x2SupportConfig(int val) {
        if (mBTControl != null) {
            mBTControl.SendTestAptxAdaptiveR2x2SupportConfig(val);
        }
    }

    public void SendTestQhsSupportConfig(int val) {
        if (mBTControl != null) {
            mBTControl.SendTestQhsSupportConfig(val);
        }
    }

    public void SendTestLeAudioConfig(int val) {
        if (mBTControl != null) {
            mBTControl.SendTestLeAudioConfig(val);
        }
    }

    /**
     * Refuses to switch while IsAptXAdaptiveSelected is true. The target comes from the "codec"
     * extra, and aptxalsNotify.CODEC_TYPE_NONE is both the default when the extra is absent and
     * the value that gets rejected.
     */
    public void SwitchCodec(Intent intent) {

        int invalid_codec_id = aptxalsNotify.CODEC_TYPE_NONE;

        if (IsAptXAdaptiveSelected()) {
            Log.e(TAG, "Not possible to switch codec when streaming aptX Adaptive");
            return;
        }

        int codec_id  = intent.getIntExtra("codec", invalid_codec_id);

        if(codec_id == invalid_codec_id) {
            Log.e(TAG, "invalid codec id, not switching");
            return;
        }

        if (mBTControl != null) {
            mBTControl.SwitchCodec(codec_id);
        }
    }

    /**
     * Unlike the intent overload, this overload forwards any id with no adaptive-codec or validity
     * check.
     */
    public void SwitchCodec(int codec_id) {
        if (mBTControl != null) {
            mBTControl.SwitchCodec(codec_id);
        }
    }

    /**
     * Only clears the flags and does not change the profile now in use. The next automatic
     * SetAudioProfile* call, or settingsUpdated, takes effect again.
     */
    public void DisableForcedAudioProfile() {
        mForcedAudioProfileEnabled  = false;
        mForcedGamingMode = false;
        mForcedGameAudioRecording = false;
    }

    /**
     * Runs from the host statistics event. Once the connection limit is reached, it drops to
     * HIGH_QUALITY with the current bit depth and spatial flag; otherwise it only refreshes the
     * notification.
     */
    private void CheckBTHostStats() {

        if (mOffloadEnabled)
            return;

        int connectionCount = mBTControl.GetConnectionCount();

        if (connectionCount >= MAX_CONNECTIONS_FOR_GAMING_MODE) {
            Log.i(TAG, "EDR connection count ( not including AV & HID) has reached: " +
                       MAX_CONNECTIONS_FOR_GAMING_MODE + ", setting HIGH_QUALITY profile");
            boolean using_16bit = UsingAudioFormat16bit();
            boolean spatial_audio_requested = UsingAudioProfileSpatialAudio();
            SetAudioProfileHighQuality(false, using_16bit, spatial_audio_requested);
        } else {
            mBTControl.RefreshNotification();
        }
    }


    /**
     * Turns the monitors on or off together. The spatializer part of the audio monitor is touched
     * only when its resource flag is on.
     */
    public void SetAptxalsMonitorEnabled(boolean value) {

        Log.d(TAG, "SetAptxalsMonitorEnabled, enabled: " + value);

        if (mAudioMonitor != null) {
            if (IsSpatializerMonitorEnabled()) {
                mAudioMonitor.SetAptxalsSpatializerMonitorEnabled(value);
            }
            mAudioMonitor.SetAptxalsAudioPlaybackMonitorEnabled(value);
        }

        if (mScreenMonitor != null) {
            mScreenMonitor.SetEnabled(value);
        }

        // The Wi-Fi monitor does not exist in offload mode, so the method returns before reaching
        // it.
        if (mOffloadEnabled)
            return;

        if (mWifiMonitor != null) {
            mWifiMonitor.SetEnabled(value);
        }

    }



    /**
     * Packs the three Wi-Fi flags into one message for the handler thread. For example, enabled on
     * 5 GHz only gives arg1 1, arg2 0 and obj 1.
     */
    public void UpdateWifiEnabled(boolean wifi_enabled, boolean wifi_2g, boolean wifi_5g) {

        if (mOffloadEnabled)
            return;

        Message msg  = mHandler.obtainMessage(EVENT_UPDATE_WIFI_ENABLE);
        msg.arg1     = (wifi_enabled == true) ? 1: 0;
        msg.arg2     = (wifi_2g == true)? 1: 0;
        msg.obj      = (wifi_5g == true)? 1: 0;
        mHandler.sendMessage(msg);
    }

    /**
     * Only the new state is posted here. The handler stores it in mScreenOn and re-evaluates
     * gaming mode on its own thread.
     */
    public void UpdateScreenMode(boolean screen_on) {
        Message msg  = mHandler.obtainMessage(EVENT_SET_DISPLAY_SCREEN_MODE);
        msg.arg1     = (screen_on == false)? 0: 1;
        mHandler.sendMessage(msg);
    }

    /**
     * Has no arguments, because the handler reads the connection count fresh from the Bluetooth
     * control helper when the message runs.
     */
    public void BTHostStatsUpdated() {
        Message msg  = mHandler.obtainMessage(EVENT_BTHOST_STATS_UPDATED);
        mHandler.sendMessage(msg);
    }

    public boolean IsScreenOn() {
        return mScreenOn;
    }

    /**
     * The ALS path also notifies the UI after reapplying settings. The ACU notifier below only
     * reapplies them.
     */
    public void alsPreferencesUpdated() {
        Message msg  = mHandler.obtainMessage(EVENT_ALS_PREFERENCE_UPDATED);
        mHandler.sendMessage(msg);
    }

    public void acuPreferencesUpdated() {
        Message msg  = mHandler.obtainMessage(EVENT_ACU_PREFERENCE_UPDATED);
        mHandler.sendMessage(msg);
    }

    public void acuAppAudioProfilePreferenceListUpdated() {
        Message msg  = mHandler.obtainMessage(EVENT_ACU_APP_AUDIO_PROFILE_PREFERENCE_LIST);
        mHandler.sendMessage(msg);
    }

    public boolean IsBTScanningEnabledForAudioProfileGamingMode() {
        return mBTScanningEnabledForAudioProfileGamingMode;
    }

    public boolean IsRefreshAudioProfileCountEnabled() {
        return mRefreshAudioProfileCountEnabled;
    }

    /**
     * Returns the value loaded from resources in start(), or the field default of 1 before that.
     */
    public int GetRefreshProfileCount() {
        return REFRESH_AUDIO_PROFILE_COUNT;
    }

    public int GetRefreshAudioProfileHighQualityCount() {
        return REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT;
    }

    public int GetRefreshAudioProfileGamingModeCount() {
        return REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT;
    }

    /**
     * Each short name gets the "android.permission." prefix and is checked against this process,
     * and the method returns false at the first denial. For example, "DUMP" is checked as
     * android.permission.DUMP.
     */
    private boolean checkPermissions() {
        String[] permissions = {
                "RECEIVE_BOOT_COMPLETED",
                "BLUETOOTH_CONNECT",
                "BLUETOOTH_SCAN",
                "BLUETOOTH_PRIVILEGED",
                "DUMP",
                "REAL_GET_TASKS",
                "ACCESS_NETWORK_STATE",
                "ACCESS_WIFI_STATE",
                "PACKAGE_USAGE_STATS",
                "MANAGE_ACTIVITY_TASKS",
                "WRITE_SETTINGS",
                "INTERACT_ACROSS_USERS",
                "MODIFY_AUDIO_ROUTING"
        };

        // if any permission has not been granted, return false
        for (String permission : permissions) {
            String manifestPermission = "android.permission." + permission;
            if (checkSelfPermission(manifestPermission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "android.permission." + permission + " denied");
                return false;
            }
        }

        return true;
    }

    /**
     * Each preference getter returns its default when the key is absent or the read throws. Here
     * that default is "DEFAULT".
     */
    public String GetAptxAndAptxHdPriority() {
        Context context = this;
        String priority = "DEFAULT";
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            priority = prefs.getString("aptx_and_aptx_hd_priority", "DEFAULT");
        } catch (Exception e) {
            Log.e(TAG, "Exception failed: " + e);
        }
        return priority;
    }

    /**
     * Defaults to "OFF". Is96KSampleRateAvailable and the handler compare the result with the
     * exact string "ON".
     */
    public String GetAptxAdaptive96KHzSampleRate() {
        Context context = this;
        String status = "OFF";
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            status = prefs.getString("aptx_adaptive_96khz_sample_rate", "OFF");
        } catch (Exception e) {
            Log.e(TAG, "Exception failed: " + e);
        }
        return status;
    }

    /**
     * Returns "AUTO_ADJUST" when nothing is stored.
     */
    public String GetAudioProfileOverride() {
        Context context = this;
        String status = "AUTO_ADJUST";
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            status = prefs.getString("audio_profile_override", "AUTO_ADJUST");
        } catch (Exception e) {
            Log.e(TAG, "Exception failed: " + e);
        }
        return status;
    }

    /**
     * Returns an empty string when no list has been saved.
     */
    public String GetAppAudioProfilePreferenceList() {
        Context context = this;
        String value = "";
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            value = prefs.getString("app_audio_profile_preference_list", "");
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return value;
    }

    /**
     * commit writes synchronously and blocks the caller until the write finishes. A thrown
     * exception is only logged, so the caller gets no failure signal.
     */
    public void SetAptxAndAptxHdPriority(String priority) {
        Context context = this;
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("aptx_and_aptx_hd_priority", priority);
            prefsEdit.commit();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Stores the text first and only then tells the Bluetooth control helper through the handler.
     * If the write throws, no message is sent.
     */
    public void SetAptxAdaptive96KHzSampleRate(String status) {
        Context context = this;
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("aptx_adaptive_96khz_sample_rate", status);
            prefsEdit.commit();
            Message msg  = mHandler.obtainMessage(EVENT_SETTING_PREFERENCE_USE96K_UPDATED);
            // The match is case-sensitive, so "on" or "On" is stored as given but reported to the
            // helper as off.
            msg.arg1     = (status.equals("ON"))? 1: 0;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    public void SetAudioProfileOverride(String value) {
        Context context = this;
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("audio_profile_override", value);
            prefsEdit.commit();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    public void SetAppAudioProfilePreferenceList(String value) {
        Context context = this;
        try {
            SharedPreferences prefs =
                                 PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("app_audio_profile_preference_list", value);
            prefsEdit.commit();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
    }

    /**
     * Reapplies the current profile only for the codecs in this condition, and logs and returns
     * for any other codec.
     */
    public void settingsUpdated() {
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected() || IsLeAudioCodecSelected()) {

            boolean using_16bit = UsingAudioFormat16bit();
            boolean spatial_audio_requested = UsingAudioProfileSpatialAudio();
            // With refresh false and the current flags passed back in, an unchanged profile sends
            // nothing. The gaming branch can still drop to HIGH_QUALITY, for example when the
            // screen is off or the connection limit is reached.
            if (UsingAudioProfileGamingModeOverall() == true) {
                boolean refresh = false;
                boolean game_audio_recording_manual = false;
                SetAudioProfileGamingMode(refresh, game_audio_recording_manual, spatial_audio_requested);
            } else {
                boolean refresh = false;
                SetAudioProfileHighQuality(refresh, using_16bit, spatial_audio_requested);
            }
        } else {
            Log.i(TAG, "not updating encoder with settings, since not configured");
            return;
        }
    }
}
