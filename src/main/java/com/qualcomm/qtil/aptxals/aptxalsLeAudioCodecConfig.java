/*
 * Tracks the LE Audio codec state of one active Bluetooth device and sends preference changes back
 * through BluetoothLeAudio. Callers feed it events: which device is active, the selectable
 * capabilities of each device (kept in a list keyed by address), and the group's codec status,
 * which becomes the current input and output configs. Profile and recording choices are kept as
 * bit fields in local codec-specific words. They are written into codec-specific 4 of copies of
 * the current configs and sent with setCodecConfigPreference for the active device's group.
 * ShowNotification derives the selected codec and profile from that shared state and tells the UI
 * or a background notifier only when something changed, while the query methods and dump read the
 * same fields.
 */
package com.qualcomm.qtil.aptxals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothLeAudioCodecConfig;
import android.bluetooth.BluetoothLeAudioCodecStatus;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method reads and writes the same instance fields, and nothing here synchronizes access to
 * them.
 */
public class aptxalsLeAudioCodecConfig {

	final private static String TAG = "aptxalsLeAudioCodecConfig";

	final private static boolean DBG = false; /* STOPSHIP if true */
	final private static boolean VDBG = false; /* STOPSHIP if true */

	/**
	 * Sentinel for no codec selected; mCodecType starts at this value, Disconnect resets it, and
	 * several checks treat it as the empty state.
	 */
	final private static int CODEC_TYPE_NONE = aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE;

	/**
	 * Bits 10 and 11 of codec-specific 3 hold a two-bit QHS state, 01 for not available and 10 for
	 * available; IsQhsSupported requires the masked value to equal QHS_SUPPORT_AVAILABLE exactly.
	 */
	final private long QHS_SUPPORT_MASK = 0b110000000000l;
	final private long QHS_SUPPORT_NOT_AVAILABLE = 0b010000000000l;
	final private long QHS_SUPPORT_AVAILABLE     = 0b100000000000l;
	/**
	 * Bits 8 and 9 of codec-specific 3: 01 not available, 10 available without licence, 11
	 * available and licensed. Masked values must be compared with ==, because LICENSED also
	 * contains the NOT_AVAILABLE bit.
	 */
	final private long LE_AUDIO_MASK = 0b001100000000l;
	final private long LE_AUDIO_NOT_AVAILABLE          = 0b000100000000l;
	final private long LE_AUDIO_AVAILABLE_NOT_LICENSED = 0b001000000000l;
	final private long LE_AUDIO_AVAILABLE_LICENSED     = 0b001100000000l;
	final private long FULL_MASK = 0xFFFFFFFFFFFFFFFFl;

	/**
	 * These two-bit fields in codec-specific 4 have one bit for off and one for on, so 00 means
	 * unset; the head tracker field sits at bits 20-21 of the output word.
	 */
	final private long HEAD_TRACKER_AVAILABLE_MASK = 0x300000l;
	final private long HEAD_TRACKER_AVAILABLE_OFF  = 0x100000l;
	final private long HEAD_TRACKER_AVAILABLE_ON   = 0x200000l;

	/**
	 * Game recording state, bits 18-19, written into the input word by SetGameAudioRecording.
	 */
	final private long GAME_AUDIO_RECORDING_MASK = 0xC0000l;
	final private long GAME_AUDIO_RECORDING_OFF  = 0x40000l;
	final private long GAME_AUDIO_RECORDING_ON   = 0x80000l;

	/**
	 * System recording state, bits 16-17, written into the input word by SetSystemAudioRecording.
	 */
	final private long SYSTEM_AUDIO_RECORDING_MASK = 0x30000l;
	final private long SYSTEM_AUDIO_RECORDING_OFF  = 0x10000l;
	final private long SYSTEM_AUDIO_RECORDING_ON   = 0x20000l;

	/**
	 * Covers bits 10 through 15, so clearing it drops reserved, spatial, high quality, gaming,
	 * 16-bit source and scan control together; the profile setters therefore add spatial and scan
	 * control back after choosing a profile.
	 */
	final private long AUDIO_PROFILE_QUALITY_MASK = 0b1111110000000000l;
	final private long AUDIO_PROFILE_RESERVED        = 0b0000010000000000l;
	final private long AUDIO_PROFILE_SPATIAL_AUDIO   = 0b0000100000000000l;
	final private long AUDIO_PROFILE_HIGH_QUALITY    = 0b0001000000000000l;
	final private long AUDIO_PROFILE_GAMING_MODE     = 0b0010000000000000l;

	final private long AUDIO_PROFILE_16_BIT_SOURCE = 0b0100000000000000l;
	final private long AUDIO_PROFILE_SCAN_CONTROL = 0b1000000000000000l;

	/**
	 * Profile proxy supplied through InitLeAudio; every method that talks to the stack logs and
	 * returns while it is null.
	 */
	private BluetoothLeAudio mLeAudio = null;
	/**
	 * Set only by GetLeAudioActiveDevice and cleared only by Disconnect; capability lookups match
	 * list entries against its address.
	 */
	private BluetoothDevice mActiveDevice = null;

	private Context mContext = null;
	private AudioManager mAudioMgr = null;

	/**
	 * Selected codec, copied from the current output config only in ShowNotification. The
	 * capability checks and all profile getters depend on it, so they report nothing until a
	 * notification pass has run; mPrevCodec is the value last reported to the UI.
	 */
	private int mCodecType = CODEC_TYPE_NONE;
	private int mPrevCodec = CODEC_TYPE_NONE;
	/**
	 * Previous configs are kept only for dump; current configs come from GetLeAudioCodecConfig and
	 * are replaced by each preference update.
	 */
	private BluetoothLeAudioCodecConfig mLeAudioPreviousInputCodecConfig = null;
	private BluetoothLeAudioCodecConfig mLeAudioCurrentInputCodecConfig = null;
	private BluetoothLeAudioCodecConfig mLeAudioPreviousOutputCodecConfig = null;
	private BluetoothLeAudioCodecConfig mLeAudioCurrentOutputCodecConfig = null;

	/**
	 * Local copies of codec-specific 3 and 4. The Cs3 words are read back from the stack, and the
	 * Cs4 words are built here from profile and recording choices and written into outgoing
	 * configs. Output Cs4 starts with high quality set, but GetLeAudioCodecConfig and Disconnect
	 * zero it.
	 */
	private long mInputCs3 = 0;
	private long mInputCs4 = 0;
	private long mOutputCs3 = 0;
	private long mOutputCs4 = AUDIO_PROFILE_HIGH_QUALITY;

	/**
	 * Values sent with the last notification; ShowNotification compares the current values against
	 * these to decide whether to notify again.
	 */
	private String mAudioProfile = "none";
	private String mPrevAudioProfile = "none";
	private String mConnectedDeviceAddress = "none";
	private String mPrevConnectedDeviceAddress = "none";
	/**
	 * mNotifyQssSupport is a one-shot flag: it is set once QSS support has been announced and
	 * reset when the connected address changes, so support is announced once per device.
	 */
	private boolean mIsQssSupported = false;
	private boolean mNotifyQssSupport = false;

	/**
	 * Snapshot of one device's selectable input and output codec capabilities. Its checks read the
	 * outer mCodecType, so their results depend on which codec the outer object last recorded.
	 */
	private class leAudioDeviceCapability
	{
		BluetoothDevice mDevice = null;
		List<BluetoothLeAudioCodecConfig> mInputCodecSelectableCapabilities = new ArrayList<BluetoothLeAudioCodecConfig>();
		List<BluetoothLeAudioCodecConfig> mOutputCodecSelectableCapabilities = new ArrayList<BluetoothLeAudioCodecConfig>();

