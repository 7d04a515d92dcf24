/*
 * Tracks the Bluetooth A2DP and LE Audio profile proxies and routes codec queries and settings to
 * one A2DP codec config and one LE Audio codec config, using whichever has an active device.
 * Public setters hand requests to an aptxalsBTEventHandler that is built with this object. The
 * ...Cb methods take the same arguments and apply them to the configs. Profile proxies arrive
 * asynchronously through aptxalsBTControlListener after InitA2dpProfileCb or InitLeAudioProfileCb;
 * until then the Is...ProfileAvailable checks are false and most queries return their defaults.
 * Connection, active-device and codec-change callbacks refresh the configs and then call
 * SetAptxalsMonitor, which decides whether the application monitor runs. determineNextScanMode,
 * makeConnectable and makeUnconnectable switch the adapter between connectable and unconnectable
 * based on gaming mode, spatial audio and connected TWS+ earbuds.
 */
package com.qualcomm.qtil.aptxals;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothLeAudioCodecStatus;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothPbap;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

import java.util.List;
import java.util.concurrent.Executor;

public class aptxalsBTControl {
    private static final String TAG = "aptxalsBTControl";

    private static final boolean DBG = false;
    private static final boolean VDBG = false;

    /**
     * The adapter, proxies, both configs and the handler are static, so every instance shares
     * them, and constructing another instance replaces the configs and handler the earlier one was
     * using. The proxies stay null until the listener below fills them.
     */
    private static BluetoothAdapter mAdapter = null;
    private static BluetoothA2dp mA2dp = null;
    private static BluetoothLeAudio mLeAudio = null;
    private static BluetoothHeadset mHeadset = null;
    private static BluetoothPbap mPbap = null;
    /**
     * Main-thread executor taken from the context; the listener registers the LE Audio callbacks
     * on it.
     */
    private Executor mExecutor;
    private static aptxalsCodecConfig mCodecConfig = null;
    private static aptxalsLeAudioCodecConfig mLeAudioCodecConfig = null;
    private static aptxalsBTEventHandler mHandler = null;

    private Context mContext = null;
    private aptxalsApplication mApp = null;

    /**
     * The configs and the handler are created before profile state is read, because a profile that
     * is already connected is handed straight to the handler.
     */
    aptxalsBTControl(Context context) {
        int leAudioSupported, leAudioState;

        mContext = context;
        mExecutor = context.getMainExecutor();
        BluetoothManager manager = (BluetoothManager)
            context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or adapter aborts construction with a RuntimeException, so no
        // instance exists without an adapter.
        if (manager == null) {
            throw new RuntimeException("failed to create bluetoothManager object");
        }

        mAdapter = manager.getAdapter();
        if (mAdapter == null) {
            throw new RuntimeException("failed to create adapter object");
        }

        mCodecConfig = new aptxalsCodecConfig(context);
        mLeAudioCodecConfig = new aptxalsLeAudioCodecConfig(context);

        mHandler = new aptxalsBTEventHandler(mContext, this);
        // The context must be an aptxalsApplication because it is cast to one; any other context
        // throws ClassCastException here.
        mApp = (aptxalsApplication) mContext;

        // An A2DP link that was up before this object existed produces no connection event, so the
        // handler is told to attach to the profile now.
        if (mAdapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "A2DP already connected");
            mHandler.ConnectToA2dpProfile();
        }

        // The result is only logged. Codes other than the two checked here log nothing and change
        // nothing.
        leAudioSupported = mAdapter.isLeAudioSupported();
        if (leAudioSupported == BluetoothStatusCodes.FEATURE_SUPPORTED) {
            Log.i(TAG, "LE Audio supported");
        } else if (leAudioSupported == BluetoothStatusCodes.FEATURE_NOT_SUPPORTED) {
            Log.i(TAG, "LE Audio not supported");
        }

