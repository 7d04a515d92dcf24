/*
 * Tracks the Bluetooth A2DP codec state of the active device and turns UI choices into codec
 * preference requests sent to the A2DP service. Callers feed it service events in order: the
 * active device, each device's selectable capabilities (kept in mDeviceCaps), then the current
 * codec config, whose codec-specific words 2, 3 and 4 are copied into mCs2Settings, mCs3Settings
 * and mCs4Settings. Setters change bit fields in those words, then adaptA2dpCodecConfigPreference
 * and updateA2dpCodecConfigPreference rebuild a BluetoothCodecConfig and send it for the active
 * device and any partner device. ShowNotification derives mCodecType, the audio profile and the
 * device address from the stored config, and tells the UI or a background worker only when one of
 * them changed. Most queries read these same fields, so their answers depend on the order in which
 * the events arrived.
 */
package com.qualcomm.qtil.aptxals;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.BluetoothProfileConnectionInfo;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

import java.util.ArrayList;
import java.util.List;

public class aptxalsCodecConfig {

    private static final String TAG = "aptxalsCodecConfig";
    private static final boolean DBG = false;

    private static final int CODEC_TYPE_NONE = aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE;
    /**
     * Bit 0x1 of word 2. GetA2dpCodecConfig sets it whenever the codec read is
     * SOURCE_CODEC_TYPE_APTX_ADAPTIVE, and dump reports it. The mask and the value are equal, so
     * the bit is either 0x1 or clear.
     */
    private final long PREFERENCE_SETTINGS_ALS_CONFIG_MASK = 0x1;
    private final long PREFERENCE_SETTINGS_ALS_CONFIG = 0x1;

     /* Bit to control 44.1Khz/48Khz and 96Khz */
    private final long PREFERENCE_SETTINGS_USE96K_MASK = 0x2;
    /* Bit to to set 48Khz/44.1Khz */
    private final long PREFERENCE_SETTINGS_USE96K_OFF = 0x0;
    /* Bit to to set 96Khz */
    private final long PREFERENCE_SETTINGS_USE96K_ON = 0x2;

    /* bit 12, 13 of codecs_info describes R2h mode support */
    private final long APTX_ADAPTIVE_R2_2_SUPPORT_MASK = 0x3000;
    /**
     * Within the 0x3000 mask, only the exact patterns 0x1000 and 0x2000 are recognised. 0x0000 and
     * 0x3000 make IsAptxAdaptiveR2x2Supported return false and make dump print neither line.
     */
    private final long APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE = 0x1000;
    private final long APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE = 0x2000;

    /* bit 10, 11 of codecs_info describes QHS support */
    private final long QHS_SUPPORT_MASK = 0xC00;
    /**
     * IsQhsSupported is true only for the exact pattern 0x800 within 0xC00. Both 0xC00 and 0x000
     * count as unsupported.
     */
    private final long QHS_SUPPORT_NOT_AVAILABLE = 0x400;
    private final long QHS_SUPPORT_AVAILABLE = 0x800;

   /* bit 8, 9 of codecs_info describes LE audio
    * and LE audio stereo capabilities */
    private final long LE_AUDIO_MASK = 0x300;
    /**
     * These three patterns are compared for equality within 0x300. Only 0x300 lets an LC3
     * capability count in the entry's IsLc3qAvailable.
     */
    private final long LE_AUDIO_NOT_AVAILABLE = 0x100;
    private final long LE_AUDIO_AVAILABLE_NOT_LICENSED = 0x200;
    private final long LE_AUDIO_AVAILABLE_LICENSED = 0x300;

    /* bit 00-07 of codecs_info describes the connection count */
    private final long APTX_ADAPTIVE_BC_CONNECTION_COUNT_MASK = 0xFF;
    /**
     * Keeps the low 32 bits of a long. updateA2dpCodecConfigPreference applies it to the logged
     * copies of words 2 to 4, and dump applies it to the bit tests.
     */
    private final long FULL_MASK = 0xFFFFFFFFL;

    /* bit 29..31 of codec_specific 4 describes Wi-Fi Mode */
    private final long APTX_ADAPTIVE_WIFIMODE_MASK = 0xE0000000L;
    /**
     * 0x20000000 is also APTX_ADAPTIVE_CHANNELS_TWS_PLUS below, so this mask and
     * APTX_ADAPTIVE_CHANNEL_MASK share bit 29. Clearing the Wi-Fi field in SetWifiMode clears that
     * channel bit as well, and GetChannelMode reads a set Wi-Fi off bit as TWS plus when no lower
     * channel bit is set.
     */
    private final long APTX_ADAPTIVE_WIFIMODE_OFF = 0x20000000;
    private final long APTX_ADAPTIVE_WIFIMODE_2G_ON = 0x40000000;
    /**
     * The L suffix matters here. Without it, 0x80000000 is a negative int that would sign-extend
     * to 0xFFFFFFFF80000000 when widened to long.
     */
    private final long APTX_ADAPTIVE_WIFIMODE_5G_ON = 0x80000000L;

    /* bit 24...29 of codec_specific 4 describes Supported Channels */
    private final long APTX_ADAPTIVE_CHANNEL_MASK = 0x3F000000;
    /**
     * GetChannelMode tests these one at a time from mono upward and reports the first set bit. A
     * value with both 0x1000000 and 0x2000000 therefore reads as mono.
     */
    private final long APTX_ADAPTIVE_CHANNELS_MONO = 0x1000000;
    private final long APTX_ADAPTIVE_CHANNELS_STEREO = 0x2000000;
    private final long APTX_ADAPTIVE_CHANNELS_TWS_STEREO = 0x4000000;
    private final long APTX_ADAPTIVE_CHANNELS_JOINT_STEREO = 0x8000000;
    private final long APTX_ADAPTIVE_CHANNELS_TWS_MONO = 0x10000000;
    private final long APTX_ADAPTIVE_CHANNELS_TWS_PLUS = 0x20000000;

    /* bit 20..21 of codec_specific 4 describes Head Tracker Availability */
    private final long HEAD_TRACKER_AVAILABLE_MASK = 0x300000;
    /**
     * Two-bit field where 0x100000 means off and 0x200000 means on. A cleared field holds neither,
     * and UsingHeadTrackerAvailable tests only the on bit.
     */
    private final long HEAD_TRACKER_AVAILABLE_OFF = 0x100000;
    private final long HEAD_TRACKER_AVAILABLE_ON = 0x200000;

    /* bit 18..19 of codec_specific 4 describes Game Audio Recording */
    private final long GAME_AUDIO_RECORDING_MASK = 0xC0000;
    /**
     * Game recording uses the same two-bit layout: off and on are separate bits, and 0 means
     * nothing has been chosen.
     */
    private final long GAME_AUDIO_RECORDING_OFF = 0x40000;
    private final long GAME_AUDIO_RECORDING_ON = 0x80000;

    /* bit 16..17 of codec_specific 4 describes System Audio Recording */
    private final long SYSTEM_AUDIO_RECORDING_MASK = 0x30000;
    /**
     * System recording uses the same two-bit layout: off and on are separate bits, and 0 means
     * nothing has been chosen.
     */
    private final long SYSTEM_AUDIO_RECORDING_OFF = 0x10000;
    private final long SYSTEM_AUDIO_RECORDING_ON = 0x20000;

    /* bit 10...15 of codec_specific4 describes Audio Profile quality */
    private final long AUDIO_PROFILE_QUALITY_MASK = 0xFC00;
    /**
     * Bits 10..15 are independent flags, not one enumerated value. The profile setters clear the
     * whole 0xFC00 field, then OR in one main profile plus optional extras. For example, high
     * quality with scan control gives 0x1000 | 0x8000 = 0x9000.
     */
    private final long AUDIO_PROFILE_RESERVED = 0x0400;
    private final long AUDIO_PROFILE_SPATIAL_AUDIO = 0x0800;
    private final long AUDIO_PROFILE_HIGH_QUALITY = 0x1000;
    private final long AUDIO_PROFILE_GAMING_MODE = 0x2000;
    private final long AUDIO_PROFILE_16_BIT_SOURCE = 0x4000;
    private final long AUDIO_PROFILE_SCAN_CONTROL = 0x8000;


    /**
     * Null until InitA2dp. Every method here that calls the service checks it, and logs and
     * returns while it is null.
     */
    private BluetoothA2dp mA2dp = null;
    /**
     * Set only from the service's answer in GetA2dpActiveDevice and cleared only by Disconnect.
     * Preference requests go out only while it is non-null, and every per-device lookup in
     * mDeviceCaps matches on its address.
     */
    private BluetoothDevice mActiveDevice = null;
    /**
     * Pairs one device with the selectable codec capabilities the service reported for it. Being
     * an inner class, its IsLc3qAvailable and IsSampleRateAvailable read the outer mCodecType, so
     * both return false until ShowNotification has recorded a codec type.
     */
    private class aptxalsDeviceCapability {
        BluetoothDevice mDevice = null;
        List<BluetoothCodecConfig> mCapabilities = new ArrayList<BluetoothCodecConfig>();