		public leAudioDeviceCapability(BluetoothDevice device,
					  List<BluetoothLeAudioCodecConfig> inputCodecSelectableCapabilities,
					  List<BluetoothLeAudioCodecConfig> outputCodecSelectableCapabilities)
		{
			// All three arguments are required; a null throws instead of storing an incomplete
			// entry. The lists are stored as passed in.
			if (device == null)
				throw new RuntimeException("failed to create leAudioDeviceCapability, device is null");
			mDevice = device;

			if (inputCodecSelectableCapabilities == null)
				throw new RuntimeException("failed to create leAudioDeviceCapability, inputCodecSelectableCapabilities is null");
			mInputCodecSelectableCapabilities = inputCodecSelectableCapabilities;

			if (outputCodecSelectableCapabilities == null)
				throw new RuntimeException("failed to create leAudioDeviceCapability, outputCodecSelectableCapabilities is null");
			mOutputCodecSelectableCapabilities = outputCodecSelectableCapabilities;
		}

		/**
		 * True when mCodecType is set and any output LC3 entry has both LE audio bits set in
		 * codec-specific 3, which is the licensed state. Example: cs3 0x300 masked with 0x300
		 * equals LICENSED, while 0x200 gives NOT_LICENSED and is skipped.
		 */
		public boolean IsLc3qAvailable()
		{
			boolean ret = false;
			if ((mCodecType != CODEC_TYPE_NONE) && (mOutputCodecSelectableCapabilities != null))
			{
				for (BluetoothLeAudioCodecConfig codecConfig : mOutputCodecSelectableCapabilities)
				{
					if (codecConfig.getCodecType() == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE)
					{
						if((codecConfig.getCodecSpecific3() & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_LICENSED)
						{
							ret = true;
							break;
						}
					}
				}
			}

			return ret;
		}

		/**
		 * Scans only output entries of the currently selected codec type. sampleRate is a
		 * SAMPLE_RATE_* flag, and an entry matches when its rate bitmask shares any bit with it.
		 */
		public boolean IsSampleRateAvailable(int sampleRate)
		{
			boolean ret = false;

			if (mCodecType == CODEC_TYPE_NONE)
				return false;

			if (mOutputCodecSelectableCapabilities == null)
				return false;

			for (BluetoothLeAudioCodecConfig codecConfig : mOutputCodecSelectableCapabilities)
			{
				if (codecConfig.getCodecType() == mCodecType)
				{
					int caps = codecConfig.getSampleRate();
					if ((caps & sampleRate) > 0)
					{
						ret = true;
						break;
					}
				}
			}

			return ret;
		}

		/**
		 * Matches on codec type alone and ignores mCodecType and sample rates.
		 */
		public boolean IsAvailable(int codecType)
		{
			boolean ret = false;

			for (BluetoothLeAudioCodecConfig codecConfig : mOutputCodecSelectableCapabilities)
			{
				if (codecConfig.getCodecType() == codecType)
				{
					ret = true;
					break;
				}
			}

			return ret;
		}

		public String GetAddress()
		{
			if (mDevice == null)
				return "no available";

			return mDevice.getAddress();
		}

		public BluetoothDevice getDevice() {
			return mDevice;
		}
	};

	private List<leAudioDeviceCapability> mLeAudioDeviceCaps = new ArrayList<leAudioDeviceCapability>();
	private aptxalsApplication mApp = null;

	/**
	 * The context must be the aptxalsApplication instance, or the cast throws; mApp gives access
	 * to the UI and the QSS setting.
	 */
	aptxalsLeAudioCodecConfig(Context context) {

		mContext = context;
		mAudioMgr = new AudioManager(mContext);
		mApp = (aptxalsApplication) mContext;
	}

	/**
	 * Must be called before any stack query; until then those methods log and return.
	 */
	void InitLeAudio(BluetoothLeAudio leAudio)
	{
		Log.i(TAG, "InitLeAudio:");
		mLeAudio = leAudio;
	}

	public boolean IsLeAudioActiveDevice()
	{
		return mActiveDevice != null;
	}

	/**
	 * Forgets the active device: drops its capability entry, resets every codec, profile and
	 * notification field, and tells the UI that no codec is configured.
	 */
	public void Disconnect()
	{
		if (mActiveDevice != null)
		{
			for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
			{
				if (leAudioDeviceCap.GetAddress().equals(mActiveDevice.getAddress()))
				{
					// Breaking right after remove keeps the for-each iterator from advancing over
					// the changed list.
					mLeAudioDeviceCaps.remove(leAudioDeviceCap);
					break;
				}
			}
		}

		mCodecType = CODEC_TYPE_NONE;
		mPrevCodec = mCodecType;
		mLeAudioPreviousInputCodecConfig = null;
		mLeAudioCurrentInputCodecConfig = null;
		mLeAudioPreviousOutputCodecConfig = null;
		mLeAudioCurrentOutputCodecConfig = null;
		mInputCs3 = 0;
		mInputCs4 = 0;
		mOutputCs3 = 0;
		// Output Cs4 goes to 0 here, not back to the high quality default set at construction.
		mOutputCs4 = 0;
		mActiveDevice = null;
		mAudioProfile = "none";
		mPrevAudioProfile = mAudioProfile;
		mConnectedDeviceAddress = "none";
		mPrevConnectedDeviceAddress = mConnectedDeviceAddress;
		mIsQssSupported = false;
		mNotifyQssSupport = false;
		// Runs after the reset, so the intent carries the none codec and the address string
		// "none".
		RemoveNotification();
	}

	/**
	 * Records the device as active only if the stack lists it among its active devices. Otherwise
	 * the current active device is left as it is; this method never clears it.
	 */
	public void GetLeAudioActiveDevice(BluetoothDevice device)
	{
		if (mLeAudio == null)
		{
			Log.e(TAG, "GetLeAudioActiveDevice: mLeAudio is null");
			return;
		}

		if (device == null)
		{
			Log.e(TAG, "GetLeAudioActiveDevice: no device");
			return;
		}

		Log.i(TAG, "GetLeAudioActiveDevice: device: " + device + " " + device.getName() );

		boolean isActiveDevice = mLeAudio.getActiveDevices().contains(device);

		if (isActiveDevice)
		{
			Log.i(TAG, "GetLeAudioActiveDevice: set active device: " + device + " " + device.getName());
			mActiveDevice = device;
		}
	}

	/**
	 * Refreshes the capability entry for device: any entry with the same address is removed first,
	 * then a new one is built from the group's codec status. If the status or either list is null,
	 * the method returns after the removal, so the device has no entry and the availability checks
	 * return false for it.
	 */
	public void GetLeAudioCodecsSelectableCapabilities(BluetoothDevice device)
	{
		if (mLeAudio == null)
		{
			Log.e(TAG, "GetLeAudioCodecsSelectableCapabilities: mLeAudio is null");
			return;
		}

		if (device == null)
		{
			Log.e(TAG, "GetLeAudioCodecsSelectableCapabilities: no device");
			return;
		}

		if (mLeAudioDeviceCaps.size() > 0)
		{
			for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
			{
				if (leAudioDeviceCap.GetAddress().equals(device.getAddress()))
				{
					mLeAudioDeviceCaps.remove(leAudioDeviceCap);
					break;
				}
			}
		}

		// Capabilities are read per group, so devices in the same group get the same lists.
		int groupId = mLeAudio.getGroupId(device);
		BluetoothLeAudioCodecStatus codecStatus = mLeAudio.getCodecStatus(groupId);

		if(codecStatus == null)
		{
			Log.e(TAG, "GetLeAudioCodecsSelectableCapabilities: codecStatus null for: " + device + " " + device.getName());
			return;
		}

		List<BluetoothLeAudioCodecConfig> inputCodecSelectableCapabilities = codecStatus.getInputCodecSelectableCapabilities();

		if (inputCodecSelectableCapabilities == null)
		{
			Log.e(TAG, "GetLeAudioCodecsSelectableCapabilities: inputCodecSelectableCapabilities empty");
			return;
		}

		List<BluetoothLeAudioCodecConfig> outputCodecSelectableCapabilities = codecStatus.getOutputCodecSelectableCapabilities();

		if (outputCodecSelectableCapabilities == null)
		{
			Log.e(TAG, "GetLeAudioCodecsSelectableCapabilities: outputCodecSelectableCapabilities empty");
			return;
		}

		leAudioDeviceCapability newLeAudioDeviceCap = new leAudioDeviceCapability(device,
								inputCodecSelectableCapabilities,
								outputCodecSelectableCapabilities);

		mLeAudioDeviceCaps.add(newLeAudioDeviceCap);
	}