        // Same catch-up for LE Audio: an already-connected LE Audio link is handed to the handler
        // at once.
        leAudioState = mAdapter.getProfileConnectionState(BluetoothProfile.LE_AUDIO);
        if (leAudioState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "LE Audio already connected");
            mHandler.ConnectToLeAudioProfile();
        }
    }

    /**
     * True only after the listener has received the A2DP proxy, and false again once that service
     * disconnects.
     */
    public boolean IsA2dpProfileAvailable() {
        return (mA2dp != null);
    }

    public boolean IsLeAudioProfileAvailable() {
        return (mLeAudio != null);
    }

    /**
     * The A2DP value is taken first and then overwritten if LE Audio has an active device, so with
     * both active the LE Audio codec is reported. Returns "not available" when neither has an
     * active device. A null A2DP config returns that at once without consulting LE Audio.
     */
    public String GetCodecType() {
        String ret = "not available";

        if (mCodecConfig == null)
            return ret;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            ret = mCodecConfig.GetCodecType();
        }

        if (mLeAudioCodecConfig == null)
            return ret;

        /* If LE audio is active, then display LE audio values */
        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            ret = mLeAudioCodecConfig.getCodecType();
        }

        return ret;
    }

    /**
     * Uses the same A2DP-then-LE-Audio override order as GetCodecType.
     */
    public String GetBitsPerSample() {
        String ret = "not available";

        if (mCodecConfig == null)
            return ret;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            ret = mCodecConfig.GetBitsPerSample();
        }

        if (mLeAudioCodecConfig == null)
            return ret;

        /* If LE audio is active, then display LE audio values */
        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            ret = mLeAudioCodecConfig.getBitsPerSample();
        }

        return ret;
    }

    /**
     * Only the A2DP config is consulted, so with only LE Audio active this returns "not
     * available".
     */
    public String GetChannelMode() {
        String ret = "not available";

        if (mCodecConfig == null)
            return ret;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            ret = mCodecConfig.GetChannelMode();
        }

        return ret;
    }

    /**
     * Uses the same override order as GetCodecType, so an active LE Audio device's rate replaces
     * the A2DP one.
     */
    public String GetSampleRate() {
        String ret = "not available";

        if (mCodecConfig == null)
            return ret;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            ret = mCodecConfig.GetSampleRate();
        }

        if (mLeAudioCodecConfig == null)
            return ret;

        /* If LE audio is active, then display LE audio values */
        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            ret = mLeAudioCodecConfig.getSampleRate();
        }

        return ret;
    }

    /**
     * Unlike the string getters, an active A2DP device wins here: its answer is returned without
     * checking LE Audio, which is asked only when A2DP has no active device. Example: with both
     * active and A2DP lacking the rate, the result is false even if LE Audio supports it.
     */
    public boolean IsSampleRateCapabilityAvailable(int sampleRate) {
        if (mCodecConfig == null)
            return false;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsSampleRateCapabilityAvailable(sampleRate);
        }

        if (mLeAudioCodecConfig == null)
            return false;

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsSampleRateCapabilityAvailable(sampleRate);
        }

        return false;
    }

    /**
     * Reads the A2DP config directly, with no profile or active-device check.
     */
    public boolean IsAptXSelected() {
        if (mCodecConfig == null)
            return false;

        return mCodecConfig.IsAptXSelected();
    }

    /**
     * Same direct, unchecked read of the A2DP config as IsAptXSelected.
     */
    public boolean IsAptXHDAvailable() {
        if (mCodecConfig == null)
            return false;

        return mCodecConfig.IsAptXHDAvailable();
    }

    public boolean IsAptXHDSelected() {
        if (mCodecConfig == null)
            return false;

        return mCodecConfig.IsAptXHDSelected();
    }

    /**
     * The A2DP answer takes priority; LE Audio is asked only when A2DP has no active device, and
     * false covers every other case.
     */
    public boolean IsGameAudioRecordingOn() {
        if (mCodecConfig == null)
            return false;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsGameAudioRecordingOn();
        }

        if (mLeAudioCodecConfig == null)
            return false;

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsGameAudioRecordingOn();
        }

        return false;
    }

    /**
     * IsGameAudioRecordingOn and IsGameAudioRecordingOff are separate queries, so both can be
     * false, for example when no device is active.
     */
    public boolean IsGameAudioRecordingOff() {
        if (mCodecConfig == null)
            return false;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsGameAudioRecordingOff();
        }

        if (mLeAudioCodecConfig == null)
            return false;

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsGameAudioRecordingOff();
        }

        return false;
    }

    public boolean IsSystemAudioRecordingOn() {
        if (mCodecConfig == null)
            return false;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsSystemAudioRecordingOn();
        }

        if (mLeAudioCodecConfig == null)
            return false;

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsSystemAudioRecordingOn();
        }

        return false;
    }

    /**
     * As with the game flags, both the On and Off queries return false when neither profile has an
     * active device.
     */
    public boolean IsSystemAudioRecordingOff() {
        if (mCodecConfig == null)
            return false;

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsSystemAudioRecordingOff();
        }

        if (mLeAudioCodecConfig == null)
            return false;

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsSystemAudioRecordingOff();
        }

        return false;
    }

    /**
     * Uses the same A2DP-first priority as the recording queries; determineNextScanMode relies on
     * this family of checks.
     */
    public boolean UsingAudioProfileHighQuality() {
        if (mCodecConfig == null) {
            return false;
        }
        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.UsingAudioProfileHighQuality();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }
        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.UsingAudioProfileHighQuality();
        }

        return false;
    }

    public boolean UsingAudioProfileGamingMode() {
        if (mCodecConfig == null) {
            return false;
        }
        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.UsingAudioProfileGamingMode();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }
        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.UsingAudioProfileGamingMode();
        }

        return false;
    }

    /**
     * A2DP only. LE Audio has no 16-bit flag here, which matches SetAudioProfileHighQualityCb not
     * passing audioFormat16bit to the LE Audio config.
     */
    public boolean UsingAudioFormat16bit() {
        if (mCodecConfig == null) {
            return false;
        }
        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.UsingAudioFormat16bit();
        }
        return false;
    }

    public boolean UsingAudioProfileSpatialAudio() {
        if (mCodecConfig == null) {
            return false;
        }
        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.UsingAudioProfileSpatialAudio();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }
        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.UsingAudioProfileSpatialAudio();
        }

        return false;
    }

    /**
     * determineNextScanMode uses this together with UsingAudioProfileSpatialAudio to decide
     * whether gaming mode may drop connectability.
     */
    public boolean UsingHeadTrackerAvailable() {
        if (mCodecConfig == null) {
            return false;
        }
        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.UsingHeadTrackerAvailable();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }
        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.UsingHeadTrackerAvailable();
        }

        return false;
    }

    /**
     * Direct A2DP read. IsAptXAdaptiveNotSelected is a separate call on the config, so the code
     * below tests it explicitly instead of negating this one.
     */
    public boolean IsAptXAdaptiveSelected() {
        if (mCodecConfig == null) {
            return false;
        }

        return mCodecConfig.IsAptXAdaptiveSelected();
    }

    public boolean IsAptXAdaptiveNotSelected() {
        if (mCodecConfig == null) {
            return false;
        }

        return mCodecConfig.IsAptXAdaptiveNotSelected();
    }

    public boolean IsAptXAdaptiveAvailable() {
        if (mCodecConfig == null) {
            return false;
        }

        return mCodecConfig.IsAptXAdaptiveAvailable();
    }

    /**
     * A2DP-first priority; LE Audio answers only when there is no active A2DP device.
     */
    public boolean IsLc3Available() {
        if (mCodecConfig == null) {
            return false;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsLc3Available();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsLc3Available();
        }

        return false;
    }

    public boolean IsLc3Selected() {
        if (mCodecConfig == null) {
            return false;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsLc3Selected();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsLc3Selected();
        }

        return false;
    }

    /**
     * LE Audio only, and only when an LE Audio device is active.
     */
    public boolean IsAptXAdaptiveLeSelected() {
        if (mLeAudioCodecConfig == null) {
            return false;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsAptXAdaptiveLeSelected();
        }

        return false;
    }

    /**
     * Direct LE Audio read, unlike IsAptXAdaptiveLeSelected. A true result triggers scan-mode
     * re-evaluation and counts toward enabling the monitor.
     */
    public boolean IsLeAudioCodecSelected() {
        if (mLeAudioCodecConfig == null) {
            return false;
        }

        return mLeAudioCodecConfig.IsLeAudioCodecSelected();
    }

    public boolean IsLc3qAvailable() {
        if (mCodecConfig == null) {
            return false;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsLc3qAvailable();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsLc3qAvailable();
        }

        return false;
    }

    public boolean IsQhsSupported() {
        if (mCodecConfig == null) {
            return false;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.IsQhsSupported();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.IsQhsSupported();
        }

        return false;
    }

    /**
     * Direct A2DP read with no profile or active-device check.
     */
    public boolean IsAptxAdaptiveR2x2Supported() {
        if (mCodecConfig == null) {
            return false;
        }

        return mCodecConfig.IsAptxAdaptiveR2x2Supported();
    }

    /**
     * A2DP-first priority. makeUnconnectable and ScanModeUpdatedCb instead read the A2DP config's
     * flag directly, without these checks.
     */
    public boolean UsingAudioProfileScanControl() {
        if (mCodecConfig == null) {
            return false;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            return mCodecConfig.UsingAudioProfileScanControl();
        }

        if (mLeAudioCodecConfig == null) {
            return false;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            return mLeAudioCodecConfig.UsingAudioProfileScanControl();
        }

        return false;
    }

    /**
     * Delegates to the A2DP config with no profile check; returns 0 only when that config is
     * absent.
     */
    public int GetConnectionCount() {
        if (mCodecConfig == null) {
            return 0;
        }

        return mCodecConfig.GetConnectionCount();
    }

    /**
     * Returns null, not an empty list, before the A2DP proxy arrives, so callers must check for
     * null.
     */
    public List<BluetoothDevice> GetConnectedDevices() {
        if (mA2dp == null) {
            Log.i(TAG, "GetConnectedDevices: mA2dp is null");
            return null;
        }

        return mA2dp.getConnectedDevices();
    }

    /**
     * Writes the profile flags, each codec config whose proxy exists, and the handler's state,
     * indented under the tag.
     */
    public void dump(IndentingPrintWriter ipw) {
        ipw.println(TAG + ":");
        ipw.increaseIndent();

        ipw.println("A2DP profile available: " + IsA2dpProfileAvailable());
        ipw.println("LE Audio profile available: " + IsLeAudioProfileAvailable());
        ipw.println("Broadcast Active: " + isBroadcastActive());

        ipw.println("");
        if (mA2dp == null) {
            ipw.println("A2DP profile not available");
        } else {
            ipw.println("");
            mCodecConfig.dump(ipw);
        }

        if (mLeAudio == null) {
            ipw.println("LE Audio profile not available");
        } else {
            ipw.println("");
            mLeAudioCodecConfig.dump(ipw);
        }

        ipw.println("");
        mHandler.dump(ipw);

        ipw.decreaseIndent();
    }

    /**
     * The public setters from here through SendTestLeAudioConfig only forward to the event
     * handler. The ...Cb methods below take the same arguments and apply them to the codec
     * configs.
     */
    public void SetAudioProfileHighQuality(boolean scanControl, boolean audioFormat16bit,
            boolean spatialAudioTrack) {
        mHandler.SetAudioProfileHighQuality(scanControl, audioFormat16bit, spatialAudioTrack);
    }

    public void SetAudioProfileGamingMode(boolean scanControl, boolean usedGameAudioRecording,
            boolean spatialAudioTrack) {
        mHandler.SetAudioProfileGamingMode(scanControl, usedGameAudioRecording, spatialAudioTrack);
    }

    public void SwitchCodec(int codec) {
        mHandler.SwitchCodec(codec);
    }

    public void SetSampleRate(int sampleRate) {
        mHandler.SetSampleRate(sampleRate);
    }

    public void RefreshNotification() {
        mHandler.RefreshNotification();
    }

    /**
     * Skipped entirely while the application reports offload enabled; SetWifiModeCb repeats the
     * same check.
     */
    public void UpdateWifiEnabled(boolean networkConnected, boolean is2GHz, boolean is5GHz) {
        if (mApp.IsOffloadEnabled()) {
            return;
        }
        mHandler.UpdateWifiEnabled(networkConnected, is2GHz, is5GHz);
    }

    public void SetAptxAdaptive96KHzSampleRate(boolean update) {
        mHandler.SetAptxAdaptive96KHzSampleRate(update);
    }

    public void SetGameAudioRecording(int useGameAudioRecording) {
        mHandler.SetGameAudioRecording(useGameAudioRecording);
    }

    public void SetSystemAudioRecording(boolean useSystemAudioRecording) {
        mHandler.SetSystemAudioRecording(useSystemAudioRecording);
    }

    public void SetHeadTrackerAvailable(boolean headTrackerAvailable) {
        mHandler.SetHeadTrackerAvailable(headTrackerAvailable);
    }

    public void SendTestAptxAdaptiveR2x2SupportConfig(int setting) {
        mHandler.SendTestAptxAdaptiveR2x2SupportConfig(setting);
    }

    public void SendTestQhsSupportConfig(int setting) {
        mHandler.SendTestQhsSupportConfig(setting);
    }

    public void SendTestLeAudioConfig(int setting) {
        mHandler.SendTestLeAudioConfig(setting);
    }

    /**
     * Requests the A2DP, headset and PBAP proxies together; each arrives later through its own
     * listener instance. Only an existing A2DP proxy stops the requests, so calling again before
     * the A2DP proxy arrives requests all three again.
     */
    public void InitA2dpProfileCb() {
        Log.i(TAG, "InitA2dpProfileCb");

        if (mA2dp != null) {
            return;
        }

        mAdapter.getProfileProxy(mContext, new aptxalsBTControlListener(),
                BluetoothProfile.A2DP);
        mAdapter.getProfileProxy(mContext, new aptxalsBTControlListener(),
                BluetoothProfile.HEADSET);
        mAdapter.getProfileProxy(mContext, new aptxalsBTControlListener(),
                BluetoothProfile.PBAP);
    }

    /**
     * Requests the LE Audio proxy; when it arrives, the listener also registers the LE Audio codec
     * callback.
     */
    public void InitLeAudioProfileCb() {
        Log.i(TAG, "InitLeAudioProfileCb");

        if (mLeAudio != null) {
            return;
        }

        mAdapter.getProfileProxy(mContext, new aptxalsBTControlListener(),
                BluetoothProfile.LE_AUDIO);
    }

    /**
     * Disconnects whichever config has an active device and then disables the monitor. A null A2DP
     * config returns before anything is done, and a null LE Audio config returns before the
     * monitor is turned off.
     */
    public void AdapterOffCb() {
        /* clear codec config of the active devices and stop monitoring */

        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.Disconnect();
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.Disconnect();
        }

        mApp.SetAptxalsMonitorEnabled(false);
    }

    /**
     * Applies gaming mode to every profile with an active device, A2DP first, then re-evaluates
     * connectability. Unlike the high-quality path, this can make the adapter unconnectable as
     * well as connectable.
     */
    public void SetAudioProfileGamingModeCb(
            boolean scanControl, boolean usedGameAudioRecording, boolean spatialAudioTrack) {
        Log.i(TAG, "SetAudioProfileGamingModeCb");

        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SetAudioProfileGamingMode(
                    scanControl, usedGameAudioRecording, spatialAudioTrack);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.SetAudioProfileGamingMode(
                    scanControl, usedGameAudioRecording, spatialAudioTrack);
        }

        // This trigger also appears in SetAudioProfileHighQualityCb and ScanModeUpdatedCb. Here
        // scanControl is the caller's new value, not the flag stored in the config.
        if ((scanControl && IsAptXAdaptiveSelected()) ||
            ((IsAptXAdaptiveNotSelected() && IsLc3Available()) || IsLc3Selected() ||
                IsLeAudioCodecSelected())) {
            enumRequiredScanModeChange mode;
            mode = determineNextScanMode();
            if (mode == enumRequiredScanModeChange.MAKE_CONNECTABLE) {
                makeConnectable();
            } else if (mode == enumRequiredScanModeChange.MAKE_UNCONNECTABLE) {
                makeUnconnectable();
            }
        }
    }

    /**
     * Applies high quality to each profile with an active device. Afterwards only MAKE_CONNECTABLE
     * is acted on, so this path can restore connectability but never removes it.
     */
    public void SetAudioProfileHighQualityCb(boolean scanControl,
            boolean audioFormat16bit, boolean spatialAudioTrack) {
        Log.i(TAG, "SetAudioProfileHighQualityCb");

        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SetAudioProfileHighQuality(scanControl, audioFormat16bit,
                    spatialAudioTrack);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            // The LE Audio config takes no 16-bit format argument, so audioFormat16bit reaches
            // only A2DP.
            mLeAudioCodecConfig.SetAudioProfileHighQuality(scanControl,
                    spatialAudioTrack);
        }

        if ((scanControl && IsAptXAdaptiveSelected()) ||
            ((IsAptXAdaptiveNotSelected() && IsLc3Available()) || IsLc3Selected() ||
                IsLeAudioCodecSelected())) {
            enumRequiredScanModeChange mode;
            mode = determineNextScanMode();
            if (mode == enumRequiredScanModeChange.MAKE_CONNECTABLE) {
                makeConnectable();
            }
        }
    }

    /**
     * Passes suppressLog as true to the A2DP refresh; the LE Audio refresh takes no such flag.
     */
    public void RefreshAudioProfileCb(int param) {
        boolean suppressLog = true;

        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.RefreshAudioProfile(suppressLog);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.RefreshAudioProfile();
        }
    }

    /**
     * Checks only for the A2DP proxy, not for an active device, before asking the A2DP config to
     * select the codec.
     */
    public void SwitchCodecCb(int codecSelection) {
        if (mA2dp == null) {
            Log.e(TAG, "mA2dp == null ");
            return;
        }

        mCodecConfig.Select(codecSelection);
    }

    /**
     * Setters apply the value to every profile that has an active device, A2DP first, instead of
     * stopping at the first match as the boolean queries do.
     */
    public void SetSampleRateCb(int sampleRate) {
        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SetSampleRate(sampleRate);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.SetSampleRate(sampleRate);
        }
    }

    /**
     * Guarded by the A2DP proxy alone; LE Audio has no notification refresh here.
     */
    public void RefreshNotificationCb() {
        if (mA2dp == null) {
            Log.e(TAG, "mA2dp == null ");
            return;
        }
        mCodecConfig.RefreshNotification();
    }

    /**
     * A2DP only, with no null or active-device check on the config.
     */
    public void SetWifiModeCb(boolean networkConnected, boolean is2GHz, boolean is5GHz) {
        if (mApp.IsOffloadEnabled()) {
            return;
        }
        mCodecConfig.SetWifiMode(networkConnected, is2GHz, is5GHz);
    }

    /**
     * A2DP only; LE Audio receives no 96 kHz setting.
     */
    public void SetAptxAdaptive96KHzSampleRateCb(boolean update) {
        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SetAptxAdaptive96KHzSampleRate(update);
        }
    }

    public void SetGameAudioRecordingCb(int val) {
        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SetGameAudioRecording(val);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.SetGameAudioRecording(val);
        }
    }

    public void SetSystemAudioRecordingCb(boolean val) {
        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SetSystemAudioRecording(val);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.SetSystemAudioRecording(val);
        }
    }

    public void SetHeadTrackerAvailableCb(boolean headTrackerAvailable) {
        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SetHeadTrackerAvailable(headTrackerAvailable);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.SetHeadTrackerAvailable(headTrackerAvailable);
        }
    }

    /**
     * Sent to the A2DP config regardless of profile or active device.
     */
    public void SendTestAptxAdaptiveR2x2SupportConfigCb(int val) {
        if (mCodecConfig == null) {
            return;
        }

        mCodecConfig.SendTestAptxAdaptiveR2x2SupportConfig(val);
    }

    public void SendTestQhsSupportConfigCb(int val) {
        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SendTestQhsSupportConfig(val);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.SendTestQhsSupportConfig(val);
        }
    }

    public void SendTestLeAudioConfigCb(int val) {
        if (mCodecConfig == null) {
            return;
        }

        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            mCodecConfig.SendTestLeAudioConfig(val);
        }

        if (mLeAudioCodecConfig == null) {
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            mLeAudioCodecConfig.SendTestLeAudioConfig(val);
        }
    }

    /**
     * Decides from the stored codec flags of both configs, read without active-device checks,
     * whether the application monitor runs. checkConfig does not choose on or off; it only adds
     * the recording and playback change events when the monitor is enabled.
     */
    public void SetAptxalsMonitor(boolean checkConfig) {
        boolean aptxadaptive_sel = mCodecConfig.IsAptXAdaptiveSelected();
        boolean aptxadaptive_not_sel = mCodecConfig.IsAptXAdaptiveNotSelected();
        boolean lc3_sel = mCodecConfig.IsLc3Selected();
        boolean lc3_available = mCodecConfig.IsLc3Available();
        boolean aptx_sel = mCodecConfig.IsAptXSelected();
        boolean aptxhd_sel = mCodecConfig.IsAptXHDSelected();
        boolean aptxhd_available = mCodecConfig.IsAptXHDAvailable();
        boolean le_audio_codec_sel = mLeAudioCodecConfig.IsLeAudioCodecSelected();

        // && binds tighter than ||, so this reads: no broadcast and (adaptive selected, or
        // adaptive not selected with LC3 available, or LC3 selected, or aptX or aptX HD selected
        // with HD available, or an LE Audio codec selected). Example: aptX selected with HD
        // unavailable and nothing else true gives false.
        if (isBroadcastActive() == false &&
             (aptxadaptive_sel || aptxadaptive_not_sel && lc3_available || lc3_sel ||
              (aptx_sel || aptxhd_sel) && aptxhd_available || le_audio_codec_sel)) {
            Log.i(TAG, "SetAptxalsMonitor: true");
            mApp.SetAptxalsMonitorEnabled(true);
            mApp.RefreshAudioProfileIfForced();
            if (checkConfig) {
                Log.i(TAG, "SetAptxalsMonitor: check Audio Recording + Playback config");
                mApp.SendEventRecordingConfigChanged();
                mApp.SendEventPlaybackConfigChanged();
            }
        } else {
            Log.i(TAG, "SetAptxalsMonitor: false");
            mApp.SetAptxalsMonitorEnabled(false);
            // With the monitor off, connectability is restored, which undoes any SCAN_MODE_NONE
            // set by makeUnconnectable.
            makeConnectable();
        }
    }

    /**
     * Reads the active device, selectable capabilities and current config for this device in that
     * order, then re-evaluates the monitor without the config events.
     * ConnectToExistingA2dpDevicesCb also uses this path for non-active devices.
     */
    public void A2dpConnectionStateChangeCb(BluetoothDevice device) {
        Log.i(TAG, "A2dpConnectionStateChangeCb: " + device);

        if (device == null) {
            Log.w(TAG, "A2dpConnectionStateChangeCb: no device");
            return;
        }

        mCodecConfig.GetA2dpActiveDevice(device);
        mCodecConfig.GetA2dpCodecsSelectableCapabilities(device);
        mCodecConfig.GetA2dpCodecConfig(device);
        SetAptxalsMonitor(false);
    }

    /**
     * A codec change keeps the stored active device and re-reads only capabilities and config. It
     * passes true so the recording and playback events are sent.
     */
    public void A2dpCodecConfigChangedCb(BluetoothDevice device) {
        Log.d(TAG, "A2dpCodecConfigChangedCb: " + device);

        if (device == null) {
            Log.w(TAG, "A2dpCodecConfigChangedCb: no device");
            return;
        }

        mCodecConfig.GetA2dpCodecsSelectableCapabilities(device);
        mCodecConfig.GetA2dpCodecConfig(device);
        SetAptxalsMonitor(true);
    }

    public void A2dpActiveDeviceChangedCb(BluetoothDevice device) {
        Log.i(TAG, "A2dpActiveDeviceChangedCb");

        // A null device means A2DP has no active device, so the config is cleared and the monitor
        // is re-evaluated from the remaining flags.
        if (device == null) {
            Log.i(TAG, "A2dpActiveDeviceChangedCb: no active device");
            mCodecConfig.Disconnect();
            SetAptxalsMonitor(false);
            return;
        }

        Log.i(TAG, "A2dpActiveDeviceChangedCb: active device: " + device.getAddress());

        mCodecConfig.GetA2dpActiveDevice(device);
        mCodecConfig.GetA2dpCodecsSelectableCapabilities(device);
        mCodecConfig.GetA2dpCodecConfig(device);
        SetAptxalsMonitor(true);
    }

    /**
     * Same refresh sequence as the A2DP version, but it passes true, so the recording and playback
     * events are sent on LE Audio connection changes.
     */
    public void LeAudioConnectionStateChangeCb(BluetoothDevice device) {
        Log.i(TAG, "LeAudioConnectionStateChangeCb: device: " + device);

        if (device == null) {
            Log.w(TAG, "LeAudioConnectionStateChangeCb: no device");
            return;
        }

        mLeAudioCodecConfig.GetLeAudioActiveDevice(device);
        mLeAudioCodecConfig.GetLeAudioCodecsSelectableCapabilities(device);
        mLeAudioCodecConfig.GetLeAudioCodecConfig(device);
        SetAptxalsMonitor(true);
    }

    public void LeAudioCodecConfigChangedCb(int groupId, BluetoothLeAudioCodecStatus status) {
        Log.i(TAG, "LeAudioCodecConfigChangedCb: groupId: " + groupId +
            " status:" + status);

        if (status == null) {
            Log.w(TAG, "LeAudioCodecConfigChangedCb: status is null");
            return;
        }

        // Codec status is reported per group, so the re-read targets the group's connected lead
        // device. That device can only be looked up while the LE Audio proxy exists. The active
        // device is not re-read here.
        BluetoothDevice connectedGroupLeadDevice = null;

        if (mLeAudio == null) {
            Log.e(TAG, "LeAudioCodecConfigChangedCb: mLeAudio is null");
            return;
        } else {
            connectedGroupLeadDevice = mLeAudio.getConnectedGroupLeadDevice(groupId);
        }

        if (connectedGroupLeadDevice == null) {
            Log.e(TAG, "LeAudioCodecConfigChangedCb: connectedGroupLeadDevice null");
            return;
        }

        mLeAudioCodecConfig.GetLeAudioCodecsSelectableCapabilities(connectedGroupLeadDevice);
        mLeAudioCodecConfig.GetLeAudioCodecConfig(connectedGroupLeadDevice);
        SetAptxalsMonitor(true);

        return;
    }

    public void LeAudioActiveDeviceChangedCb(BluetoothDevice device) {
        Log.i(TAG, "LeAudioActiveDeviceChangedCb: activeDevice: " + device);

        // Mirrors the A2DP case: no active LE Audio device clears the LE Audio config before the
        // monitor is re-evaluated.
        if (device == null) {
            Log.i(TAG, "LeAudioActiveDeviceChangedCb: no active device");
            mLeAudioCodecConfig.Disconnect();
            SetAptxalsMonitor(false);
            return;
        }

        // Same three-step refresh as the connection path, run for the newly active device.
        mLeAudioCodecConfig.GetLeAudioActiveDevice(device);
        mLeAudioCodecConfig.GetLeAudioCodecsSelectableCapabilities(device);
        mLeAudioCodecConfig.GetLeAudioCodecConfig(device);
        SetAptxalsMonitor(true);
    }

    public void DisconnectCb() {
        Log.i(TAG, "DisconnectCb");

        // When A2DP has an active device this branch always returns, so LE Audio is examined only
        // when A2DP has none. A config is cleared only if its profile has no connected devices or
        // no active device.
        if (IsA2dpProfileAvailable() && mCodecConfig.IsA2dpActiveDevice()) {
            List<BluetoothDevice> devices = mA2dp.getConnectedDevices();
            if (devices.isEmpty()) {
                Log.i(TAG, "DisconnectCb: No A2DP devices available");
                mCodecConfig.Disconnect();
                SetAptxalsMonitor(false);
                return;
            }

            BluetoothDevice dev = mA2dp.getActiveDevice();
            if (dev == null) {
                Log.i(TAG, "DisconnectCb: No A2DP active devices available");
                mCodecConfig.Disconnect();
                SetAptxalsMonitor(false);
                return;
            }
            return;
        }

        if (IsLeAudioProfileAvailable() && mLeAudioCodecConfig.IsLeAudioActiveDevice()) {
            List<BluetoothDevice> devices = mLeAudio.getConnectedDevices();
            if (devices.isEmpty()) {
                Log.i(TAG, "DisconnectCb: No LE Audio devices available");
                mLeAudioCodecConfig.Disconnect();
                SetAptxalsMonitor(false);
                return;
            }

            List<BluetoothDevice> dev = mLeAudio.getActiveDevices();
            if (dev.size() == 0) {
                Log.i(TAG, "DisconnectCb: No LE Audio active devices available");
                mLeAudioCodecConfig.Disconnect();
                SetAptxalsMonitor(false);
                return;
            }
        }
    }

    /**
     * Queries the adapter only while aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3 is positive. Any
     * exception from the call is logged and treated as no broadcast, which lets SetAptxalsMonitor
     * proceed.
     */
    public boolean isBroadcastActive() {
        try {
            if (aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3 > 0) {
                return mAdapter.isBroadcastActive();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.toString());
        }
        return false;
    }

    /**
     * True only when the active A2DP device reports TWS+ and SOURCE_CODEC_TYPE_APTX_TWSP is
     * positive; false without a proxy or an active device.
     */
    public boolean IsActiveDeviceEarbud() {

        if (mA2dp == null) {
            return false;
        }

        BluetoothDevice activeDevice = mA2dp.getActiveDevice();
        if (activeDevice == null) {
            return false;
        }

        /* only do this for TWSP chipsets */
        if (aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP > 0 && activeDevice.isTwsPlusDevice() == true) {
            return true;
        }

        return false;
    }

    /**
     * Counts connected A2DP devices that report TWS+. Example: two TWS+ earbuds and one speaker
     * gives 2. Returns 0 whenever the TWSP constant is not positive, because every device then
     * fails the test.
     */
    private int getEarbudA2dpCount() {
        if (mA2dp == null) {
            return 0;
        }

        int count = 0;
        List<BluetoothDevice> a2dpDevices = mA2dp.getConnectedDevices();
        if (a2dpDevices == null || a2dpDevices.isEmpty() == true) {
            return 0;
        }

        /* only TWSP chipsets count earbuds */
        for (BluetoothDevice a2dpDevice : a2dpDevices) {
            if (aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP > 0 && a2dpDevice != null &&
                    a2dpDevice.isTwsPlusDevice() == true) {
                count++;
            }
        }

        Log.i(TAG, "earbuds connected for a2dp: " + count);

        return count;
    }


    /**
     * True when at least one A2DP device is connected and some TWS+ device is connected over
     * headset or PBAP but not over A2DP. Headset devices are checked first; a missing headset
     * proxy moves on to PBAP, and a missing PBAP proxy ends the search with false.
     */
    private boolean checkForNonA2dpConnectionWithTWSP() {

        if (mA2dp == null) {
            return false;
        }

        List<BluetoothDevice> a2dpDevices = mA2dp.getConnectedDevices();
        if (a2dpDevices == null || a2dpDevices.isEmpty() == true) {
            return false;
        }

        if (mHeadset != null) {
            List<BluetoothDevice> hfpDevices = mHeadset.getConnectedDevices();
            if (hfpDevices != null && hfpDevices.isEmpty() == false) {
                for (BluetoothDevice hfpDevice : hfpDevices) {
                    if (aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP > 0 &&
                            hfpDevice != null && hfpDevice.isTwsPlusDevice() == true &&
                            a2dpDevices.contains(hfpDevice) == false) {
                        Log.i(TAG, "connected to HFP device which supports TWS+, " +
                                "but not connected for a2dp");
                        return true;
                    }
                }
            }
        }

        if (mPbap == null) {
            return false;
        }

        List<BluetoothDevice> pbapDevices = mPbap.getConnectedDevices();
        if (pbapDevices == null || pbapDevices.isEmpty() == true) {
            return false;
        }

        int count = 0;
        for (BluetoothDevice pbapDevice : pbapDevices) {
            if (aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP > 0 && pbapDevice != null &&
                    pbapDevice.isTwsPlusDevice() == true) {
                count++;
                if (a2dpDevices.contains(pbapDevice) == false) {
                    Log.i(TAG, "connected to PHAB device which supports TWS+, " +
                            "but not connected for a2dp");
                    return true;
                }
            }
        }

        return false;
    }

    /* This function is to refresh the connection handle to all connected
             * A2DP devices. Re-read the codec status for a non-active device.
    */
    public void ConnectToExistingA2dpDevicesCb() {
        if (mA2dp == null) {
            Log.e(TAG, "mA2dp is null");
            return;
        }

        List<BluetoothDevice> connectedDevices = mA2dp.getConnectedDevices();
        if (connectedDevices != null && connectedDevices.isEmpty() == true) {
            Log.i(TAG, "No devices available");
            return;
        }

        // Non-active devices are refreshed first and the active one last, so the final
        // GetA2dpActiveDevice call on the config is for the active device.
        BluetoothDevice activeDevice = mA2dp.getActiveDevice();
        for (BluetoothDevice d: connectedDevices) {
            // Devices are compared by address. With no active device, every connected device goes
            // through the connection path and none through the active-device path.
            if (activeDevice == null || !d.getAddress().equals(activeDevice.getAddress())) {
                Log.i(TAG, "Refreshing connection handle to non-active" +
                                        " device: " + d.getAddress());
                A2dpConnectionStateChangeCb(d);
            }
        }

        if (activeDevice != null) {
            Log.i(TAG, "Refreshing connection handle to active device " +
                        activeDevice.getAddress());
            A2dpActiveDeviceChangedCb(activeDevice);
        }
    }

    /* This function is to refresh the connection handle to all connected
             * LE Audio devices. Re-read the codec status for a non-active device.
    */
    public void ConnectToExistingLeAudioDevicesCb() {
        if (mLeAudio == null) {
            Log.e(TAG, "ConnectToExistingLeAudioDevicesCb: mLeAudio is null");
            return;
        }

        List<BluetoothDevice> connectedDevices = mLeAudio.getConnectedDevices();
        if (connectedDevices != null && connectedDevices.isEmpty() == true) {
            Log.i(TAG, "ConnectToExistingLeAudioDevicesCb: No devices available");
            return;
        }

        // Only the first active device is refreshed through the active path. Any further active
        // devices are skipped by the loop and refreshed by neither path.
        List<BluetoothDevice> activeDevices = mLeAudio.getActiveDevices();
        for (BluetoothDevice d: connectedDevices) {
            if (activeDevices.size() == 0 || (activeDevices.contains(d) == false)) {
                Log.i(TAG, "ConnectToExistingLeAudioDevicesCb: Refresh handle to non-active" +
                                        " device: " + d.getAddress());
                LeAudioConnectionStateChangeCb(d);
            }
        }

        if (activeDevices.size() != 0) {
            Log.i(TAG, "ConnectToExistingLeAudioDevicesCb: Refresh handle to active device " +
                        activeDevices.get(0));
            LeAudioActiveDeviceChangedCb(activeDevices.get(0));
        }
    }

    /**
     * Test hook that sets any scan mode directly, bypassing the scan-control and codec checks used
     * by makeConnectable and makeUnconnectable.
     */
    public void SetTestScanMode(int scanMode) {
        if (mAdapter == null) {
            Log.e(TAG, "adapter not available");
            return;
        }

        Log.i(TAG, "setting test scan mode to: " + getScanModeStr(scanMode));
        mAdapter.setScanMode(scanMode);
    }

    /**
     * Only SCAN_MODE_NONE is changed, to SCAN_MODE_CONNECTABLE. A discoverable adapter stays
     * discoverable, and any other mode is only logged.
     */
    private void makeConnectable() {
        switch (mAdapter.getScanMode()) {
            case BluetoothAdapter.SCAN_MODE_NONE:
            {
                Log.i(TAG, "SCAN_MODE_NONE -> SCAN_MODE_CONNECTABLE");
                mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
            }
            break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            {
                Log.i(TAG, "SCAN_MODE_CONNECTABLE");
            }
            break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
            {
                Log.i(TAG, "SCAN_MODE_CONNECTABLE_DISCOVERABLE");
            }
            break;
            default:
            {
                Log.i(TAG, "makeConnectable invalid existing scan state");
            }
            break;
        }
    }

    /**
     * Does nothing unless the A2DP config reports scan control on, read without active-device
     * checks. Otherwise both connectable modes, discoverable included, drop to SCAN_MODE_NONE.
     */
    private void makeUnconnectable() {
        if (mCodecConfig.UsingAudioProfileScanControl() == false) {
            Log.i(TAG, "scanning control is off, not making unconnectable");
            return;
        }

        switch (mAdapter.getScanMode()) {
            case BluetoothAdapter.SCAN_MODE_NONE:
            {
                Log.i(TAG, "already SCAN_MODE_NONE");
            }
            break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            {
                Log.i(TAG, "SCAN_MODE_CONNECTABLE -> SCAN_MODE_NONE");
                mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
            }
            break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
            {
                Log.i(TAG, "SCAN_MODE_CONNECTABLE_DISCOVERABLE -> SCAN_MODE_NONE");
                mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
            }
            break;
            default:
            {
                Log.i(TAG, "makeUnconnectable invalid existing scan mode");
            }
            break;
        }
    }

    /**
     * Re-evaluates connectability after the scan mode changes, using the scan-control flag stored
     * in the A2DP config instead of a value supplied by a caller.
     */
    public void ScanModeUpdatedCb() {
        boolean scanControl = mCodecConfig.UsingAudioProfileScanControl();

        if ((scanControl && IsAptXAdaptiveSelected()) ||
            ((IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
                IsLc3Selected() || IsLeAudioCodecSelected())) {
            enumRequiredScanModeChange mode;
            mode = determineNextScanMode();
            if (mode == enumRequiredScanModeChange.MAKE_CONNECTABLE) {
                makeConnectable();
            } else if (mode == enumRequiredScanModeChange.MAKE_UNCONNECTABLE) {
                makeUnconnectable();
            }
        }
    }

    /**
     * Returns the change to make rather than making it. Callers apply MAKE_CONNECTABLE or
     * MAKE_UNCONNECTABLE, and NONE means the mode is left as is.
     */
    private enumRequiredScanModeChange determineNextScanMode() {
        int existingScanMode = mAdapter.getScanMode();
        // Gaming mode is already required by the condition below, so its
        // UsingAudioProfileGamingMode() == false term can never be true. The test therefore
        // reduces to: gaming mode, adaptive not reported as not-selected, and not both spatial
        // audio and a head tracker. Example: gaming on with spatial audio but no head tracker
        // enters the branch.
        enumRequiredScanModeChange requiredScanChange;

        /* Gaming mode with aptX Adaptive, unless spatial audio with a head tracker is
         * in use, prefers not being connectable; TWS+ earbuds are handled separately. */

        if (UsingAudioProfileGamingMode() == true && IsAptXAdaptiveNotSelected() == false &&
            (UsingAudioProfileGamingMode() == false || UsingAudioProfileSpatialAudio() == false ||
                UsingHeadTrackerAvailable() == false)) {
            // A non-earbud active device is made unconnectable; if the adapter is already in
            // SCAN_MODE_NONE, the result is NONE.
            if (!IsActiveDeviceEarbud()) {
                if (existingScanMode == BluetoothAdapter.SCAN_MODE_NONE) {
                    requiredScanChange = enumRequiredScanModeChange.NONE;
                } else {
                    requiredScanChange = enumRequiredScanModeChange.MAKE_UNCONNECTABLE;
                }
            } else {
                // Two TWS+ earbuds on A2DP give unconnectable. One earbud gives unconnectable only
                // if another TWS+ device is on headset or PBAP but not A2DP, otherwise
                // connectable. Zero or any other count gives connectable.
                int earbudCount = getEarbudA2dpCount();
                if (earbudCount == 2) {
                    if (existingScanMode == BluetoothAdapter.SCAN_MODE_NONE) {
                        requiredScanChange = enumRequiredScanModeChange.NONE;
                    } else {
                        requiredScanChange = enumRequiredScanModeChange.MAKE_UNCONNECTABLE;
                    }
                } else
                if (earbudCount == 1) {
                    if (checkForNonA2dpConnectionWithTWSP() == true) {
                        if (existingScanMode == BluetoothAdapter.SCAN_MODE_NONE) {
                            requiredScanChange = enumRequiredScanModeChange.NONE;
                        } else {
                            requiredScanChange = enumRequiredScanModeChange.MAKE_UNCONNECTABLE;
                        }
                    } else {
                        requiredScanChange = enumRequiredScanModeChange.MAKE_CONNECTABLE;
                    }
                } else {
                    requiredScanChange = enumRequiredScanModeChange.MAKE_CONNECTABLE;
                }
            }
        } else if (existingScanMode == BluetoothAdapter.SCAN_MODE_NONE) {
            // Outside that case, the only change ever requested is leaving SCAN_MODE_NONE; a
            // connectable or discoverable adapter is left alone.
            requiredScanChange = enumRequiredScanModeChange.MAKE_CONNECTABLE;
        } else {
            requiredScanChange = enumRequiredScanModeChange.NONE;
        }

        return requiredScanChange;
    }

    /**
     * Maps a scan mode to its constant name for logging; any other value gives "unknown".
     */
    String getScanModeStr(int scanMode) {
        String s;
        switch (scanMode) {
            case BluetoothAdapter.SCAN_MODE_NONE:
            {
                s = "SCAN_MODE_NONE";
            }
            break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            {
                s = "SCAN_MODE_CONNECTABLE";
            }
            break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
            {
                s = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
            }
            break;
            default:
            {
                s = "unknown";
            }
            break;
        }
        return s;
    }

    /**
     * Each proxy request creates its own instance, but every instance writes the same outer static
     * proxy fields and initializes the matching codec config.
     */
    private final class aptxalsBTControlListener
            implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i(TAG, "aptxalsBTControlListener: onServiceConnected: profile:"
                    + BluetoothProfile.getProfileName(profile));

            switch (profile) {
                case BluetoothProfile.A2DP:
                    mA2dp = (BluetoothA2dp) proxy;
                    mCodecConfig.InitA2dp(mA2dp);
                    break;
                case BluetoothProfile.HEADSET:
                    mHeadset = (BluetoothHeadset) proxy;
                    break;
                case BluetoothProfile.PBAP:
                    mPbap = (BluetoothPbap) proxy;
                    break;
                case BluetoothProfile.LE_AUDIO:
                    mLeAudio = (BluetoothLeAudio) proxy;
                    mLeAudioCodecConfig.InitLeAudio(mLeAudio);
                    // Registration is attempted only while the flag is false. A thrown exception
                    // leaves the flag false, so the next LE Audio connection tries again.
                    if (mLeAudioCallbackRegistered == false) {
                        try {
                            Log.i(TAG, "aptxalsBTControlListener: " +
                                    "registerCallback BluetoothLeAudio.Callback");
                            mLeAudio.registerCallback(mExecutor, mLeAudioCallbacks);
                            mLeAudioCallbackRegistered = true;
                        } catch (Exception ex) {
                            Log.e(TAG, "Exception on registering callbacks: " + ex.toString());
                        }
                    }
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i(TAG, "aptxalsBTControlListener: onServiceDisconnected: profile:"
                    + BluetoothProfile.getProfileName(profile));

            // Only the proxy is cleared; the configs keep their state. mLeAudioCallbackRegistered
            // stays true, so a later LE Audio reconnect through this instance skips registration.
            switch (profile) {
                case BluetoothProfile.A2DP:
                    mA2dp = null;
                    break;
                case BluetoothProfile.HEADSET:
                    mHeadset = null;
                    break;
                case BluetoothProfile.PBAP:
                    mPbap = null;
                    break;
                case BluetoothProfile.LE_AUDIO:
                    mLeAudio = null;
                    break;
            }
        }
    }

    /**
     * Runs on the main executor it was registered with. The change is not handled here but posted
     * to the event handler, with groupId in arg1 and the status in obj, matching the parameters of
     * LeAudioCodecConfigChangedCb.
     */
    private BluetoothLeAudio.Callback mLeAudioCallbacks = new BluetoothLeAudio.Callback() {
        @Override
        public void onCodecConfigChanged(int groupId,
            BluetoothLeAudioCodecStatus status) {

            Message msg = mHandler.obtainMessage(
                    aptxalsBTEventHandler.EVENT_LE_AUDIO_CODEC_CONFIG_CHANGED);
            msg.arg1 = groupId;
            msg.obj = status;
            mHandler.sendMessage(msg);
        }

        // Group status and membership events are received but ignored.
        @Override
        public void onGroupStatusChanged(int groupId, int groupStatus) {
        }

        @Override
        public void onGroupNodeAdded(BluetoothDevice device,
                int groupId) {
        }

        @Override
        public void onGroupNodeRemoved(BluetoothDevice device,
                int groupId) {
        }
    };

    /**
     * Result type of determineNextScanMode; NONE leaves the adapter's scan mode unchanged.
     */
    private enum enumRequiredScanModeChange {
        NONE,
        MAKE_CONNECTABLE,
        MAKE_UNCONNECTABLE
    }
    /**
     * Set only after registerCallback succeeds, and never cleared in this class.
     */
    private boolean mLeAudioCallbackRegistered = false;
}