        /**
         * Both arguments are required; a null one throws RuntimeException. Each entry built here
         * therefore holds a device and the caller's list object, which replaces the empty default
         * list.
         */
        public aptxalsDeviceCapability(BluetoothDevice device, List<BluetoothCodecConfig> caps){
            if (device == null){
                throw new RuntimeException("failed to create aptxalsDeviceCapability, device is null");
            }
            mDevice = device;
            if (caps == null){
                throw new RuntimeException("failed to create aptxalsDeviceCapability, caps is null");
            } 
            mCapabilities = caps;
        }

        /**
         * True when any SOURCE_CODEC_TYPE_LC3 capability carries the exact pattern 0x300 in its
         * codec-specific word 3. A capability with cs3 0x200, for example, does not count.
         */
        public boolean IsLc3qAvailable(){
            if (mCodecType == CODEC_TYPE_NONE){
                // if we are in off state, don't change the status
                return false;
            }
            if (mCapabilities == null){
                // if we disconnect from the A2DP device, no capabilities are available
                // because the capabilities list is cleared, we must return false here
                return false;
            }

            for (BluetoothCodecConfig c : mCapabilities){
                if (c.getCodecType() == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3){
                    if ((c.getCodecSpecific3() & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_LICENSED) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * sr is a set of BluetoothCodecConfig SAMPLE_RATE_* flags, not a value in Hz, and any
         * shared flag is enough. Only capabilities of the currently recorded codec type are
         * checked, so the answer can change when the codec switches.
         */
        public boolean IsSampleRateAvailable(int sr){
            if (mCodecType == CODEC_TYPE_NONE){
                // if we are in off state, don't change the status
                return false;
            }
            if (mCapabilities == null){
                // if we disconnect from the A2DP device, no capabilities are available
                // because the capabilities list is cleared, we must return false here
                return false;
            }
            for (BluetoothCodecConfig c : mCapabilities){
                if (c.getCodecType() == mCodecType){
                    if ((c.getSampleRate() & sr) > 0){
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Unlike the two checks above, this ignores mCodecType and just looks for any capability
         * of the given type. The constructor guarantees the list is non-null.
         */
        public boolean IsAvailable(int codecType){
            for (BluetoothCodecConfig c : mCapabilities){
                if (c.getCodecType() == codecType){
                    return true;
                }
            }
            return false;
        }

        /**
         * Used as the key for every lookup in mDeviceCaps. The placeholder text would only appear
         * for an entry without a device, which the constructor does not allow.
         */
        public String GetAddress(){
            if (mDevice == null){
                return "no available";
            }

            return mDevice.getAddress();
        }

        public BluetoothDevice getDevice() {
            return mDevice;
        }
    };
    /**
     * GetA2dpCodecsSelectableCapabilities removes any entry with the same address before adding a
     * new one, so a refresh replaces an entry rather than duplicating it. Disconnect drops only
     * the active device's entry, so entries for other devices stay until they are refreshed.
     */
    private List<aptxalsDeviceCapability> mDeviceCaps = new ArrayList<aptxalsDeviceCapability>();

    private Context mContext = null;
    private AudioManager mAudioMgr = null;
    private aptxalsApplication mApp = null;

    // we always have only one codec configuration
    // hence having only one current codec config is OK
    private int mCodecType = CODEC_TYPE_NONE;
    /**
     * mCurrentCodecConfig holds either the config last read from the service or the last one built
     * locally for a request. updateA2dpCodecConfigPreference moves the old value into
     * mPreviousCodecConfig, which only dump reads.
     */
    private BluetoothCodecConfig mPreviousCodecConfig = null;
    private BluetoothCodecConfig mCurrentCodecConfig = null;

    /**
     * Local copies of codec-specific words 4, 3 and 2, sent with each preference request built by
     * adaptA2dpCodecConfigPreference. GetA2dpCodecConfig reloads them from the device, and
     * Disconnect sets all three to 0 rather than back to these starting values.
     */
    private long mCs4Settings = APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE;
    private long mCs3Settings = 0;
    private long mCs2Settings = 0;

    /**
     * The last codec, profile and address passed on by ShowNotification. It compares against them
     * so that an unchanged state is not notified again.
     */
    private int mPrevCodec = CODEC_TYPE_NONE;
    private String mAudioProfile = "none";
    private String mPrevAudioProfile = "none";

    private String mConnectedDeviceAddress = "none";
    private String mPrevConnectedDeviceAddress="none";

    /**
     * mIsQssSupported caches IsQssSupported from the last ShowNotification while QSS is enabled.
     * mNotifyQssSupport records that support was already announced for the current address, so the
     * announcement goes out once per device.
     */
    private boolean mIsQssSupported = false;
    private boolean mNotifyQssSupport = false;

    /**
     * appContext must be the aptxalsApplication instance, or the cast throws ClassCastException.
     * mApp is later dereferenced without null checks in the notification paths.
     */
    aptxalsCodecConfig(Context appContext){

        mContext = appContext;
        mAudioMgr = new AudioManager(mContext);
        mApp = (aptxalsApplication)mContext;
    }

    /**
     * Must run before the calls that reach the service; until then they log and return. This
     * includes the Get* event handlers, SetSampleRate, Select and every path through
     * adaptA2dpCodecConfigPreference.
     */
    void InitA2dp(BluetoothA2dp a2dp) {
        Log.i(TAG, "InitA2dp:");
        mA2dp = a2dp;
    }

    /**
     * True from the first successful GetA2dpActiveDevice until Disconnect.
     */
    public boolean IsA2dpActiveDevice(){

        return mActiveDevice != null ? true : false;
    }

    /**
     * Returns the object to its no-device state. It drops the active device's capability entry,
     * clears all recorded codec, settings and notification state, and posts a codec-none
     * notification.
     */
    public void Disconnect() {
        if (mActiveDevice!=null) {
            for (aptxalsDeviceCapability deviceCaps : mDeviceCaps){
                if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                    // Breaking right after remove means the for-each iterator is never advanced
                    // again, which avoids the ConcurrentModificationException that continuing the
                    // loop after removal would throw.
                    mDeviceCaps.remove(deviceCaps);
                    break;
                }
            }
        }

        mCodecType = CODEC_TYPE_NONE;
        mPreviousCodecConfig = null;
        mCurrentCodecConfig = null;

        // Zeroing word 4 means no profile, recording, head tracker or Wi-Fi bits survive a
        // disconnect.
        mCs4Settings = 0;
        mCs3Settings = 0;
        mCs2Settings = 0;

        mActiveDevice = null;

        mPrevCodec = CODEC_TYPE_NONE;
        mAudioProfile = "none";
        mPrevAudioProfile = "none";

        mConnectedDeviceAddress = "none";
        mPrevConnectedDeviceAddress = "none";

        mIsQssSupported = false;
        mNotifyQssSupport = false;

        // This runs after mConnectedDeviceAddress has been reset, so the notification's address
        // extra carries the string none.
        RemoveNotification();
    }

    /**
     * The device argument is only null-checked and logged; the stored device is whatever the
     * service reports as active. If the service reports none, the previous mActiveDevice is kept
     * rather than cleared.
     */
    public void GetA2dpActiveDevice(BluetoothDevice device){

        if (mA2dp == null) {
            Log.e(TAG, "GetA2dpActiveDevice: mA2dp is null");
            return;
        }

        if (device == null) {
            Log.e(TAG, "GetA2dpActiveDevice: no device");
            return;
        }

        Log.i(TAG, "GetA2dpActiveDevice: device: "+device+" "+device.getName());

        BluetoothDevice active = mA2dp.getActiveDevice();
        if (active != null) {
            Log.i(TAG, "GetA2dpActiveDevice: set active device: "+active+" "+active.getName());
            mActiveDevice = active;
        }
    }

    /**
     * Replaces the capability entry for device with a fresh one taken from its codec status. The
     * old entry is removed first, so a null status or a null list leaves the device with no entry,
     * and later availability queries for it return false.
     */
    public void GetA2dpCodecsSelectableCapabilities(BluetoothDevice device){

        if (mA2dp == null) {
            Log.e(TAG, "GetA2dpCodecsSelectableCapabilities: mA2dp is null");
            return;
        }

        if (device == null) {
            Log.e(TAG, "GetA2dpCodecsSelectableCapabilities: no device");
            return;
        }

        // Same remove-then-break pattern as Disconnect. Only the first entry with this address is
        // removed.
        if (mDeviceCaps.size() > 0){
            for (aptxalsDeviceCapability deviceCaps : mDeviceCaps){
                if (deviceCaps.GetAddress().equals(device.getAddress())){
                    mDeviceCaps.remove(deviceCaps);
                    break;
                }
            }
        }

        BluetoothCodecStatus status = mA2dp.getCodecStatus(device);
        if (status == null){
            Log.e(TAG, "codecStatus null for: "+device+" "+device.getName());
            return;
        }

        List<BluetoothCodecConfig> capabilities = status.getCodecsSelectableCapabilities();
        if (capabilities == null){
            Log.e(TAG, "capabilities empty");
            return;
        }

        aptxalsDeviceCapability devCaps = new aptxalsDeviceCapability(device, capabilities);
        mDeviceCaps.add(devCaps);
    }

    /**
     * Reads the active device's current codec config and rebuilds the three local settings words
     * from it. device must be non-null; it is used only to ignore events for other devices. All
     * three words are zeroed first, so profile, recording, head tracker and Wi-Fi choices made
     * earlier are dropped and must be set again after each read.
     */
    public void GetA2dpCodecConfig(BluetoothDevice device){

        if (mA2dp == null) {
            Log.e(TAG, "GetA2dpCodecConfig: mA2dp is null");
            return;
        }

        if (mActiveDevice == null) {
            Log.e(TAG, "GetA2dpCodecConfig: mActiveDevice is null");
            return;
        }

        if (!device.getAddress().equals(mActiveDevice.getAddress())) {
            Log.i(TAG, "GetA2dpCodecConfig: only get codec status for active device: "+mActiveDevice);
            return;
        }

        BluetoothCodecStatus status = mA2dp.getCodecStatus(mActiveDevice);
        if (status == null) {
            Log.e(TAG, "GetA2dpCodecConfig: codecStatus null");
            return;
        }

        mCurrentCodecConfig = status.getCodecConfig();
        Log.i(TAG, "GetA2dpCodecConfig: mCurrentCodecConfig: "+mCurrentCodecConfig);

        mCs4Settings = 0;
        mCs3Settings = 0;
        mCs2Settings = 0;

        // Word 3 is copied whole, limited to its low 32 bits. It carries the connection count, LE
        // audio, QHS and R2.2 fields that the query methods read.
        long cs3 = mCurrentCodecConfig.getCodecSpecific3();
        mCs3Settings |= (cs3 & FULL_MASK);

        // For SOURCE_CODEC_TYPE_APTX_ADAPTIVE, only the channel bits 0x3F000000 of the device's
        // word 4 are kept; for any other codec, word 4 stays 0. For example, a device cs4 of
        // 0x02001000 yields 0x02000000.
        if (mCurrentCodecConfig.getCodecType() == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE)
        {
            long cs4 = mCurrentCodecConfig.getCodecSpecific4();
            mCs4Settings |= (cs4 & (APTX_ADAPTIVE_CHANNEL_MASK)); 

            // In this branch word 2 is built locally rather than read: bit 0x1, plus 0x2 when the
            // app's stored 96 kHz choice equals ON. So ON gives 0x3 and anything else gives 0x1.
            mCs2Settings |= PREFERENCE_SETTINGS_ALS_CONFIG;

            if (mApp.GetAptxAdaptive96KHzSampleRate().equals("ON")){
                mCs2Settings |= PREFERENCE_SETTINGS_USE96K_ON;
            } else {
                mCs2Settings |= PREFERENCE_SETTINGS_USE96K_OFF;
            }

            // A non-zero connection-count byte in word 3 triggers BTHostStatsUpdated on the app.
            if((mCs3Settings & APTX_ADAPTIVE_BC_CONNECTION_COUNT_MASK) != 0)
            {
                if ((mApp != null)) {
                    mApp.BTHostStatsUpdated();
                }
            }
        }

        // ShowNotification is what copies the codec type into mCodecType. The Is*Selected queries
        // and the eligibility checks reflect this read only after it has run.
        ShowNotification(false);
    }


    /**
     * Same mapping as getCodecName, but applied to the stored config. After a local request it
     * therefore shows the requested codec.
     */
    public String GetCodecType(){
        if (mCurrentCodecConfig == null){
            return "not available";
        }

        int codecType = mCurrentCodecConfig.getCodecType();
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_SBC) {
            return "SBC";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_AAC) {
            return "AAC";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX) {
            return "aptX";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD) {
            return "aptX HD";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE) {
            return "aptX Adaptive";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LDAC) {
            return "LDAC";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP) {
            return "aptX TWS+";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3) {
            return "LC3";
        }
        if (codecType == CODEC_TYPE_NONE) {
            return "not available";
        }

        return "Invalid codec";
    }

    /**
     * Reports the first matching flag, in the order none, 16, 24, 32. A value with none of these
     * flags stays not available.
     */
    public String GetBitsPerSample(){
        if (mCurrentCodecConfig == null){
            return "not available";
        }

        String bits = "not available";

        int bpsVal = mCurrentCodecConfig.getBitsPerSample();
        if ((bpsVal & BluetoothCodecConfig.BITS_PER_SAMPLE_NONE) != 0) {
            bits = "none";
        }
        else if ((bpsVal & BluetoothCodecConfig.BITS_PER_SAMPLE_16) != 0) {
            bits = "16";
        }
        else if ((bpsVal & BluetoothCodecConfig.BITS_PER_SAMPLE_24) != 0) {
            bits = "24";
        }
        else if ((bpsVal & BluetoothCodecConfig.BITS_PER_SAMPLE_32) != 0) {
            bits = "32";
        }
        return bits;
    }

    /**
     * Reads word 4 of the stored config, which after a local request is mCs4Settings itself. Only
     * the channel bits are considered, and the first set one wins in mono-to-TWS-plus order. A
     * word of 0, or one without channel bits, gives not available.
     */
    public String GetChannelMode(){
        if(mCurrentCodecConfig == null ){ 
            return "not available";
        }
        String bits = "not available";
        long val = mCurrentCodecConfig.getCodecSpecific4();
        if(val > 0)
        {
            val &= APTX_ADAPTIVE_CHANNEL_MASK;
            if ((val & APTX_ADAPTIVE_CHANNELS_MONO) != 0) {
                bits = "mono";
            }
            else if ((val & APTX_ADAPTIVE_CHANNELS_STEREO) != 0) {
                bits = "stereo";
            }
            else if ((val & APTX_ADAPTIVE_CHANNELS_TWS_STEREO) != 0) {
                bits = "TWS stereo";
            }
            else if ((val & APTX_ADAPTIVE_CHANNELS_JOINT_STEREO) != 0) {
                bits = "Joint stereo";
            }
            else if ((val & APTX_ADAPTIVE_CHANNELS_TWS_MONO) != 0) {
                bits = "TWS mono";
            }
            else if ((val & APTX_ADAPTIVE_CHANNELS_TWS_PLUS) != 0) {
                bits = "TWS plus";
            }
        }
        return bits;
    }

    /**
     * The stored rate can hold several flags when it was copied from a capability, as Select does.
     * The first listed rate wins, so a value with both the 44100 and 48000 flags prints 44100.
     */
    public String GetSampleRate(){
        if (mCurrentCodecConfig == null){
            return "not available";
        }

        String rate = "not available";

        int val = mCurrentCodecConfig.getSampleRate();
        if ((val & BluetoothCodecConfig.SAMPLE_RATE_44100) != 0) {
            rate = "44100";
        }
        else if ((val & BluetoothCodecConfig.SAMPLE_RATE_48000) != 0) {
            rate = "48000";
        }
        else if ((val & BluetoothCodecConfig.SAMPLE_RATE_88200) != 0) {
            rate = "88200";
        }
        else if ((val & BluetoothCodecConfig.SAMPLE_RATE_96000) != 0) {
            rate = "96000";
        }
        else if ((val & BluetoothCodecConfig.SAMPLE_RATE_176400) != 0) {
            rate = "176400";
        }
        else if ((val & BluetoothCodecConfig.SAMPLE_RATE_192000) != 0) {
            rate = "192000";
        }
        return rate;
    }

    /**
     * Takes a rate in Hz and accepts only 44100, 48000 and 96000. It converts the rate to the
     * matching SAMPLE_RATE_* flag and asks the active device's entry whether any capability of the
     * current codec type includes it. Any other rate, such as 88200, logs and returns false.
     */
    public boolean IsSampleRateCapabilityAvailable(int sr){
        if (mDeviceCaps.size() == 0 || mActiveDevice == null){
            Log.e(TAG, "IsSampleRateCapabilityAvailable mDeviceCaps.size(): "+mDeviceCaps.size());
            if (mActiveDevice == null){
                Log.e(TAG, "IsSampleRateCapabilityAvailable mActiveDevice is null ");
            }
            return false;
        }

        int sampleRate = 0;
        switch (sr){
            case 44100:
                sampleRate |= BluetoothCodecConfig.SAMPLE_RATE_44100;
                break;
            case 48000:
                sampleRate |= BluetoothCodecConfig.SAMPLE_RATE_48000;
                break;
            case 96000:
                sampleRate |= BluetoothCodecConfig.SAMPLE_RATE_96000;
                break;
            default:
                {
                    Log.e(TAG, "IsSampleRateCapabilityAvailable invalid sample rate: "+sr);
                    return false;
                }
        }

        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                if (deviceCaps.IsSampleRateAvailable(sampleRate)){
                    return true;

                }
            }
        }
        return false;
    }

    // handle the current profile in use
    boolean UsingAudioProfileHighQuality() {
        // The eligibility test repeated by the profile and recording readers: the recorded codec
        // is SOURCE_CODEC_TYPE_APTX_ADAPTIVE, or LC3, or another recorded codec on a device that
        // lists LC3. Outside those cases the reader returns false whatever word 4 holds.
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            // Tests a bit of the local word 4, not the device's config. It reflects the last local
            // choice; right after a read it is false, because only channel bits were kept.
            val = (mCs4Settings & AUDIO_PROFILE_HIGH_QUALITY) > 0 ? true : false;
        }
        return val;
    }
    boolean UsingAudioProfileGamingMode() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & AUDIO_PROFILE_GAMING_MODE) > 0 ? true : false;
        }
        return val;
    }
    boolean UsingAudioProfileSpatialAudio() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & AUDIO_PROFILE_SPATIAL_AUDIO) > 0 ? true : false;
        }
        return val;
    }
    boolean UsingAudioProfileScanControl() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & AUDIO_PROFILE_SCAN_CONTROL) > 0 ? true : false;
        }
        return val;
    }
    /**
     * Narrower than its neighbours: only SOURCE_CODEC_TYPE_APTX_ADAPTIVE counts here, not LC3.
     */
    boolean UsingAudioFormat16bit() {
        boolean val = false;
        if (IsAptXAdaptiveSelected()){
            val = (mCs4Settings & AUDIO_PROFILE_16_BIT_SOURCE) > 0 ? true : false;
        }
        return val;
    }
    /**
     * The on and off readers test separate bits. While the field is cleared, for example after
     * GetA2dpCodecConfig or SetGameAudioRecording(0), both return false.
     */
    boolean IsGameAudioRecordingOn() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & GAME_AUDIO_RECORDING_ON) > 0 ? true : false;
        }
        return val;
    }
    boolean IsGameAudioRecordingOff() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & GAME_AUDIO_RECORDING_OFF) > 0 ? true : false;
        }
        return val;
    }
    /**
     * A cleared field makes both system recording readers false, while SetSystemAudioRecording
     * writes exactly one of the two bits.
     */
    boolean IsSystemAudioRecordingOn() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & SYSTEM_AUDIO_RECORDING_ON) > 0 ? true : false;
        }
        return val;
    }
    boolean IsSystemAudioRecordingOff() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & SYSTEM_AUDIO_RECORDING_OFF) > 0 ? true : false;
        }
        return val;
    }
    /**
     * Only the on bit is tested, so the off pattern and a cleared field both read as false.
     */
    boolean UsingHeadTrackerAvailable() {
        boolean val = false;
        if (IsAptXAdaptiveSelected() ||
            (IsAptXAdaptiveNotSelected() && IsLc3Available()) ||
            IsLc3Selected()){
            val = (mCs4Settings & HEAD_TRACKER_AVAILABLE_ON) > 0 ? true : false;
        }
        return val;
    }

    /**
     * Asks AudioManager to handle the active device again, passing it as both the new and the
     * previous device, so audio routing picks up the changed settings. Skipped when the app
     * reports offload enabled.
     */
    private void refreshAudioConfig() {
        if ((mApp != null) && (mApp.IsOffloadEnabled()))
            return;
        if (mAudioMgr == null) {
            Log.e(TAG, "refreshAudioConfig: no audio manager object available");
            return;
        }

        mAudioMgr.handleBluetoothActiveDeviceChanged(mActiveDevice, mActiveDevice,
                BluetoothProfileConnectionInfo.createA2dpInfo(false, -1));
    }

    /**
     * If game recording is wanted and not already on, SetGameAudioRecording(2) sends the config
     * itself; otherwise it is sent directly, so it is sent once either way. With no active device
     * the bits are only stored.
     */
    public void SetAudioProfileGamingMode (boolean scanControl, boolean usedGameAudioRecording, boolean spatialAudioTrack) {
      Log.i(TAG, "SetAudioProfileGamingMode");
      // Saved so that the AudioManager refresh below runs only when the word really changed.
      // Re-applying the same profile still sends the preference but skips the refresh.
      long prevCs4Settings = mCs4Settings;
      // Clearing the 0xFC00 field removes high quality, 16-bit source and any earlier extras
      // before gaming is set. For example, 0x9000 becomes 0x0000 and then 0x2000.
      mCs4Settings &= ~AUDIO_PROFILE_QUALITY_MASK;
      mCs4Settings |= AUDIO_PROFILE_GAMING_MODE;
      Log.i(TAG, "SetAudioProfileGamingMode AUDIO_PROFILE_GAMING_MODE");
      if (spatialAudioTrack) { 
          Log.i(TAG, "SetAudioProfileGamingMode AUDIO_PROFILE_SPATIAL_AUDIO");
          mCs4Settings |= AUDIO_PROFILE_SPATIAL_AUDIO;
      }
      if (scanControl) {
          Log.i(TAG, "SetAudioProfileGamingMode AUDIO_PROFILE_SCAN_CONTROL");
          mCs4Settings |= AUDIO_PROFILE_SCAN_CONTROL;
      }
      if(mActiveDevice != null) {
            // When recording is wanted but the on bit is not yet set, SetGameAudioRecording writes
            // it and sends the request. The refresh check below compares against the word saved
            // before both changes, so the recording bit counts as a change as well.
            if(usedGameAudioRecording && !IsGameAudioRecordingOn()) {
                Log.i(TAG, "SetAudioProfileGamingMode call SetGameAudioRecording(2)");
                SetGameAudioRecording(2);
            } else {
                adaptA2dpCodecConfigPreference(false);
            }
            if (prevCs4Settings != mCs4Settings) {
                refreshAudioConfig();
            }
      }
      // Runs even without an active device, in which case ShowNotification returns without doing
      // anything.
      ShowNotification(false);
    }

    /**
     * Clearing the whole profile mask first drops any earlier gaming bits.
     */
    public void SetAudioProfileHighQuality (boolean scanControl, boolean audioFormat16bit, boolean spatialAudioTrack) {
      Log.i(TAG, "SetAudioProfileHighQuality");
      long prevCs4Settings = mCs4Settings;
      mCs4Settings &= ~AUDIO_PROFILE_QUALITY_MASK;
      mCs4Settings |= AUDIO_PROFILE_HIGH_QUALITY;
      Log.i(TAG, "SetAudioProfileHighQuality AUDIO_PROFILE_HIGH_QUALITY");
      if (audioFormat16bit) {
          Log.i(TAG, "SetAudioProfileHighQuality AUDIO_PROFILE_16_BIT_SOURCE");
          mCs4Settings |= AUDIO_PROFILE_16_BIT_SOURCE;
      }
      if (scanControl) {
          Log.i(TAG, "SetAudioProfileHighQuality AUDIO_PROFILE_SCAN_CONTROL");
          mCs4Settings |= AUDIO_PROFILE_SCAN_CONTROL;
      }
      if (spatialAudioTrack) {
          Log.i(TAG, "SetAudioProfileHighQuality AUDIO_PROFILE_SPATIAL_AUDIO");
          mCs4Settings |= AUDIO_PROFILE_SPATIAL_AUDIO;
      }
      // With no active device the bits are only stored. GetA2dpCodecConfig zeroes word 4 on the
      // next read, so the choice does not carry over to a later connection.
      if(mActiveDevice != null) {
            adaptA2dpCodecConfigPreference(false);
            if (prevCs4Settings != mCs4Settings) {
                refreshAudioConfig();
            }
      }
      ShowNotification(false);
    }


    /**
     * val selects 0 for cleared, 1 for off and 2 for on. The field is cleared before the switch,
     * so an invalid val still leaves it cleared locally but returns without sending. Case 0
     * repeats the clear and then sends.
     */
    public void SetGameAudioRecording (int val) {
        Log.i(TAG, "SetGameAudioRecording: " + val);

        mCs4Settings &= ~GAME_AUDIO_RECORDING_MASK;
        switch (val) {
        case 0:
            mCs4Settings &= ~GAME_AUDIO_RECORDING_MASK;
            break;
        case 1:
            Log.i(TAG, "SetGameAudioRecording GAME_AUDIO_RECORDING_OFF");
            mCs4Settings |= GAME_AUDIO_RECORDING_OFF;
            break;
        case 2:
            Log.i(TAG, "SetGameAudioRecording GAME_AUDIO_RECORDING_ON");
            mCs4Settings |= GAME_AUDIO_RECORDING_ON;
            break;
       default:
            Log.e(TAG, "SetGameAudioRecording invalid val: " + val);
            return;
        }
        // Called whatever the device state. adaptA2dpCodecConfigPreference sends nothing without
        // the service, a stored config or an eligible codec.
        adaptA2dpCodecConfigPreference(false);
    }

    /**
     * Unlike the game setter, exactly one of the two bits ends up set, 0x20000 for true and
     * 0x10000 for false. No AudioManager refresh follows, only the preference request.
     */
    public void SetSystemAudioRecording (boolean record)
    {
        Log.i(TAG, "SetSystemAudioRecording: " + record);

        mCs4Settings &= ~SYSTEM_AUDIO_RECORDING_MASK;
        if (record) {
            Log.i(TAG, "SetSystemAudioRecording SYSTEM_AUDIO_RECORDING_ON");
            mCs4Settings |= SYSTEM_AUDIO_RECORDING_ON;
        } else {
            Log.i(TAG, "SetSystemAudioRecording SYSTEM_AUDIO_RECORDING_OFF");
            mCs4Settings |= SYSTEM_AUDIO_RECORDING_OFF;
        }
        adaptA2dpCodecConfigPreference(false);
    }



    /**
     * Writes 0x200000 for true and 0x100000 for false after clearing the field, then sends the
     * request without an AudioManager refresh.
     */
    public void SetHeadTrackerAvailable (boolean available)
    {
        Log.i(TAG, "SetHeadTrackerAvailable: " + available);

        mCs4Settings &= ~HEAD_TRACKER_AVAILABLE_MASK;
        if (available) {
            Log.i(TAG, "SetHeadTrackerAvailable HEAD_TRACKER_AVAILABLE_ON");
            mCs4Settings |= HEAD_TRACKER_AVAILABLE_ON;
        } else {
            Log.i(TAG, "SetHeadTrackerAvailable HEAD_TRACKER_AVAILABLE_OFF");
            mCs4Settings |= HEAD_TRACKER_AVAILABLE_OFF;
        }
        adaptA2dpCodecConfigPreference(false);
    }



    // refresh the current audio profile
    public void RefreshAudioProfile(boolean suppress_log) {
        // Resends only when a main profile bit is set. Right after GetA2dpCodecConfig word 4 has
        // no profile bits, so this only logs until a profile setter runs. suppress_log reaches
        // updateA2dpCodecConfigPreference, where it hides the scan-control log line.
        if (((mCs4Settings & AUDIO_PROFILE_HIGH_QUALITY & FULL_MASK) != 0) ||
            ((mCs4Settings & AUDIO_PROFILE_GAMING_MODE & FULL_MASK) != 0)) {
            adaptA2dpCodecConfigPreference(suppress_log);
            ShowNotification(suppress_log);
        }
        else {
            Log.i(TAG, "RefreshAudioProfile: no profile has been set, mCs4Settings: " + mCs4Settings);
        }
    }