	/**
	 * Reads the group's current configs for the active device only and ignores calls for any other
	 * device. It zeroes all four local codec-specific words, so a profile chosen earlier must be
	 * applied again, as RefreshAudioProfile does, to reach the stack. It then runs a notification
	 * pass, which also sets mCodecType.
	 */
	public void GetLeAudioCodecConfig(BluetoothDevice device)
	{
		if (mLeAudio == null)
		{
			Log.e(TAG, "GetLeAudioCodecConfig: mLeAudio is null");
			return;
		}

		if (mActiveDevice == null)
		{
			Log.e(TAG, "GetLeAudioCodecConfig: mActiveDevice is null");
			return;
		}

		// device must be non-null; unlike the other entry points, this one has no null check
		// before reading the address.
		if (device.getAddress().equals(mActiveDevice.getAddress()) == false)
		{
			Log.i(TAG, "GetLeAudioCodecConfig: only get codec status for active device: " + mActiveDevice);
			return;
		}

		int groupId = mLeAudio.getGroupId(mActiveDevice);
		BluetoothLeAudioCodecStatus codecStatus = mLeAudio.getCodecStatus(groupId);

		if(codecStatus == null)
		{
			Log.e(TAG, "GetLeAudioCodecConfig: codecStatus null");
			return;
		}

		mLeAudioCurrentInputCodecConfig = codecStatus.getInputCodecConfig();
		mLeAudioCurrentOutputCodecConfig = codecStatus.getOutputCodecConfig();

		mInputCs3 = 0;
		mInputCs4 = 0;
		mOutputCs3 = 0;
		mOutputCs4 = 0;

		// The input config may be absent, while the output config is used directly. Only
		// codec-specific 3 is copied back; both Cs4 words stay at the zero set above.
		if (mLeAudioCurrentInputCodecConfig != null)
			mInputCs3 |= mLeAudioCurrentInputCodecConfig.getCodecSpecific3();
		mOutputCs3 |= mLeAudioCurrentOutputCodecConfig.getCodecSpecific3();

		ShowNotification();
	}

	/**
	 * Names the codec of the current output config rather than mCodecType, so the result can
	 * differ before a notification pass; any unknown type gives "Invalid codec".
	 */
	public String getCodecType()
	{
		if (mLeAudioCurrentOutputCodecConfig == null)
			return "not available";

		int codecType = mLeAudioCurrentOutputCodecConfig.getCodecType();

		if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE)
			return "LC3";

		if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE)
			return "aptX Adaptive LE";

		if (codecType == CODEC_TYPE_NONE)
			return "not available";