/* This sets CS4 bits 29..31 which set the WiFi Mode */

    public void SetWifiMode(boolean is_enabled, boolean is_2g,
			 		boolean is_5g) {
        // Clears the three-bit field and writes one pattern: off 0x20000000, 2G only 0x40000000,
        // 5G only 0x80000000. Any other enabled combination, including neither band, gives both
        // band bits, 0xC0000000. That last branch skips the AudioManager refresh that the other
        // branches run before the preference is sent.
        mCs4Settings = mCs4Settings & (~APTX_ADAPTIVE_WIFIMODE_MASK);
        if(!is_enabled) {
		    mCs4Settings |= APTX_ADAPTIVE_WIFIMODE_OFF;
            Log.i(TAG, "SetWifiMode setting APTX_ADAPTIVE_WIFIMODE_OFF");
            refreshAudioConfig();
        } else if(is_2g && !is_5g) {
            mCs4Settings |= APTX_ADAPTIVE_WIFIMODE_2G_ON;
            Log.i(TAG, "SetWifiMode setting APTX_ADAPTIVE_WIFIMODE_2G_ON");
            refreshAudioConfig();
        } else if(is_5g && !is_2g) {
            mCs4Settings |= APTX_ADAPTIVE_WIFIMODE_5G_ON;
            Log.i(TAG, "SetWifiMode setting APTX_ADAPTIVE_WIFIMODE_5G_ON");
            refreshAudioConfig();
        } else {
            Log.i(TAG, "SetWifiMode setting APTX_ADAPTIVE_WIFIMODE_2G_ON and APTX_ADAPTIVE_WIFIMODE_5G_ON");
            mCs4Settings |= (APTX_ADAPTIVE_WIFIMODE_2G_ON | APTX_ADAPTIVE_WIFIMODE_5G_ON);
        }

        adaptA2dpCodecConfigPreference(false);
	}