		return "Invalid codec";
	}

	/**
	 * The config value is a bit flag, and the first flag that matches in this order wins; a value
	 * matching none keeps "not available".
	 */
	public String getBitsPerSample()
	{
		String bitsPerSampleStr = "not available";

		if (mLeAudioCurrentOutputCodecConfig == null)
			return bitsPerSampleStr;

		int bitsPerSample = mLeAudioCurrentOutputCodecConfig.getBitsPerSample();

		if ((bitsPerSample & BluetoothLeAudioCodecConfig.BITS_PER_SAMPLE_NONE) != 0)
			bitsPerSampleStr = "none";
		else if ((bitsPerSample & BluetoothLeAudioCodecConfig.BITS_PER_SAMPLE_16) != 0)
			bitsPerSampleStr = "16";
		else if ((bitsPerSample & BluetoothLeAudioCodecConfig.BITS_PER_SAMPLE_24) != 0)
			bitsPerSampleStr = "24";
		else if ((bitsPerSample & BluetoothLeAudioCodecConfig.BITS_PER_SAMPLE_32) != 0)
			bitsPerSampleStr = "32";

		return bitsPerSampleStr;
	}

	/**
	 * Same flag test as for bits per sample, checked in the order none, one channel, two channels.
	 */
	public String getChannelCount()
	{
		String channelCountStr = "not available";

		if (mLeAudioCurrentOutputCodecConfig == null)
			return channelCountStr;

		int channelCount = mLeAudioCurrentOutputCodecConfig.getChannelCount();

		if ((channelCount & BluetoothLeAudioCodecConfig.CHANNEL_COUNT_NONE) != 0)
			channelCountStr = "0";
		else if ((channelCount & BluetoothLeAudioCodecConfig.CHANNEL_COUNT_1) != 0)
			channelCountStr = "1";
		else if ((channelCount & BluetoothLeAudioCodecConfig.CHANNEL_COUNT_2) != 0)
			channelCountStr = "2";

		return channelCountStr;
	}

	/**
	 * The first matching flag wins, from the lowest rate upward, so a mask holding 44100 and 48000
	 * reports "44100".
	 */
	public String getSampleRate()
	{
		String sampleRateStr = "not available";

		if (mLeAudioCurrentOutputCodecConfig == null)
			return sampleRateStr;

		int sampleRate = mLeAudioCurrentOutputCodecConfig.getSampleRate();

		if ((sampleRate & BluetoothLeAudioCodecConfig.SAMPLE_RATE_8000) != 0)
			sampleRateStr = "8000";
		else if ((sampleRate & BluetoothLeAudioCodecConfig.SAMPLE_RATE_16000) != 0)
			sampleRateStr = "16000";
		else if ((sampleRate & BluetoothLeAudioCodecConfig.SAMPLE_RATE_24000) != 0)
			sampleRateStr = "24000";
		else if ((sampleRate & BluetoothLeAudioCodecConfig.SAMPLE_RATE_32000) != 0)
			sampleRateStr = "32000";
		else if ((sampleRate & BluetoothLeAudioCodecConfig.SAMPLE_RATE_44100) != 0)
			sampleRateStr = "44100";
		else if ((sampleRate & BluetoothLeAudioCodecConfig.SAMPLE_RATE_48000) != 0)
			sampleRateStr = "48000";
		else if ((sampleRate & BluetoothLeAudioCodecConfig.SAMPLE_RATE_96000) != 0)
			sampleRateStr = "96000";

		return sampleRateStr;
	}

	/**
	 * Accepts only 44100, 48000 and 96000 Hz, maps the value to its SAMPLE_RATE_* flag and asks
	 * the active device's entry whether the selected codec offers it. Example: 48000 maps to
	 * SAMPLE_RATE_48000, but while mCodecType is still none the entry check returns false.
	 */
	public boolean IsSampleRateCapabilityAvailable(int sampleRateValue)
	{
		int sampleRate;
		boolean ret = false;

		if ((mLeAudioDeviceCaps.size() == 0) ||
		    (mActiveDevice == null))
		{
			Log.e(TAG, "IsSampleRateCapabilityAvailable mLeAudioDeviceCaps.size(): " + mLeAudioDeviceCaps.size());

			if (mActiveDevice == null)
				Log.e(TAG, "IsSampleRateCapabilityAvailable mActiveDevice is null ");

			return false;
		}

		switch (sampleRateValue) {
		case 44100:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_44100;
			break;
		case 48000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_48000;
			break;
		case 96000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_96000;
			break;
		default:
			Log.e(TAG, "<IsSampleRateCapabilityAvailable invalid sample rate: " + sampleRateValue + ">");
			return false;
		}

		for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
		{
			if (leAudioDeviceCap.GetAddress().equals(mActiveDevice.getAddress()) &&
				leAudioDeviceCap.IsSampleRateAvailable(sampleRate))
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Asks the stack to switch the active group's output to another sample rate, keeping the other
	 * output fields and the current input config. Rates are given in Hz; other values are logged
	 * and ignored, and a request equal to the current rate does nothing.
	 */
	public void SetSampleRate(int sampleRateValue)
	{
		int sampleRate;

		if (mLeAudio == null)
		{
			Log.e(TAG, "LE Audio profile not available, unable to switch");
			return;
		}

		if (mActiveDevice == null)
		{
			Log.e(TAG, "no connected device available, unable to switch");
			return;
		}

		if (mLeAudioDeviceCaps.size() == 0)
		{
			Log.e(TAG, "No device caps available, unable to switch");
			return ;
		}

		List<BluetoothLeAudioCodecConfig> outputCodecSelectableCapabilities = new ArrayList<BluetoothLeAudioCodecConfig>();
		// If several entries match the address, the last one wins; with no match the empty list
		// stays.
		for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
		{
			if (leAudioDeviceCap.GetAddress().equals(mActiveDevice.getAddress()))
			{
				outputCodecSelectableCapabilities = leAudioDeviceCap.mOutputCodecSelectableCapabilities;
			}
		}

		if (outputCodecSelectableCapabilities == null)
		{
			Log.e(TAG, "No selectable caps available, unable to switch");
			return;
		}

		if ((mLeAudioCurrentInputCodecConfig == null) || (mLeAudioCurrentOutputCodecConfig == null))
		{
			Log.e(TAG, "No current codec config available, unable to switch");
			return;
		}

		int codecType = mLeAudioCurrentOutputCodecConfig.getCodecType();

		switch (sampleRateValue)
		{
		case 8000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_8000;
			break;
		case 16000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_16000;
			break;
		case 24000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_24000;
			break;
		case 32000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_32000;
			break;
		case 44100:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_44100;
			break;
		case 48000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_48000;
			break;
		case 96000:
			sampleRate = BluetoothLeAudioCodecConfig.SAMPLE_RATE_96000;
			break;
		default:
			Log.e(TAG, "<invalid sample rate: " + sampleRateValue + ">");
			return;
		}

		// Compares the whole current rate bitmask with the single requested flag.
		if (mLeAudioCurrentOutputCodecConfig.getSampleRate() == sampleRate)
		{
			//No need to change sample rate
			return;
		}

		Log.i(TAG, "SetSampleRate: Set sample rate to: " + sampleRateValue);

		// This request sets codec-specific 4 to 0, so the profile and recording bits are not
		// carried into it; mOutputCs4 still holds them for the next adapt.
		BluetoothLeAudioCodecConfig outputCodecConfig = new BluetoothLeAudioCodecConfig
						.Builder()
						.setCodecType(mLeAudioCurrentOutputCodecConfig.getCodecType())
						.setCodecPriority(mLeAudioCurrentOutputCodecConfig.getCodecPriority())
						.setSampleRate(sampleRate)
						.setBitsPerSample(mLeAudioCurrentOutputCodecConfig.getBitsPerSample())
						.setChannelCount(mLeAudioCurrentOutputCodecConfig.getChannelCount())
						.setFrameDuration(mLeAudioCurrentOutputCodecConfig.getFrameDuration())
						.setOctetsPerFrame(mLeAudioCurrentOutputCodecConfig.getOctetsPerFrame())
						.setMinOctetsPerFrame(mLeAudioCurrentOutputCodecConfig.getMinOctetsPerFrame())
						.setMaxOctetsPerFrame(mLeAudioCurrentOutputCodecConfig.getMaxOctetsPerFrame())
						.setCodecSpecific1(mLeAudioCurrentOutputCodecConfig.getCodecSpecific1())
						.setCodecSpecific2(mLeAudioCurrentOutputCodecConfig.getCodecSpecific2())
						.setCodecSpecific3(mLeAudioCurrentOutputCodecConfig.getCodecSpecific3())
						.setCodecSpecific4(0)
						.build();

		updateLeAudioCodecConfigPreference(mLeAudioCurrentInputCodecConfig, outputCodecConfig);
	}

	/**
	 * These checks read the local bit fields, not the stack, and return false while no LE codec is
	 * recorded in mCodecType.
	 */
	boolean UsingAudioProfileHighQuality()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mOutputCs4 & AUDIO_PROFILE_HIGH_QUALITY) > 0;
		}

		return ret;
	}

	boolean UsingAudioProfileGamingMode()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mOutputCs4 & AUDIO_PROFILE_GAMING_MODE) > 0;
		}

		return ret;
	}

	boolean UsingAudioProfileSpatialAudio()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mOutputCs4 & AUDIO_PROFILE_SPATIAL_AUDIO) > 0;
		}

		return ret;
	}

	boolean UsingAudioProfileScanControl()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mOutputCs4 & AUDIO_PROFILE_SCAN_CONTROL) > 0;
		}

		return ret;
	}

	boolean IsGameAudioRecordingOn()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mInputCs4 & GAME_AUDIO_RECORDING_ON) > 0;
		}

		return ret;
	}

	boolean IsGameAudioRecordingOff()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mInputCs4 & GAME_AUDIO_RECORDING_OFF) > 0;
		}

		return ret;
	}

	boolean IsSystemAudioRecordingOn()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mInputCs4 & SYSTEM_AUDIO_RECORDING_ON) > 0;
		}

		return ret;
	}

	boolean IsSystemAudioRecordingOff()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mInputCs4 & SYSTEM_AUDIO_RECORDING_OFF) > 0;
		}

		return ret;
	}

	/**
	 * Only the on bit is tested, so both a cleared field and the off state give false.
	 */
	boolean UsingHeadTrackerAvailable()
	{
		boolean ret = false;
		if(IsLeAudioCodecSelected())
		{
			ret = (mOutputCs4 & HEAD_TRACKER_AVAILABLE_ON) > 0;
		}

		return ret;
	}

	/**
	 * Replaces the profile bits with gaming mode, then adds spatial audio and scan control on
	 * request. With an active device it sends the result, but when recording is requested and not
	 * yet on, SetGameAudioRecording(2) sends instead, so only one preference update goes out.
	 * Example: from 0x1000 with both flags true, the bits become 0x2000|0x800|0x8000 = 0xA800.
	 */
	public void SetAudioProfileGamingMode(boolean scanControlState, boolean usedGameAudioRecording, boolean spatialAudioTrack)
	{
		Log.i(TAG, "SetAudioProfileGamingMode");

		// Clearing the whole mask first keeps high quality and gaming exclusive and drops earlier
		// spatial and scan bits.
		mOutputCs4 &= ~AUDIO_PROFILE_QUALITY_MASK;
		mOutputCs4 |= AUDIO_PROFILE_GAMING_MODE;

		Log.i(TAG, "SetAudioProfileGamingMode AUDIO_PROFILE_GAMING_MODE");

		if (spatialAudioTrack)
		{
			Log.i(TAG, "SetAudioProfileGamingMode AUDIO_PROFILE_SPATIAL_AUDIO");
			mOutputCs4 |= AUDIO_PROFILE_SPATIAL_AUDIO;
		}

		if (scanControlState)
		{
			Log.i(TAG, "SetAudioProfileGamingMode AUDIO_PROFILE_SCAN_CONTROL");

			mOutputCs4 |= AUDIO_PROFILE_SCAN_CONTROL;
		}

		if ((mActiveDevice != null))
		{
			if (usedGameAudioRecording && !IsGameAudioRecordingOn())
			{
				Log.i(TAG, "SetAudioProfileGamingMode call SetGameAudioRecording(2)");
				SetGameAudioRecording(2);
			}
			else
				adaptLeAudioCodecConfigPreference();
		}

		ShowNotification();
	}

	/**
	 * Works like the gaming setter, but with the high quality bit and no recording step. Example:
	 * with both flags false, the profile bits are 0x1000 only.
	 */
	public void SetAudioProfileHighQuality(boolean scanControlState, boolean spatialAudioTrack)
	{
		Log.i(TAG, "SetAudioProfileHighQuality");

		mOutputCs4 &= ~AUDIO_PROFILE_QUALITY_MASK;
		mOutputCs4 |= AUDIO_PROFILE_HIGH_QUALITY;

		Log.i(TAG, "SetAudioProfileHighQuality AUDIO_PROFILE_HIGH_QUALITY");

		if (scanControlState)
		{
			Log.i(TAG, "SetAudioProfileHighQuality AUDIO_PROFILE_SCAN_CONTROL");

			mOutputCs4 |= AUDIO_PROFILE_SCAN_CONTROL;
		}

		if (spatialAudioTrack)
		{
			Log.i(TAG, "SetAudioProfileHighQuality AUDIO_PROFILE_SPATIAL_AUDIO");
			mOutputCs4 |= AUDIO_PROFILE_SPATIAL_AUDIO;
		}

		if ((mActiveDevice != null))
			adaptLeAudioCodecConfigPreference();

		ShowNotification();
	}

	/**
	 * 0 clears the game recording field, 1 sets off and 2 sets on. The field is cleared before the
	 * switch, so an invalid value leaves it cleared and returns without sending. Adapt runs
	 * without an active-device check, but the update sends only when a device is active, and no
	 * notification pass follows.
	 */
	public void SetGameAudioRecording(int val)
	{
		Log.i(TAG, "SetGameAudioRecording: " + val);

		mInputCs4 &= ~GAME_AUDIO_RECORDING_MASK;

		switch (val)
		{
			case 0:
				mInputCs4 &= ~GAME_AUDIO_RECORDING_MASK;
				break;
			case 1:
				mInputCs4 |= GAME_AUDIO_RECORDING_OFF;
				break;
			case 2:
				mInputCs4 |= GAME_AUDIO_RECORDING_ON;
				break;
			default:
				Log.e(TAG, "SetGameAudioRecording invalid val: " + val );
				return;
		}

		adaptLeAudioCodecConfigPreference();
	}

	/**
	 * Writes exactly one of the on and off bits, so the field is never left unset after this call.
	 */
	public void SetSystemAudioRecording(boolean active)
	{
		Log.i(TAG, "SetSystemAudioRecording: " + active);

		mInputCs4 &= ~SYSTEM_AUDIO_RECORDING_MASK;
		if (active)
			mInputCs4 |= SYSTEM_AUDIO_RECORDING_ON;
		else
			mInputCs4 |= SYSTEM_AUDIO_RECORDING_OFF;

		adaptLeAudioCodecConfigPreference();
	}

	/**
	 * Same on/off scheme as system recording, but in the output word.
	 */
	public void SetHeadTrackerAvailable(boolean available)
	{
		Log.i(TAG, "SetHeadTrackerAvailable: " + available);

		mOutputCs4  &= ~HEAD_TRACKER_AVAILABLE_MASK;

		if (available)
		{
			Log.i(TAG, "SetHeadTrackerAvailable HEAD_TRACKER_AVAILABLE_ON");

			mOutputCs4  |= HEAD_TRACKER_AVAILABLE_ON;
		}
		else {
			Log.i(TAG, "SetHeadTrackerAvailable HEAD_TRACKER_AVAILABLE_OFF");

			mOutputCs4  |= HEAD_TRACKER_AVAILABLE_OFF;
		}

		adaptLeAudioCodecConfigPreference();
	}

	/**
	 * Sends the local profile bits again. It returns when neither the high quality nor the gaming
	 * bit is set, as after GetLeAudioCodecConfig or Disconnect zeroed mOutputCs4, so a word of 0x0
	 * or 0x8000 alone sends nothing.
	 */
	public void RefreshAudioProfile()
	{
		if (((mOutputCs4 & AUDIO_PROFILE_HIGH_QUALITY) == 0) &&
			((mOutputCs4 & AUDIO_PROFILE_GAMING_MODE) == 0))
		{
			Log.i(TAG, "RefreshAudioProfile: no profile has been set, mOutputCs4: " + mOutputCs4);
			return;
		}

		adaptLeAudioCodecConfigPreference();
		ShowNotification();
	}

	/**
	 * Overwrites the QHS field of the local output codec-specific 3, with 1 for not available and
	 * 2 for available; other values leave the field cleared and send nothing. IsQhsSupported, and
	 * through it IsQssSupported, read this local word.
	 */
	public void SendTestQhsSupportConfig(int val)
	{
		mOutputCs3 &= ~QHS_SUPPORT_MASK;

		switch (val)
		{
		case 1:
			mOutputCs3 |= QHS_SUPPORT_NOT_AVAILABLE;
			Log.i(TAG, "SendTestQhsSupportConfig QHS_SUPPORT_NOT_AVAILABLE");
			break;
		case 2:
			mOutputCs3 |= QHS_SUPPORT_AVAILABLE;
			Log.i(TAG, "SendTestQhsSupportConfig QHS_SUPPORT_AVAILABLE");
			break;
		default:
			Log.e(TAG, "SendTestQhsSupportConfig invalid val: " + val );
			return;
		}

		adaptLeAudioCodecConfigPreference();
	}

	/**
	 * Same pattern for the LE audio field, where 1, 2 and 3 select its three states.
	 */
	public void SendTestLeAudioConfig(int val)
	{
		mOutputCs3 &= ~LE_AUDIO_MASK;

		switch (val)
		{
		case 1:
			mOutputCs3 |= LE_AUDIO_NOT_AVAILABLE;
			Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_NOT_AVAILABLE");
			break;
		case 2:
			mOutputCs3 |= LE_AUDIO_AVAILABLE_NOT_LICENSED;
			Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_AVAILABLE_NOT_LICENSED");
			break;
		case 3:
			mOutputCs3 |= LE_AUDIO_AVAILABLE_LICENSED;
			Log.i(TAG, "SendTestLeAudioConfig LE_AUDIO_AVAILABLE_LICENSED");
			break;
		default:
			Log.e(TAG, "SendTestLeAudioConfig invalid val: " + val );
			return;
		}

		adaptLeAudioCodecConfigPreference();
	}

	/**
	 * Requires an exact match on the two-bit field, so 0b11 in bits 10-11 does not count as
	 * supported.
	 */
	public boolean IsQhsSupported()
	{
		if((mOutputCs3 & QHS_SUPPORT_MASK) == QHS_SUPPORT_AVAILABLE)
			return true;

		return false;
	}

	/**
	 * False both when nothing is selected and when aptX Adaptive LE is selected; true for any
	 * other recorded codec, such as LC3.
	 */
	public boolean IsAptXAdaptiveLeNotSelected()
	{
		if((mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE) || (mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE))
			return false;

		return true;
	}

	public boolean IsAptXAdaptiveLeSelected()
	{
		if(mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE)
			return true;

		return false;
	}

	/**
	 * Looks only at the active device's entry and only at codec types in its output list.
	 */
	public boolean IsAptXAdaptiveLeAvailable()
	{
		boolean ret = false;

		if ((mLeAudioDeviceCaps.size() == 0) ||
		    (mActiveDevice == null))
			return false;

		for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
		{
			if (leAudioDeviceCap.GetAddress().equals(mActiveDevice.getAddress()) &&
				leAudioDeviceCap.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE))
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	public boolean IsLc3Selected()
	{
		if(mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE)
			return true;

		return false;
	}

	public boolean IsLc3Available()
	{
		boolean ret = false;

		if ((mLeAudioDeviceCaps.size() == 0) ||
		    (mActiveDevice == null))
			return false;

		for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
		{
			if (leAudioDeviceCap.GetAddress().equals(mActiveDevice.getAddress()) &&
				leAudioDeviceCap.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE))
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Delegates to the entry's licence check, which also needs mCodecType to be set.
	 */
	public boolean IsLc3qAvailable()
	{
		boolean ret = false;

		if ((mLeAudioDeviceCaps.size() == 0) ||
		    (mActiveDevice == null))
			return false;

		for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
		{
			if (leAudioDeviceCap.GetAddress().equals(mActiveDevice.getAddress()) &&
				leAudioDeviceCap.IsLc3qAvailable())
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * QSS support needs three things from the active device's entry: an aptX Adaptive LE output
	 * entry, a 96 kHz rate on an entry of the selected codec type, and QHS available in the local
	 * output codec-specific 3.
	 */
	public boolean IsQssSupported()
	{
		boolean ret = false;

		if ((mLeAudioDeviceCaps.size() == 0) ||
			(mActiveDevice == null))
			return false;

		for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
		{
			if (leAudioDeviceCap.GetAddress().equals(mActiveDevice.getAddress()))
			{
				if(leAudioDeviceCap.IsAvailable(aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE) &&
					leAudioDeviceCap.IsSampleRateAvailable(BluetoothLeAudioCodecConfig.SAMPLE_RATE_96000) &&
					IsQhsSupported() )
				{
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * LC3 and aptX Adaptive LE are the LE codecs; none or any other value gives false.
	 */
	public boolean IsLeAudioCodecSelected()
	{
		if (mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE)
			return true;

		if (mCodecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE)
			return true;

		return false;
	}

	/**
	 * Sends the UI an intent with the none codec; nothing is sent when the UI is absent or
	 * unavailable.
	 */
	private void RemoveNotification()
	{
		Intent serviceIntent = new Intent(mContext, aptxalsNotify.class);
		serviceIntent.putExtra("codec", aptxalsNotify.CODEC_TYPE_NONE);
		serviceIntent.putExtra("connected_device_address", mConnectedDeviceAddress);

		if ((mApp.mUI != null) && (mApp.mUI.IsUIAvailable() == true))
		{
			mApp.mUI.NotifyLeAudioCodecConfigured(serviceIntent);
		}
	}

	/**
	 * Needs a current output config and an active device, and records codec type, profile and
	 * address from them. With the UI available, one notification goes out when codec, profile or
	 * address differ from the last sent values, or QSS support is newly found, and the previous
	 * values are then updated. Without the UI, only the QSS support announcement is queued as
	 * background work, once per device.
	 */
	private void ShowNotification()
	{
		if((mLeAudioCurrentOutputCodecConfig == null) || (mActiveDevice == null))
			return;

		mCodecType = mLeAudioCurrentOutputCodecConfig.getCodecType();
		mAudioProfile = getAudioProfile();
		mConnectedDeviceAddress = mActiveDevice.getAddress();

		if (mApp.IsQssEnabled())
		{
			mIsQssSupported = IsQssSupported();
			// A new address re-arms the one-shot QSS announcement.
			if (mConnectedDeviceAddress.equals(mPrevConnectedDeviceAddress) == false)
			{
				mNotifyQssSupport = false;
			}
		}

		Intent serviceIntent = new Intent(mContext, aptxalsNotify.class);
		serviceIntent.putExtra("codec", mCodecType);

		if ((mApp.mUI != null) && (mApp.mUI.IsUIAvailable() == true))
		{
			if ((mCodecType != mPrevCodec) ||
			    (mAudioProfile.equals(mPrevAudioProfile) == false) ||
				(mConnectedDeviceAddress.equals(mPrevConnectedDeviceAddress) == false) ||
				(mIsQssSupported && (mNotifyQssSupport == false)))
			{
				mApp.mUI.AddStreamParams(serviceIntent, mAudioProfile, mConnectedDeviceAddress, mIsQssSupported);
				mApp.mUI.NotifyLeAudioCodecConfigured(serviceIntent);

				if (mApp.IsQssEnabled())
				{
					if (mIsQssSupported && (mNotifyQssSupport == false))
						mNotifyQssSupport = true;
				}

				mPrevCodec = mCodecType;
				mPrevAudioProfile = mAudioProfile;
				mPrevConnectedDeviceAddress = mConnectedDeviceAddress;
			}
		} else {
			if (mApp.IsQssEnabled())
			{
				if (mIsQssSupported && (mNotifyQssSupport == false))
				{
					serviceIntent.setAction("NOTIFY_QSS_SUPPORT");
					aptxalsNotify.enqueueWork(mContext, serviceIntent);
					mNotifyQssSupport = true;

					Log.i(TAG, "ShowNotification: ACTION_NOTIFY_QSS_SUPPORT");
				}

				// The address is recorded even when nothing is queued, so the flag is not reset
				// again for the same device.
				mPrevConnectedDeviceAddress = mConnectedDeviceAddress;
			}
		}
	}

	/**
	 * The gaming bit alone decides; while an LE codec is selected, any other state, including an
	 * empty profile field, reads as HIGH_QUALITY.
	 */
	private String getAudioProfile()
	{
		if(IsLeAudioCodecSelected())
		{
			if ((mOutputCs4 & AUDIO_PROFILE_GAMING_MODE) != 0)
				return "GAMING_MODE";
			else
				return "HIGH_QUALITY";
		}

		return "none";
	}

	/**
	 * Like getCodecType, but takes the type as an argument and keeps the raw number for unknown
	 * codecs, for example "UNKNOWN CODEC(7)".
	 */
	private String getCodecName(int codecType)
	{
		if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_LC3_LE)
			return "LC3";

		if (codecType == aptxalsUIDefs.SOURCE_CODEC_TYPE_APTX_ADAPTIVE_LE)
			return "aptX Adaptive LE";

		if (codecType == CODEC_TYPE_NONE)
			return "not available";

		return "UNKNOWN CODEC(" + codecType + ")";
	}

	/**
	 * Copies the current input and output configs with codec-specific 4 replaced by mInputCs4 and
	 * mOutputCs4 and every other field unchanged, then passes them to
	 * updateLeAudioCodecConfigPreference. Nothing happens without the proxy, without both current
	 * configs, or unless an LE codec is recorded in mCodecType.
	 */
	private void adaptLeAudioCodecConfigPreference()
	{
		if (mLeAudio == null)
		{
			Log.e(TAG, "adaptLeAudioCodecConfigPreference: mLeAudio is null");
			return;
		}

		if((mLeAudioCurrentInputCodecConfig == null) || (mLeAudioCurrentOutputCodecConfig == null))
		{
			Log.e(TAG, "adaptLeAudioCodecConfigPreference: "
						+ " mLeAudioCurrentInputCodecConfig == null || mLeAudioCurrentOutputCodecConfig == null");
			return;
		}

		if (IsLeAudioCodecSelected() == false)
			return;

		BluetoothLeAudioCodecConfig inputCodecConfig = new BluetoothLeAudioCodecConfig
						.Builder()
						.setCodecType(mLeAudioCurrentInputCodecConfig.getCodecType())
						.setCodecPriority(mLeAudioCurrentInputCodecConfig.getCodecPriority())
						.setSampleRate(mLeAudioCurrentInputCodecConfig.getSampleRate())
						.setBitsPerSample(mLeAudioCurrentInputCodecConfig.getBitsPerSample())
						.setChannelCount(mLeAudioCurrentInputCodecConfig.getChannelCount())
						.setFrameDuration(mLeAudioCurrentInputCodecConfig.getFrameDuration())
						.setOctetsPerFrame(mLeAudioCurrentInputCodecConfig.getOctetsPerFrame())
						.setMinOctetsPerFrame(mLeAudioCurrentInputCodecConfig.getMinOctetsPerFrame())
						.setMaxOctetsPerFrame(mLeAudioCurrentInputCodecConfig.getMaxOctetsPerFrame())
						.setCodecSpecific1(mLeAudioCurrentInputCodecConfig.getCodecSpecific1())
						.setCodecSpecific2(mLeAudioCurrentInputCodecConfig.getCodecSpecific2())
						.setCodecSpecific3(mLeAudioCurrentInputCodecConfig.getCodecSpecific3())
						.setCodecSpecific4(mInputCs4)
						.build();

		BluetoothLeAudioCodecConfig outputCodecConfig = new BluetoothLeAudioCodecConfig
						.Builder()
						.setCodecType(mLeAudioCurrentOutputCodecConfig.getCodecType())
						.setCodecPriority(mLeAudioCurrentOutputCodecConfig.getCodecPriority())
						.setSampleRate(mLeAudioCurrentOutputCodecConfig.getSampleRate())
						.setBitsPerSample(mLeAudioCurrentOutputCodecConfig.getBitsPerSample())
						.setChannelCount(mLeAudioCurrentOutputCodecConfig.getChannelCount())
						.setFrameDuration(mLeAudioCurrentOutputCodecConfig.getFrameDuration())
						.setOctetsPerFrame(mLeAudioCurrentOutputCodecConfig.getOctetsPerFrame())
						.setMinOctetsPerFrame(mLeAudioCurrentOutputCodecConfig.getMinOctetsPerFrame())
						.setMaxOctetsPerFrame(mLeAudioCurrentOutputCodecConfig.getMaxOctetsPerFrame())
						.setCodecSpecific1(mLeAudioCurrentOutputCodecConfig.getCodecSpecific1())
						.setCodecSpecific2(mLeAudioCurrentOutputCodecConfig.getCodecSpecific2())
						.setCodecSpecific3(mLeAudioCurrentOutputCodecConfig.getCodecSpecific3())
						.setCodecSpecific4(mOutputCs4)
						.build();

		updateLeAudioCodecConfigPreference(inputCodecConfig, outputCodecConfig);
	}

	/**
	 * The new configs become current and the old ones become previous before any other check, so
	 * local state changes even when the proxy is missing or no device is active and nothing is
	 * sent. Only non-zero fields are logged, and the request goes to the active device's group.
	 */
	private void updateLeAudioCodecConfigPreference(BluetoothLeAudioCodecConfig inputCodecConfig, BluetoothLeAudioCodecConfig outputCodecConfig)
	{
		Log.i(TAG, "updateLeAudioCodecConfigPreference");

		mLeAudioPreviousInputCodecConfig = mLeAudioCurrentInputCodecConfig;
		mLeAudioPreviousOutputCodecConfig = mLeAudioCurrentOutputCodecConfig;
		mLeAudioCurrentInputCodecConfig = inputCodecConfig;
		mLeAudioCurrentOutputCodecConfig = outputCodecConfig;

		if (mLeAudio == null)
		{
			Log.e(TAG, "updateLeAudioCodecConfigPreference: mLeAudio is null");
			return;
		}

		if (mLeAudioCurrentInputCodecConfig.getCodecType() != CODEC_TYPE_NONE)
			Log.i(TAG, "Input codecType: 0x" + Long.toHexString(mLeAudioCurrentInputCodecConfig.getCodecType()) 	);

		if (mLeAudioCurrentInputCodecConfig.getCodecSpecific2() != 0)
			Log.i(TAG, "Input codecSpecific2: 0x" + Long.toHexString(mLeAudioCurrentInputCodecConfig.getCodecSpecific2()) );

		if (mLeAudioCurrentInputCodecConfig.getCodecSpecific3() != 0)
			Log.i(TAG, "Input codecSpecific3: 0x" + Long.toHexString(mLeAudioCurrentInputCodecConfig.getCodecSpecific3()) );

		if (mLeAudioCurrentInputCodecConfig.getCodecSpecific4() != 0)
			Log.i(TAG, "Input codecSpecific4: 0x" + Long.toHexString(mLeAudioCurrentInputCodecConfig.getCodecSpecific4()) );

		if (mLeAudioCurrentOutputCodecConfig.getCodecType() != CODEC_TYPE_NONE)
			Log.i(TAG, "Output codecType: 0x" + Long.toHexString(mLeAudioCurrentOutputCodecConfig.getCodecType())	);

		if (mLeAudioCurrentOutputCodecConfig.getCodecSpecific2() != 0)
			Log.i(TAG, "Output codecSpecific2: 0x" + Long.toHexString(mLeAudioCurrentOutputCodecConfig.getCodecSpecific2()) );

		if (mLeAudioCurrentOutputCodecConfig.getCodecSpecific3() != 0)
			Log.i(TAG, "Output codecSpecific3: 0x" + Long.toHexString(mLeAudioCurrentOutputCodecConfig.getCodecSpecific3()) );

		if (mLeAudioCurrentOutputCodecConfig.getCodecSpecific4() != 0)
			Log.i(TAG, "Output codecSpecific4: 0x" + Long.toHexString(mLeAudioCurrentOutputCodecConfig.getCodecSpecific4()) );

		if (mActiveDevice != null)
		{
			if (IsLeAudioCodecSelected())
				Log.i(TAG, "BT scan control is " + (UsingAudioProfileScanControl() ? "on" : "off"));

			int groupId = mLeAudio.getGroupId(mActiveDevice);
			mLeAudio.setCodecConfigPreference(groupId,
					mLeAudioCurrentInputCodecConfig,
					mLeAudioCurrentOutputCodecConfig);
		}
	}

	/**
	 * Shortens field labels in a config's toString output for dump; for example, mSampleRate
	 * becomes sr and mCodecSpecific1 becomes cs1. replaceAll takes regular expressions, but these
	 * patterns hold no special characters, so they match literally.
	 */
	private String sanitizeCodecConfigString(String sCodecConfigOrg)
	{
		String sCodecConfig = sCodecConfigOrg;

		sCodecConfig = sCodecConfig.replaceAll("codecName:","");
		sCodecConfig = sCodecConfig.replaceAll("mCodecType","ct");
		sCodecConfig = sCodecConfig.replaceAll("mCodecPriority","cp");
		sCodecConfig = sCodecConfig.replaceAll("mSampleRate","sr");
		sCodecConfig = sCodecConfig.replaceAll("mBitsPerSample","bps");
		sCodecConfig = sCodecConfig.replaceAll("mChannelCount","cc");
		sCodecConfig = sCodecConfig.replaceAll("mFrameDuration","fd");
		// This pass leaves mMinOctetsPerFrame alone because n, not m, comes before Octets there,
		// so the min and max passes below still match.
		sCodecConfig = sCodecConfig.replaceAll("mOctetsPerFrame","opf");
		sCodecConfig = sCodecConfig.replaceAll("mMinOctetsPerFrame","minopf");
		sCodecConfig = sCodecConfig.replaceAll("mMaxOctetsPerFrame","maxopf");
		sCodecConfig = sCodecConfig.replaceAll("mCodecSpecific","cs");

		return sCodecConfig;
	}

	/**
	 * Prints the capabilities of every tracked device, then the active device's codec, profile,
	 * format, QSS state, previous and current configs. When an LE codec is selected, it also
	 * decodes the bit fields of the local codec-specific words. It returns early when no
	 * capabilities are tracked or no device is active.
	 */
	public void dump(IndentingPrintWriter ipw) {
		String sCodecConfig;

		ipw.println("");
		ipw.println("aptxalsLeAudioCodecConfig:");
		ipw.increaseIndent();

		ipw.println("LE Audio connected devices:");
		ipw.increaseIndent();
		if(mLeAudioDeviceCaps.size() == 0)
		{
			ipw.println("LE Audio device not connected");
			return;
		}

		for (leAudioDeviceCapability leAudioDeviceCap : mLeAudioDeviceCaps)
		{
			ipw.println("address: " + leAudioDeviceCap.GetAddress());
			ipw.increaseIndent();

			ipw.println("Input capabilities: ");
			ipw.increaseIndent();
			if(leAudioDeviceCap.mInputCodecSelectableCapabilities != null)
			{
				for (BluetoothLeAudioCodecConfig codecConfig : leAudioDeviceCap.mInputCodecSelectableCapabilities)
				{
					if (codecConfig != null)
					{
						sCodecConfig = codecConfig.toString();
						ipw.println("" + sanitizeCodecConfigString(sCodecConfig));
					}
				}
			}
			// Two decreases followed by an increase bring the output section back to the same
			// depth as the input section.
			ipw.decreaseIndent();
			ipw.decreaseIndent();

			ipw.increaseIndent();
			ipw.println("Output capabilities: ");
			ipw.increaseIndent();
			if(leAudioDeviceCap.mOutputCodecSelectableCapabilities != null)
			{
				for (BluetoothLeAudioCodecConfig codecConfig : leAudioDeviceCap.mOutputCodecSelectableCapabilities)
				{
					if (codecConfig != null)
					{
						sCodecConfig = codecConfig.toString();
						ipw.println("" + sanitizeCodecConfigString(sCodecConfig));
					}
				}
			}
			ipw.decreaseIndent();
			ipw.decreaseIndent();
		}
		ipw.println("");
		ipw.decreaseIndent();

		if(IsLeAudioActiveDevice() == false)
		{
			ipw.println("< LE Audio device not active >");
			return;
		}

		ipw.println("LE Audio active device: ");
		ipw.increaseIndent();
		ipw.println("address: " + mActiveDevice);
		ipw.println("Codec: " + getCodecName(mCodecType));
		ipw.println("Audio Profile: " + getAudioProfile());
		ipw.println("Sample rate: " + getSampleRate());
		ipw.println("Channel count: " + getChannelCount());
		ipw.println("BitsPerSample: " + getBitsPerSample());
		ipw.println("");
		// Computes QSS support again here instead of printing the stored mIsQssSupported.
		ipw.println("QSS supported: " + IsQssSupported());
		ipw.println("Notify QSS support: " + mNotifyQssSupport);
		ipw.println("");
		if (mLeAudioPreviousInputCodecConfig != null)
		{
			sCodecConfig = mLeAudioPreviousInputCodecConfig.toString();
			ipw.println("Previous input codec config:");
			ipw.increaseIndent();
			ipw.println("" + sanitizeCodecConfigString(sCodecConfig));
			ipw.decreaseIndent();
		}

		if (mLeAudioCurrentInputCodecConfig != null)
		{
			sCodecConfig = mLeAudioCurrentInputCodecConfig.toString();
			ipw.println("Current input codec config:");
			ipw.increaseIndent();
			ipw.println("" + sanitizeCodecConfigString(sCodecConfig));
			ipw.decreaseIndent();
		}

		if (mLeAudioPreviousOutputCodecConfig != null)
		{
			sCodecConfig = mLeAudioPreviousOutputCodecConfig.toString();
			ipw.println("Previous output codec config:");
			ipw.increaseIndent();
			ipw.println("" + sanitizeCodecConfigString(sCodecConfig));
			ipw.decreaseIndent();
		}

		if (mLeAudioCurrentOutputCodecConfig != null)
		{
			sCodecConfig = mLeAudioCurrentOutputCodecConfig.toString();
			ipw.println("Current output codec config:");
			ipw.increaseIndent();
			ipw.println("" + sanitizeCodecConfigString(sCodecConfig));
			ipw.decreaseIndent();
		}

		ipw.println("");
		if (IsLeAudioCodecSelected())
		{
			ipw.println("Input codec specific settings:");
			ipw.increaseIndent();
			ipw.println("codecSpecific4: 0x" + Long.toHexString(mInputCs4));
			if ((mInputCs4 & GAME_AUDIO_RECORDING_ON) != 0)
				ipw.println("GAME_AUDIO_RECORDING_ON");
			if ((mInputCs4 & GAME_AUDIO_RECORDING_OFF) != 0)
				ipw.println("GAME_AUDIO_RECORDING_OFF");
			if ((mInputCs4 & SYSTEM_AUDIO_RECORDING_ON) != 0)
				ipw.println("SYSTEM_AUDIO_RECORDING_ON");
			if ((mInputCs4 & SYSTEM_AUDIO_RECORDING_OFF) != 0)
				ipw.println("SYSTEM_AUDIO_RECORDING_OFF");

			ipw.println("");
			// The input codec-specific 3 is decoded with the same masks as the output word.
			ipw.println("codecSpecific3: 0x" + Long.toHexString(mInputCs3));

			if ((mInputCs3 & QHS_SUPPORT_MASK) == QHS_SUPPORT_NOT_AVAILABLE)
				ipw.println("QHS_SUPPORT_NOT_AVAILABLE");

			if ((mInputCs3 & QHS_SUPPORT_MASK) == QHS_SUPPORT_AVAILABLE)
				ipw.println("QHS_SUPPORT_AVAILABLE");

			if ((mInputCs3 & LE_AUDIO_MASK) == LE_AUDIO_NOT_AVAILABLE)
				ipw.println("LE_AUDIO_NOT_AVAILABLE");

			if ((mInputCs3 & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_NOT_LICENSED)
				ipw.println("LE_AUDIO_AVAILABLE_NOT_LICENSED");

			if ((mInputCs3 & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_LICENSED)
				ipw.println("LE_AUDIO_AVAILABLE_LICENSED");
			ipw.decreaseIndent();

			ipw.println("");
			ipw.println("Output codec specific settings:");
			ipw.increaseIndent();
			ipw.println("codecSpecific4: 0x" + Long.toHexString(mOutputCs4));

			if ((mOutputCs4 & AUDIO_PROFILE_SPATIAL_AUDIO) != 0)
				ipw.println("AUDIO_PROFILE_SPATIAL_AUDIO");

			if ((mOutputCs4 & AUDIO_PROFILE_HIGH_QUALITY) != 0)
				ipw.println("AUDIO_PROFILE_HIGH_QUALITY");

			if ((mOutputCs4 & AUDIO_PROFILE_GAMING_MODE) != 0)
				ipw.println("AUDIO_PROFILE_GAMING_MODE");

			if ((mOutputCs4 & AUDIO_PROFILE_SCAN_CONTROL) != 0)
				ipw.println("AUDIO_PROFILE_SCAN_CONTROL");

			// An empty profile field is also printed as high quality, matching getAudioProfile.
			if ((mOutputCs4 & AUDIO_PROFILE_QUALITY_MASK) == 0)
				ipw.println("AUDIO_PROFILE_HIGH_QUALITY");

			if ((mOutputCs4 & GAME_AUDIO_RECORDING_ON) != 0)
				ipw.println("GAME_AUDIO_RECORDING_ON");

			if ((mOutputCs4 & GAME_AUDIO_RECORDING_OFF) != 0)
				ipw.println("GAME_AUDIO_RECORDING_OFF");

			if ((mOutputCs4 & SYSTEM_AUDIO_RECORDING_ON) != 0)
				ipw.println("SYSTEM_AUDIO_RECORDING_ON");

			if ((mOutputCs4 & SYSTEM_AUDIO_RECORDING_OFF) != 0)
				ipw.println("SYSTEM_AUDIO_RECORDING_OFF");

			if ((mOutputCs4 & HEAD_TRACKER_AVAILABLE_ON) != 0)
				ipw.println("HEAD_TRACKER_AVAILABLE_ON");

			if ((mOutputCs4 & HEAD_TRACKER_AVAILABLE_OFF) != 0)
				ipw.println("HEAD_TRACKER_AVAILABLE_OFF");

			ipw.println("");
			ipw.println("codecSpecific3: 0x" + Long.toHexString(mOutputCs3));

			if ((mOutputCs3 & QHS_SUPPORT_MASK) == QHS_SUPPORT_NOT_AVAILABLE)
				ipw.println("QHS_SUPPORT_NOT_AVAILABLE");

			if ((mOutputCs3 & QHS_SUPPORT_MASK) == QHS_SUPPORT_AVAILABLE)
				ipw.println("QHS_SUPPORT_AVAILABLE");

			if ((mOutputCs3 & LE_AUDIO_MASK) == LE_AUDIO_NOT_AVAILABLE)
				ipw.println("LE_AUDIO_NOT_AVAILABLE");

			if ((mOutputCs3 & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_NOT_LICENSED)
				ipw.println("LE_AUDIO_AVAILABLE_NOT_LICENSED");

			if ((mOutputCs3 & LE_AUDIO_MASK) == LE_AUDIO_AVAILABLE_LICENSED)
				ipw.println("LE_AUDIO_AVAILABLE_LICENSED");
			ipw.decreaseIndent();
			ipw.println("");
		}

		ipw.decreaseIndent();
		ipw.decreaseIndent();
	}
}