/* This sets CS2 bit 1 which sets 96 KHz sample rate for APTX Adaptive
 * 0:   44.1/48 KHz
 * 1:   96 KHz */
    public void SetAptxAdaptive96KHzSampleRate(boolean set) {
        // Only bit 0x2 of word 2 changes. The off value is 0, so the false branch leaves the bit
        // cleared; for example, 0x3 becomes 0x1. GetA2dpCodecConfig rewrites this bit from
        // mApp.GetAptxAdaptive96KHzSampleRate() on the next read.
        mCs2Settings = mCs2Settings & (~PREFERENCE_SETTINGS_USE96K_MASK);

        if(set) {
            mCs2Settings = mCs2Settings | PREFERENCE_SETTINGS_USE96K_ON;
        }
        else {
            mCs2Settings = mCs2Settings | PREFERENCE_SETTINGS_USE96K_OFF;
        }
        adaptA2dpCodecConfigPreference(false);
    }

    /**
     * test configuration settings
     *
     * config: 1 R2.2 support not available, 2 R2.2 support available
     */
    public void SendTestAptxAdaptiveR2x2SupportConfig(int config){
        // Overrides the R2.2 field of the local word 3 and sends it. The override lasts only until
        // GetA2dpCodecConfig copies word 3 from the device again. An invalid config returns after
        // the field has already been cleared.
        mCs3Settings = mCs3Settings & (~APTX_ADAPTIVE_R2_2_SUPPORT_MASK);

        switch (config){
            case 1:
                mCs3Settings |= APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE; 
                Log.i(TAG, "SendTestAptxAdaptiveR2x2SupportConfig APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE");
            break;
            case 2:
                mCs3Settings |= APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE; 
                Log.i(TAG, "SendTestAptxAdaptiveR2x2SupportConfig APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE");
            break;
            default:
                Log.e(TAG, "SendTestAptxAdaptiveR2x2SupportConfig invalid val: "+config);
                return;
        }
        adaptA2dpCodecConfigPreference(false);
    }

    /**
     * Writing 2 also makes IsQhsSupported, and through it IsQssSupported, answer from this local
     * pattern until the next read.
     */
    public void SendTestQhsSupportConfig(int config){
        mCs3Settings = mCs3Settings & ~QHS_SUPPORT_MASK;

        switch (config){
            case 1:
                mCs3Settings |= QHS_SUPPORT_NOT_AVAILABLE; 
                Log.i(TAG, "SendTestQhsSupportConfig QHS_SUPPORT_NOT_AVAILABLE");
            break;
            case 2:
                mCs3Settings |= QHS_SUPPORT_AVAILABLE; 
                Log.i(TAG, "SendTestQhsSupportConfig QHS_SUPPORT_AVAILABLE");
            break;
            default:
                Log.e(TAG, "SendTestQhsSupportConfig invalid val: "+config);
                return;
        }
        adaptA2dpCodecConfigPreference(false);
    }

    /**
     * Patterns 1, 2 and 3 map to 0x100, 0x200 and 0x300. Only the local word 3 changes;
     * IsLc3qAvailable reads the capability list, so it is not affected.
     */
    public void SendTestLeAudioConfig(int config){
        mCs3Settings = mCs3Settings & ~LE_AUDIO_MASK;
        switch (config){
            case 1:
                mCs3Settings |= LE_AUDIO_NOT_AVAILABLE;
                Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_NOT_AVAILABLE");
            break;
            case 2:
                mCs3Settings |= LE_AUDIO_AVAILABLE_NOT_LICENSED; 
                Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_AVAILABLE_NOT_LICENSED");
            break;
            case 3:
                mCs3Settings |= LE_AUDIO_AVAILABLE_LICENSED; 
                Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_AVAILABLE_LICENSED");
            break;
            default:
                Log.e(TAG, "SendTestLeAudioConfig invalid val: "+config);
                return;
        }
        adaptA2dpCodecConfigPreference(false);
    }

    /**
     * Requests the current codec at another rate given in Hz; the six rates from 44100 to 192000
     * are accepted. It needs the service, an active device, a capability entry and a stored
     * config, and logs and returns if any is missing.
     */
    public void SetSampleRate(int sampleRate){
        if (mA2dp == null){
            Log.e(TAG, "a2dp service not available, unable to switch");
            return;
        }

        if (mActiveDevice == null){
            Log.e(TAG, "no connected device available, unable to switch");
            return;
        }

        if (mDeviceCaps.size() == 0){
            Log.e(TAG, "No device caps available, unable to switch");
            return;
        }

        // Starts as an empty list. If no entry matches the active address, the loop further down
        // finds nothing and the call ends without a request or a log line.
        List<BluetoothCodecConfig> selectableCaps = new ArrayList<BluetoothCodecConfig>();
        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps){
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                selectableCaps = deviceCaps.mCapabilities;
            }
        }

        if (selectableCaps == null){
            Log.e(TAG, "No selectable caps available, unable to switch");
            return;
        }

        if (mCurrentCodecConfig == null){
            Log.e(TAG, "No current codec config available, unable to switch");
            return;
        }

        int codecType = mCurrentCodecConfig.getCodecType();
        int sr = 0;
        switch (sampleRate){
            case 44100:
                sr = BluetoothCodecConfig.SAMPLE_RATE_44100;
                break;
            case 48000:
                sr = BluetoothCodecConfig.SAMPLE_RATE_48000;
                break;
            case 88200:
                sr = BluetoothCodecConfig.SAMPLE_RATE_88200;
                break;
            case 96000:
                sr = BluetoothCodecConfig.SAMPLE_RATE_96000;
                break;
            case 176400:
                sr = BluetoothCodecConfig.SAMPLE_RATE_176400;
                break;
            case 192000:
                sr = BluetoothCodecConfig.SAMPLE_RATE_192000;
                break;
            default:
                Log.e(TAG, "invalid sample rate: "+sampleRate);
                return;
        }

        // is it already configured?
        if (mCurrentCodecConfig.getSampleRate() == sr){
            return;
        }
        
        // Uses the first capability of the current codec type for bits, channel mode and word 1,
        // at highest priority. Words 2 and 3 come from local state but word 4 is sent as 0, so no
        // profile bits go with this request, and the stored config holds cs4 0 until the next
        // read.
        for (BluetoothCodecConfig c : selectableCaps){
            if (codecType == c.getCodecType()){
                int prio = BluetoothCodecConfig.CODEC_PRIORITY_HIGHEST;
                int bits = c.getBitsPerSample();
                int mode = c.getChannelMode();
                long cs1 = c.getCodecSpecific1();
                long cs2 = mCs2Settings;
                long cs3 = mCs3Settings;
                long cs4 = 0;        
                Log.i(TAG, "set sample rate to "+sampleRate);
                updateA2dpCodecConfigPreference(codecType, prio, sr, bits, mode, cs1, cs2, cs3, cs4, false);
                return;
            }
        }
    }

    /**
     * Switches the active device to SOURCE_CODEC_TYPE_APTX or SOURCE_CODEC_TYPE_APTX_HD. Any other
     * type is rejected before the other checks.
     */
    public void Select(int codecType){

        if (codecType != aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD && 
            codecType != aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX){
            Log.e(TAG, "only possible to switch to aptX or aptX HD");
            return;
        }

        if (mA2dp == null){
            Log.e(TAG, "Select: a2dp service not available, unable to switch");
            return;
        }

        if (mActiveDevice == null){
            Log.e(TAG, "no connected device available, unable to switch");
            return;
        }

        if (mDeviceCaps.size() == 0){
            Log.e(TAG, "No device caps available, unable to switch");
            return;
        }

        List<BluetoothCodecConfig> selectableCaps = new ArrayList<BluetoothCodecConfig>();
        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps){
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                selectableCaps = deviceCaps.mCapabilities;
            }
        }

        if (selectableCaps == null){
            Log.e(TAG, "No selectable caps available, unable to switch");
            return;
        }

        // Copies rate, bits, mode and words 1, 3 and 4 from the first matching capability, so the
        // rate may be a multi-flag mask; only word 2 comes from local state. mCodecType is not
        // changed here and catches up on the next ShowNotification.
        for (BluetoothCodecConfig c : selectableCaps){
            if (codecType == c.getCodecType()){
                int prio = BluetoothCodecConfig.CODEC_PRIORITY_HIGHEST;
                int rate = c.getSampleRate();
                int bits = c.getBitsPerSample();
                int mode = c.getChannelMode();
                long cs1 = c.getCodecSpecific1();
                long cs2 = mCs2Settings;
                long cs3 = c.getCodecSpecific3();
                long cs4 = c.getCodecSpecific4();        
                updateA2dpCodecConfigPreference(codecType, prio, rate, bits, mode, cs1, cs2, cs3, cs4, false);
                return;
            }
        }
        // Reached when the device lists no capability of the requested type, or when no entry
        // matched the active address and the list stayed empty.
        Log.e(TAG, "unable to switch codec");
    }

    /**
     * Reads the low byte of word 3, subtracts one and clamps at 0. A byte of 3 gives 2, while 1 or
     * 0 give 0.
     */
    public int GetConnectionCount() {
    	int val = 0;
    	val = (int) (mCs3Settings & APTX_ADAPTIVE_BC_CONNECTION_COUNT_MASK);
    	if(val > 1) 
    		val = val - 1;
    	else 
    		val = 0;
    	
        return val;
    }
    
    /**
     * Reads the local word 3, so it reflects the last read or test override, not the capability
     * list.
     */
    public boolean IsQhsSupported(){
        return ((mCs3Settings & QHS_SUPPORT_MASK) == QHS_SUPPORT_AVAILABLE) ? true : false;
    }

    /**
     * Both tests are exact matches on the 0x3000 field. The patterns 0x0000 and 0x3000 also end up
     * false.
     */
    public boolean IsAptxAdaptiveR2x2Supported(){
        if ((mCs3Settings & APTX_ADAPTIVE_R2_2_SUPPORT_MASK) == APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE){
            return false;
        }
        return ((mCs3Settings & APTX_ADAPTIVE_R2_2_SUPPORT_MASK) == APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE) ? true : false;
    }

    /**
     * True only when a codec has been recorded and it is not SOURCE_CODEC_TYPE_APTX_ADAPTIVE. With
     * no codec recorded, both this and IsAptXAdaptiveSelected are false.
     */
    public boolean IsAptXAdaptiveNotSelected(){
        return mCodecType != aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE &&
               mCodecType != aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE;
    }

    public boolean IsAptXSelected(){

        return (mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX);
    }

    public boolean IsAptXHDSelected(){
        return (mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD);
    }

    /**
     * IsAptXHDAvailable, IsAptXAdaptiveAvailable and IsLc3Available check only the active device's
     * entry and ignore mCodecType, so they can answer before a codec has been recorded.
     */
    public boolean IsAptXHDAvailable(){
        if (mDeviceCaps.size() == 0 || mActiveDevice == null){
            return false;
        }

        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                if (deviceCaps.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD)){
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean IsAptXAdaptiveSelected(){
        return (mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE);
    }

    public boolean IsAptXAdaptiveAvailable(){
        if (mDeviceCaps.size() == 0 || mActiveDevice == null){
            return false;
        }

        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                if (deviceCaps.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE)){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean IsLc3Selected(){
        return (mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3);
    }

    public boolean IsLc3Available(){
        if (mDeviceCaps.size() == 0 || mActiveDevice == null){
            return false;
        }

        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                if (deviceCaps.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike its neighbours, this goes through the entry's IsLc3qAvailable, which also needs a
     * recorded codec type.
     */
    public boolean IsLc3qAvailable(){
        if (mDeviceCaps.size() == 0 || mActiveDevice == null){
            return false;
        }

        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                if (deviceCaps.IsLc3qAvailable()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs three things for the active device: an adaptive capability, the 96 kHz flag in a
     * capability of the currently recorded codec type, and the QHS-available pattern in local word
     * 3. With SBC recorded, for example, the 96 kHz test looks at SBC capabilities.
     */
    public boolean IsQssSupported(){
        if (mDeviceCaps.size() == 0 || mActiveDevice == null){
            return false;
        }

        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
            if (deviceCaps.GetAddress().equals(mActiveDevice.getAddress())){
                if (deviceCaps.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE) &&
                    deviceCaps.IsSampleRateAvailable(BluetoothCodecConfig.SAMPLE_RATE_96000) &&
                    IsQhsSupported()){
                    return true;
                }
            }
        }
        return false;
    }

    public void RefreshNotification() {
        ShowNotification(false);
    }

    /**
     * Routes the codec-none notice the way ShowNotification does: directly to the UI when it is
     * available, otherwise as background work through aptxalsNotify.enqueueWork. It does not touch
     * the previous-value fields; Disconnect resets those itself.
     */
    private void RemoveNotification() {

        Intent i = new Intent(mContext, aptxalsNotify.class);
        i.setAction("NOTIFY_A2DP_CODEC");
        i.putExtra("codec", aptxalsNotify.CODEC_TYPE_NONE);
        i.putExtra("connected_device_address", mConnectedDeviceAddress);


        if (mApp.mUI != null && mApp.mUI.IsUIAvailable()) {
            mApp.mUI.NotifyA2dpCodecConfigured(i);
        } else {
            aptxalsNotify.enqueueWork(mContext, i);
        }
    }

    /**
     * Apart from Disconnect, the only method that sets mCodecType, mAudioProfile and
     * mConnectedDeviceAddress, which many queries read. Without both a stored config and an active
     * device it changes nothing.
     */
    private void ShowNotification(boolean suppress_log) {

        if (mCurrentCodecConfig == null || mActiveDevice == null){
            // just return for now, show codec configured later
            return;
        }

        // Taken from the stored config, which after a local request is the config built by
        // updateA2dpCodecConfigPreference.
        mCodecType = mCurrentCodecConfig.getCodecType();
        mAudioProfile = getAudioProfile();
        mConnectedDeviceAddress = mActiveDevice.getAddress();

        // The QSS flag is recomputed on each call. The once-per-device announcement flag is
        // re-armed when the address differs from the last notified one.
        if (mApp.IsQssEnabled()) {
            mIsQssSupported = IsQssSupported();

            // reset in case of new connected device
            if (!mConnectedDeviceAddress.equals(mPrevConnectedDeviceAddress))
            {
                mNotifyQssSupport = false;
            }
        }

        Intent i = new Intent(mContext, aptxalsNotify.class);
        i.putExtra("codec", mCodecType);

        // With the UI present, one combined notification goes out when codec, profile or device
        // changed, or when QSS support has not yet been announced. All three previous-value fields
        // are then updated.
        if (mApp.mUI != null && mApp.mUI.IsUIAvailable()) {
            if (mCodecType != mPrevCodec ||
                !mAudioProfile.equals(mPrevAudioProfile) ||
                !mConnectedDeviceAddress.equals(mPrevConnectedDeviceAddress)  ||
                (mIsQssSupported && !mNotifyQssSupport)) {

                mApp.mUI.AddStreamParams(i, mAudioProfile, mConnectedDeviceAddress, mIsQssSupported);
                mApp.mUI.NotifyA2dpCodecConfigured(i);

                if (mApp.IsQssEnabled()){
                    if (mIsQssSupported && !mNotifyQssSupport) {
                        mNotifyQssSupport = true;
                    }
                }

                mPrevCodec = mCodecType;
                mPrevAudioProfile = mAudioProfile;
                mPrevConnectedDeviceAddress = mConnectedDeviceAddress;
            }
        } else {
            // Without the UI, QSS support is announced as its own action at most once per device.
            // The codec notice follows only when codec or device changed; the profile is not
            // compared on this path, and mPrevAudioProfile is left as it is.
            if (mApp.IsQssEnabled()) {
                if (mIsQssSupported && !mNotifyQssSupport){
                    i.setAction("NOTIFY_QSS_SUPPORT");
                    aptxalsNotify.enqueueWork(mContext, i);
                    mNotifyQssSupport = true;
                    Log.i(TAG, "ShowNotification: ACTION_NOTIFY_QSS_SUPPORT");
                }
            }

            if (mCodecType != mPrevCodec ||
                !mConnectedDeviceAddress.equals(mPrevConnectedDeviceAddress)) {

                // set codec only in case QSS is not supported
                // to avoid that codec is always updated and
                // QS tile is updated each time
                if (!mApp.IsQssEnabled() || !IsQssSupported() || !IsAptXAdaptiveSelected()){

                    i.setAction("NOTIFY_A2DP_CODEC");
                    aptxalsNotify.enqueueWork(mContext, i);
                    Log.i(TAG, "ShowNotification: ACTION_NOTIFY_A2DP_CODEC");
                }
                // The previous-value fields advance even when the codec notice was skipped above,
                // so that change is not reported later.
                mPrevCodec = mCodecType;
                mPrevConnectedDeviceAddress = mConnectedDeviceAddress;
            }
        }
    }

    /**
     * Gaming wins when its bit is set. Any other eligible word, including one with no profile
     * bits, gives HIGH_QUALITY, and codecs that are not eligible give none.
     */
    private String getAudioProfile(){

        if (IsAptXAdaptiveSelected() || (IsAptXAdaptiveNotSelected() && IsLc3Available()) || IsLc3Selected()){
            if ((mCs4Settings & AUDIO_PROFILE_GAMING_MODE & FULL_MASK) != 0){
                return "GAMING_MODE";
            }
            return "HIGH_QUALITY"; 
        }
        return "none";
    }


    /**
     * Static counterpart of GetCodecType for any type value, used in log lines and dump.
     */
    static String getCodecName(int codecType){
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_SBC) {
            return "SBC";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_AAC) {
            return "AAC";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX) {
            return "aptX";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_HD) {
            return "aptX HD";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE) {
            return "aptX Adaptive";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LDAC) {
            return "LDAC";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP) {
            return "aptX TWS+";
        }
        if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3) {
            return "LC3";
        }
        if (codecType == CODEC_TYPE_NONE) {
            return "not available";
        }

        return "Invalid codec";
    }

    /**
     * Resends the stored config with the local words 2 to 4 swapped in, keeping its priority,
     * rate, bits, channel mode and word 1. The codec type comes from mCodecType, not from the
     * stored config; after Select the two differ until the next ShowNotification.
     */
    private void adaptA2dpCodecConfigPreference(boolean suppress_log) {
        if (mA2dp == null) {
            Log.e(TAG, "adaptA2dpCodecConfigPreference : mA2dp is null");
            return;
        }

        // Without a stored config there is nothing to copy from, so nothing is sent. This is the
        // case before the first GetA2dpCodecConfig and after Disconnect.
        if (mCurrentCodecConfig == null) {
            return;
        }

        if (IsAptXAdaptiveSelected() || (IsAptXAdaptiveNotSelected() && IsLc3Available()) || IsLc3Selected()){
            int prio = mCurrentCodecConfig.getCodecPriority();
            int rate = mCurrentCodecConfig.getSampleRate();
            int bits = mCurrentCodecConfig.getBitsPerSample();
            int mode = mCurrentCodecConfig.getChannelMode();
            long cs1 = mCurrentCodecConfig.getCodecSpecific1();
            long cs2 = mCs2Settings;
            long cs3 = mCs3Settings;
            long cs4 = mCs4Settings;
            updateA2dpCodecConfigPreference(mCodecType, prio, rate, bits, mode, cs1, cs2, cs3, cs4, suppress_log);  
        }
    }

    /**
     * Looks in mDeviceCaps for another device that also reports isTwsPlusDevice and lists
     * SOURCE_CODEC_TYPE_APTX_ADAPTIVE, and returns the first one found. It returns null when the
     * given device is not such a device, or when no other entry qualifies.
     */
    private BluetoothDevice getAptXAdaptiveTWSPlusPartner(BluetoothDevice device){
        if (device == null){
            return null;
        }
        if (!device.isTwsPlusDevice()){
            return null;
        }
    
        if (mDeviceCaps.size() < 0){
            return null;
        }

        for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
            if (deviceCaps.mCapabilities != null){
                BluetoothDevice partnerDevice = deviceCaps.getDevice();
                if (partnerDevice != null){
                    if (partnerDevice.getAddress().equals(device.getAddress())){
                        continue;
                    }

                    if (partnerDevice.isTwsPlusDevice() && 
                        deviceCaps.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE)){
                        return partnerDevice;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Central send path. Each call replaces mCurrentCodecConfig and moves the old one into
     * mPreviousCodecConfig before checking the service, so local state changes even when mA2dp is
     * null or no device is active and nothing is sent.
     */
    private void updateA2dpCodecConfigPreference(int codec, int prio, int rate, int bits, int mode,
                                                 long cs1, long cs2, long cs3, long cs4,
                                                 boolean suppress_log){
        int prevCodec = (mCurrentCodecConfig != null) ? mCurrentCodecConfig.getCodecType() : CODEC_TYPE_NONE;
        mPreviousCodecConfig = mCurrentCodecConfig;
        mCurrentCodecConfig = new BluetoothCodecConfig(codec, prio, rate, bits, mode, cs1, cs2, cs3, cs4);

        if (mA2dp == null) {
            Log.e(TAG, "updateA2dpCodecConfigPreference : mA2dp is null");            
            return;
        }        

        // The 32-bit masking affects only the logged values; the BluetoothCodecConfig above was
        // already built from the arguments as given.
        if (cs2 != 0) {
        	cs2 = cs2 & FULL_MASK;
        	Log.i(TAG, "codec_specific_2: 0x" + Long.toHexString(cs2));
        }

        if (cs3 != 0) {
        	cs3 = cs3 & FULL_MASK;
        	Log.i(TAG, "codec_specific_3: 0x" + Long.toHexString(cs3));
        }

        if (cs4 != 0) {
        	cs4 = cs4 & FULL_MASK;
        	Log.i(TAG, "codec_specific_4: 0x" + Long.toHexString(cs4));
        }

        if (mActiveDevice != null) {

            if ((IsAptXAdaptiveSelected() || (IsAptXAdaptiveNotSelected() && IsLc3Available()) || IsLc3Selected()) && !suppress_log){
                Log.i(TAG, "Scan Control is " + (UsingAudioProfileScanControl() ? "on" : "off"));
            }

            if (prevCodec != codec) {
                Log.i(TAG, "Changing codec type from " + getCodecName(prevCodec) + " to " + getCodecName(codec));
            }

            // The preference goes to the active device first, then the same config object to a
            // partner found by getAptXAdaptiveTWSPlusPartner.
            mA2dp.setCodecConfigPreference(mActiveDevice, mCurrentCodecConfig);

            // The partner step runs only while SOURCE_CODEC_TYPE_APTX_TWSP is a positive constant.
            if (aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_TWSP > 0){
                // pass same config for TWS+ partner
                BluetoothDevice partner = getAptXAdaptiveTWSPlusPartner(mActiveDevice);
                if (partner != null){
                    Log.i(TAG, "passing same config to aptX Adaptive TWS+ partner device: " + partner.getAddress());
                    mA2dp.setCodecConfigPreference(partner, mCurrentCodecConfig);
                }
            }
        }
    }

    /**
     * Shortens the field names in BluetoothCodecConfig.toString output for dump; for example,
     * mCodecSpecific1 becomes cs1 and mSampleRate becomes rate. replaceAll takes regular
     * expressions, and these patterns contain no special characters, so they match literally.
     */
    private String sanitizeCodecString(String sCodecConfigOrg){
        String sCodecConfig = sCodecConfigOrg.replaceAll("codecName:", "")
                              .replaceAll("mCodecType", "type")
                              .replaceAll("mCodecPriority", "prio")
                              .replaceAll("mSampleRate", "rate")
                              .replaceAll("mBitsPerSample", "bits")
                              .replaceAll("mChannelMode", "ch")
                              .replaceAll("mCodecSpecific", "cs");
        return sCodecConfig;
    }

    /**
     * Prints every stored capability list. For an active device it then prints the derived codec,
     * profile, rate, channel, bits and QSS state, and the previous and current configs. For
     * eligible codecs it adds a decoded listing of words 4, 3 and 2, all taken from local state.
     */
    public void dump(IndentingPrintWriter ipw) {
        ipw.println("aptxalsCodecConfig:");
        ipw.increaseIndent();

        ipw.println("A2DP connected devices:");
        ipw.increaseIndent();
        if (mDeviceCaps.size() > 0) {
            for (aptxalsDeviceCapability deviceCaps : mDeviceCaps) {
                ipw.println("address: "+deviceCaps.GetAddress());
                ipw.println("Capabilities: ");
                ipw.increaseIndent();
                if (deviceCaps.mCapabilities != null){
                    for (final BluetoothCodecConfig cc : deviceCaps.mCapabilities) {
                        if (cc != null){
                            ipw.println(""+sanitizeCodecString(cc.toString()));
                        }
                    }
                }
                ipw.decreaseIndent();
            }
            ipw.println("");
            ipw.decreaseIndent();

            // With no active device it prints a marker and returns here, skipping all per-codec
            // output.
            if (!IsA2dpActiveDevice()){
                ipw.println("< A2DP device not active >");
                return;
            }

            ipw.println("A2DP active device: ");
            ipw.increaseIndent();
            ipw.println("address: "+mActiveDevice);
            // first check the codec
            ipw.println("Codec: "+getCodecName(mCodecType));
            ipw.println("Audio Profile: "+getAudioProfile());

            ipw.println("Sample rate: "+GetSampleRate());
            ipw.println("Channel mode: "+GetChannelMode());
            ipw.println("BitsPerSample: "+GetBitsPerSample());

            ipw.println("");
            ipw.println("QSS supported: "+IsQssSupported());
            ipw.println("Notify QSS support: "+mNotifyQssSupport);
            ipw.println("");

            // report previous codec
            if (mPreviousCodecConfig != null) {
                ipw.println("Previously selected codec config:");
                ipw.increaseIndent();
                ipw.println(""+sanitizeCodecString(mPreviousCodecConfig.toString()));
                ipw.decreaseIndent();
            }
            if (mCurrentCodecConfig != null){
                // report current codec
                ipw.println("Currently selected codec config:");
                ipw.increaseIndent();
                ipw.println(""+sanitizeCodecString(mCurrentCodecConfig.toString()));
                ipw.decreaseIndent();
            }

            ipw.println("");

            if (IsAptXAdaptiveSelected() || (IsAptXAdaptiveNotSelected() && IsLc3Available()) || IsLc3Selected()){
                // if codec is aptX Adaptive or LC3, report codec specific settings
                ipw.println("codec specific settings:");
                ipw.increaseIndent();
                ipw.println("cs4: 0x"+Long.toHexString(mCs4Settings));

                // if not offloaded
                if (!mApp.IsOffloadEnabled()) {
                    // Wi-Fi bits and the connection count are printed only when offload is off.
                    // Each Wi-Fi bit is tested on its own, so the both-bands pattern from
                    // SetWifiMode prints two lines.
                    if ((mCs4Settings & APTX_ADAPTIVE_WIFIMODE_OFF & FULL_MASK) != 0) {
                        ipw.println("APTX_ADAPTIVE_WIFIMODE_OFF");
                    }

                    if ((mCs4Settings & APTX_ADAPTIVE_WIFIMODE_2G_ON & FULL_MASK) != 0) {
                        ipw.println("APTX_ADAPTIVE_WIFIMODE_2G_ON");
                    }

                    if ((mCs4Settings & APTX_ADAPTIVE_WIFIMODE_5G_ON & FULL_MASK) != 0) {
                        ipw.println("APTX_ADAPTIVE_WIFIMODE_5G_ON");
                    }

                    ipw.println("Non HID & non audio connection count: "+GetConnectionCount());
                }

                if((mCs4Settings & AUDIO_PROFILE_SPATIAL_AUDIO & FULL_MASK) != 0)
                    ipw.println("AUDIO_PROFILE_SPATIAL_AUDIO");
                if((mCs4Settings & AUDIO_PROFILE_HIGH_QUALITY & FULL_MASK) != 0)
                    ipw.println("AUDIO_PROFILE_HIGH_QUALITY");
                if((mCs4Settings & AUDIO_PROFILE_GAMING_MODE & FULL_MASK) != 0)
                    ipw.println("AUDIO_PROFILE_GAMING_MODE");
                if((mCs4Settings & AUDIO_PROFILE_16_BIT_SOURCE & FULL_MASK) != 0)
                    ipw.println("AUDIO_PROFILE_16_BIT_SOURCE");
                if((mCs4Settings & AUDIO_PROFILE_SCAN_CONTROL & FULL_MASK) != 0)
                    ipw.println("AUDIO_PROFILE_SCAN_CONTROL");
                // An empty 0xFC00 field is reported as the encoder's default high-quality profile,
                // matching what getAudioProfile returns for it.
                if((mCs4Settings & AUDIO_PROFILE_QUALITY_MASK & FULL_MASK) == 0)
                    ipw.println("AUDIO_PROFILE_HIGH_QUALITY (selected by encoder default)");
                

                if((mCs4Settings & GAME_AUDIO_RECORDING_ON & FULL_MASK) != 0)
                    ipw.println("GAME_AUDIO_RECORDING_ON");
                if((mCs4Settings & GAME_AUDIO_RECORDING_OFF & FULL_MASK) != 0)
                    ipw.println("GAME_AUDIO_RECORDING_OFF");
                if((mCs4Settings & SYSTEM_AUDIO_RECORDING_ON & FULL_MASK) != 0)
                    ipw.println("SYSTEM_AUDIO_RECORDING_ON");
                if((mCs4Settings & SYSTEM_AUDIO_RECORDING_OFF & FULL_MASK) != 0)
                    ipw.println("SYSTEM_AUDIO_RECORDING_OFF");
                if((mCs4Settings & HEAD_TRACKER_AVAILABLE_ON & FULL_MASK) != 0) 
                    ipw.println("HEAD_TRACKER_AVAILABLE_ON");
                if((mCs4Settings & HEAD_TRACKER_AVAILABLE_OFF & FULL_MASK) != 0)
                    ipw.println("HEAD_TRACKER_AVAILABLE_OFF");


                ipw.println("");
                ipw.println("cs3: 0x"+Long.toHexString(mCs3Settings));

                if((mCs3Settings & APTX_ADAPTIVE_R2_2_SUPPORT_MASK) == APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE){
                    ipw.println("APTX_ADAPTIVE_R2_2_SUPPORT_NOT_AVAILABLE");
                }
                if((mCs3Settings & APTX_ADAPTIVE_R2_2_SUPPORT_MASK) == APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE){
                    ipw.println("APTX_ADAPTIVE_R2_2_SUPPORT_AVAILABLE");
                }
                if ((mCs3Settings & QHS_SUPPORT_MASK) == QHS_SUPPORT_NOT_AVAILABLE){
                    ipw.println("QHS_SUPPORT_NOT_AVAILABLE");
                }
                if ((mCs3Settings & QHS_SUPPORT_MASK) == QHS_SUPPORT_AVAILABLE){
                    ipw.println("QHS_SUPPORT_AVAILABLE");
                }
                if ((mCs3Settings & LE_AUDIO_MASK) == LE_AUDIO_NOT_AVAILABLE){
                    ipw.println("LE_AUDIO_NOT_AVAILABLE");
                }
                if ((mCs3Settings & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_NOT_LICENSED){
                    ipw.println("LE_AUDIO_AVAILABLE_NOT_LICENSED");
                }
                if ((mCs3Settings & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_LICENSED){
                    ipw.println("LE_AUDIO_AVAILABLE_LICENSED");
                }
                ipw.println("");
                ipw.println("cs2: 0x"+Long.toHexString(mCs2Settings));
                if((mCs2Settings & PREFERENCE_SETTINGS_ALS_CONFIG) == PREFERENCE_SETTINGS_ALS_CONFIG){
                    ipw.println("PREFERENCE_SETTINGS_ALS_CONFIG");
                }
                if((mCs2Settings & PREFERENCE_SETTINGS_USE96K_ON) == PREFERENCE_SETTINGS_USE96K_ON){
                    ipw.println("PREFERENCE_SETTINGS_USE96K_ON");
                }
                // Masking with the on bit and comparing to 0 checks that bit 0x2 is clear.
                if((mCs2Settings & PREFERENCE_SETTINGS_USE96K_ON) == PREFERENCE_SETTINGS_USE96K_OFF){
                    ipw.println("PREFERENCE_SETTINGS_USE96K_OFF");
                }

                ipw.println("");

            } // codec aptX Adaptive selected
            ipw.decreaseIndent();
            ipw.decreaseIndent();
        } else {
            ipw.println("A2DP device not connected");
        }
    }
}
