/*
 * Turns Bluetooth broadcasts and requests from the app into messages, handles them one at a time
 * on this Handler's looper, and passes most of them on to the shared aptxalsBTControl callbacks.
 * The inner receiver, registered in the constructor, copies the state extra into arg1 and, for
 * per-device actions, the intent into obj. The public methods pack their arguments the same way
 * and box a third flag into obj. handleMessage decodes each message and records some events in
 * aptxalsStats. For audio-profile changes it schedules chains of delayed refreshes that count down
 * in arg1, and it retries binding a profile proxy every 500 ms. Disconnects, adapter shutdown and
 * a new profile request cancel any pending refreshes.
 */
package com.qualcomm.qtil.aptxals;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothLeAudioCodecStatus;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

/**
 * Built through the implicit no-argument Handler constructor, so messages run on the looper of the
 * thread that creates this object. Events are therefore handled one after another, and a delayed
 * message never runs while another handleMessage call is in progress.
 */
public class aptxalsBTEventHandler extends Handler {

  private static final String TAG = "aptxalsBTEventHandler";
  private static final boolean DBG = false;
  /**
   * Static, so all instances share one controller and each new construction replaces it for all of
   * them. The scan-mode and ACL cases are the only places that test it for null.
   */
  private static aptxalsBTControl mController;

  /**
   * Values of msg.what run from 1 to 29, and 15 is not used. Only
   * EVENT_LE_AUDIO_CODEC_CONFIG_CHANGED is public, so outside code may post it directly with a
   * group id in arg1 and a codec status in obj.
   */
  private static final int EVENT_BT_ADAPTER_STATE_CHANGED = 1;
  private static final int EVENT_A2DP_CONNECTION_STATE_CHANGED = 2;
  private static final int EVENT_SWITCH_CODEC = 3;
  private static final int EVENT_UPDATE_WIFI_ENABLE = 4;
  private static final int EVENT_A2DP_PLAYING_STATE_CHANGED = 5;
  private static final int EVENT_A2DP_CODEC_CONFIG_CHANGED = 6;
  private static final int EVENT_SET_AUDIO_PROFILE_GAMING_MODE = 7;
  private static final int EVENT_SET_AUDIO_PROFILE_HIGH_QUALITY = 8;
  private static final int EVENT_REFRESH_AUDIO_PROFILE = 9;
  /**
   * Gap between the steps of a refresh chain, so a chain of n steps fires at 100, 200 ... n*100 ms
   * after it starts.
   */
  private static final int REFRESH_AUDIO_PROFILE_DELAY_MS = 100;
  /**
   * Despite their constant-style names, these three counts are mutable per-instance fields. Each
   * is overwritten from the application settings when IsRefreshAudioProfileCountEnabled is true,
   * and the new value stays for later events. A count of n schedules n refreshes, and zero or less
   * schedules none.
   */
  private int REFRESH_AUDIO_PROFILE_COUNT = 1;
  private int REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT = 0;
  /**
   * The default of 3 gives refreshes with arg1 2, 1 and 0, at 100, 200 and 300 ms after gaming
   * mode is requested. The high-quality default of 0 gives none.
   */
  private int REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT = 3;
  private static final int EVENT_SYSTEM_AUDIO_RECORDING = 10;
  private static final int EVENT_GAME_AUDIO_RECORDING = 11;
  private static final int EVENT_REFRESH_NOTIFICATION = 12;
  private static final int EVENT_CONNECT_TO_A2DP_PROFILE = 13;
  private static final int EVENT_REFRESH_EXISTING_A2DP_CONNECTION = 14;
  /**
   * Retry budget for binding a profile proxy. The first retry carries arg1 10, and each failed
   * check reposts with one less. That gives up to 11 checks, 500 ms apart, over about 5.5 s,
   * before the handler gives up at arg1 0.
   */
  private static final int REFRESH_EXISTING_CONNECTION_ATTEMPTS = 10;
  private static final int REFRESH_EXISTING_CONNECTION_DELAY_MS = 500;
  private static final int EVENT_A2DP_ACTIVE_DEVICE_CHANGED = 16;
  private static final int EVENT_BT_ADAPTER_SCAN_MODE_CHANGED = 17;
  private static final int EVENT_BT_DEVICE_ACL_DISCONNECT = 18;
  private static final int EVENT_SET_SAMPLERATE = 19;
  private static final int EVENT_SETTING_PREFERENCE_USE_96KHZ_CHANGED = 20;
  private static final int EVENT_SET_TEST_LE_AUDIO_CONFIG = 21;
  private static final int EVENT_SET_TEST_QHS_SUPPORT_CONFIG = 22;
  private static final int EVENT_SET_TEST_APTX_ADAPTIVE_R2_2_SUPPORT_CONFIG = 23;
  private static final int EVENT_LE_AUDIO_ACTIVE_DEVICE_CHANGED = 24;
  private static final int EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED = 25;
  public static final int EVENT_LE_AUDIO_CODEC_CONFIG_CHANGED = 26;
  private static final int EVENT_CONNECT_TO_LE_AUDIO_PROFILE = 27;
  private static final int EVENT_REFRESH_EXISTING_LE_AUDIO_CONNECTION = 28;
  private static final int EVENT_HEAD_TRACKER_AVAILABLE_CHANGED = 29;

  private Context mContext = null;
  /**
   * The constructor casts the context, so it must be the aptxalsApplication itself. Its settings
   * decide whether offload refreshes run and how many.
   */
  private aptxalsApplication mApp = null;

  private aptxalsBTReceiver mReceiver = null;
  private aptxalsStats mStats = null;

  /**
   * Does nothing beyond logging and repackaging each intent into a message, so all Bluetooth work
   * happens in handleMessage. An action that no case matches leaves the switch without posting
   * anything.
   */
  class aptxalsBTReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      BluetoothDevice device;
      Message msg;
      int state;
      Log.i(TAG, "action: " + action);
      switch(action) {
        case BluetoothAdapter.ACTION_STATE_CHANGED:
          // A missing extra gives BluetoothAdapter.ERROR, which matches neither of the two states
          // handleMessage tests, so the broadcast is ignored.
          state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                     BluetoothAdapter.ERROR);
          msg = obtainMessage(EVENT_BT_ADAPTER_STATE_CHANGED);
          msg.arg1 = state;
          sendMessage(msg);
        break;

        case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
          state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                     BluetoothAdapter.ERROR);
          // handleMessage does not read arg1 for this event; only whether the A2DP proxy is
          // available decides the callback.
          msg = obtainMessage(EVENT_BT_ADAPTER_SCAN_MODE_CHANGED);
          msg.arg1 = state;
          sendMessage(msg);
        break;

        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
          // The device extra is not forwarded, so an ACL disconnect from any remote device is
          // handled the same way.
          msg = obtainMessage(EVENT_BT_DEVICE_ACL_DISCONNECT);
            sendMessage(msg);
        break;

        case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
          // A missing state defaults to -1, which none of the three branches in handleMessage
          // accept, so the message then only gets logged. The intent goes into obj because the
          // CONNECTED branch needs the device from it.
          state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
          msg = obtainMessage(EVENT_A2DP_CONNECTION_STATE_CHANGED);
          msg.arg1 = state;
          msg.obj = intent;
          // Read here only for logging; handleMessage reads the device again from the intent in
          // obj.
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device != null) {
            Log.i(TAG, "received action: " + action + " for device: " +
                    device.getAddress() +
                    " state: " + BluetoothA2dp.stateToString(state));
          }
          sendMessage(msg);
        break;

        case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
          state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                                     BluetoothAdapter.ERROR);
          // Only arg1 is sent and the device is not, so playback starting on any A2DP device
          // starts the same refresh chain.
          msg = obtainMessage(EVENT_A2DP_PLAYING_STATE_CHANGED);
          msg.arg1 = state;
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device != null) {
            Log.i(TAG, "received action: " + action + " for device: " +
                device.getAddress() + " state: " + playStateToString(state));
          }
          sendMessage(msg);
        break;

        case BluetoothA2dp.ACTION_CODEC_CONFIG_CHANGED:
          state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothAdapter.ERROR);
          msg = obtainMessage(EVENT_A2DP_CODEC_CONFIG_CHANGED);
          msg.arg1 = state;
          msg.obj = intent;
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device != null) {
            Log.i(TAG, "received action: " + action + " for device: " + device.getAddress());
          }
          sendMessage(msg);
        break;

        case BluetoothA2dp.ACTION_ACTIVE_DEVICE_CHANGED:
          state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothAdapter.ERROR);
          msg = obtainMessage(EVENT_A2DP_ACTIVE_DEVICE_CHANGED);
          msg.arg1 = state;
          msg.obj = intent;
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device != null) {
            Log.i(TAG, "received action: " + action + " for device: " + device.getAddress());
          }
          sendMessage(msg);
        break;

        case BluetoothLeAudio.ACTION_LE_AUDIO_ACTIVE_DEVICE_CHANGED:
          state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothAdapter.ERROR);
          msg = obtainMessage(EVENT_LE_AUDIO_ACTIVE_DEVICE_CHANGED);
          msg.arg1 = state;
          msg.obj = intent;
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device != null) {
            Log.i(TAG, "received action: " + action + " for device: " + device.getAddress());
          }
          sendMessage(msg);
        break;

        case BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED:
          // Packed the same way as the A2DP connection case; stateToString is used only for the
          // log line.
          state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
          msg = obtainMessage(EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED);
          msg.arg1 = state;
          msg.obj = intent;
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device != null) {
            Log.i(TAG, "received action: " + action + " for device: " + device.getAddress() +
                         " state: " + BluetoothLeAudio.stateToString(state));
          }
          sendMessage(msg);
        break;
      }
    }
  };

  aptxalsBTEventHandler(Context context, aptxalsBTControl controller) {
    mContext = context;
    mApp = (aptxalsApplication)context;
    mController = controller;
    // The stats object is created before the receiver is registered, so handleMessage can already
    // count the first broadcast that arrives.
    mStats = new aptxalsStats(mContext);

    // The filter covers nine actions, and each has its own case in the receiver's switch.
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothA2dp.ACTION_ACTIVE_DEVICE_CHANGED);
    filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    filter.addAction(BluetoothA2dp.ACTION_CODEC_CONFIG_CHANGED);
    filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
    filter.addAction(BluetoothLeAudio.ACTION_LE_AUDIO_ACTIVE_DEVICE_CHANGED);
    filter.addAction(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED);
    mReceiver = new aptxalsBTReceiver();
    mContext.registerReceiver(mReceiver, filter);
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case EVENT_BT_ADAPTER_STATE_CHANGED: {
        int state = msg.arg1;
        // Only TURNING_OFF and ON are acted on, and TURNING_ON and OFF are ignored. Acting on
        // TURNING_OFF lets the controller respond while the adapter is still going down, and
        // dropping the pending chain stops refreshes from running afterwards.
        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
          mController.AdapterOffCb();
          cancelOutstandingAudioProfileRefreshes(); //refresh triggered by STATE_PLAYING
        } else if (state == BluetoothAdapter.STATE_ON) {
          mStats.BTAdapterOnEvent();
        }
      } break;

      case EVENT_A2DP_CONNECTION_STATE_CHANGED: {
        int state = msg.arg1;
        BluetoothDevice device;
        Log.i(TAG, "EVENT_A2DP_CONNECTION_STATE_CHANGED: state: " + state);
        // CONNECTING binds the A2DP proxy early if it is not available yet, and CONNECTED checks
        // again before giving the device to the controller. The connection is counted in stats
        // before the intent and device checks, so a connection without a device extra is still
        // counted.
        if (state == BluetoothA2dp.STATE_CONNECTING) {
          if (!mController.IsA2dpProfileAvailable()) {
            Log.i(TAG, "EVENT_A2DP_CONNECTION_STATE_CHANGED: calling InitA2dpProfileCb");
            mController.InitA2dpProfileCb();
          }
        } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
          // Cancelling comes first, so no queued refresh reaches the controller after
          // DisconnectCb.
          cancelOutstandingAudioProfileRefreshes(); //refresh triggered by STATE_PLAYING
          mController.DisconnectCb();
        } else if (state == BluetoothA2dp.STATE_CONNECTED) {
          mStats.A2DPConnectionEvent();
          Intent intent = (Intent)msg.obj;
          if (intent == null)
            break;
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device == null) {
            Log.e(TAG, "EVENT_A2DP_CONNECTION_STATE_CHANGED: but no device");
            break;
          }
          if (!mController.IsA2dpProfileAvailable()) {
            Log.i(TAG, "EVENT_A2DP_CONNECTION_STATE_CHANGED: calling InitA2dpProfileCb");
            mController.InitA2dpProfileCb();
          }
          Log.i(TAG, "EVENT_A2DP_CONNECTION_STATE_CHANGED: calling A2dpConnectionStateChangeCb");
          mController.A2dpConnectionStateChangeCb(device);
        }
      } break;

      case EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED: {
        int state = msg.arg1;
        BluetoothDevice device;
        Log.i(TAG, "EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED:  state: " + BluetoothLeAudio.stateToString(state));
        // Follows the A2DP case for LE Audio, but records no stats and compares against the
        // generic BluetoothProfile states.
        if (state == BluetoothProfile.STATE_CONNECTING) {
          if (!mController.IsLeAudioProfileAvailable()) {
            Log.i(TAG, "EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED: call InitLeAudioProfileCb");
            mController.InitLeAudioProfileCb();
          }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
          cancelOutstandingAudioProfileRefreshes(); //refresh triggered by STATE_PLAYING
          mController.DisconnectCb();
        } else if (state == BluetoothProfile.STATE_CONNECTED) {
          Intent intent = (Intent)msg.obj;
          if (intent == null)
            break;
          device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device == null) {
            Log.e(TAG, "EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED: no device");
            break;
          }
          if (!mController.IsLeAudioProfileAvailable()) {
            Log.i(TAG, "EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED: call InitLeAudioProfileCb");
            mController.InitLeAudioProfileCb();
          }
          Log.i(TAG, "EVENT_LE_AUDIO_CONNECTION_STATE_CHANGED: call LeAudioConnectionStateChangeCb");
          mController.LeAudioConnectionStateChangeCb(device);
        }
      } break;

      case EVENT_A2DP_ACTIVE_DEVICE_CHANGED: {
        BluetoothDevice device;
        Intent intent = (Intent)msg.obj;
        // The receiver always sets obj to the intent for this event. If the broadcast has no
        // device extra, getParcelableExtra returns null and that null goes to the controller.
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i(TAG, "EVENT_A2DP_ACTIVE_DEVICE_CHANGED: device: " + device);
        mController.A2dpActiveDeviceChangedCb(device);
      }
      break;

      case EVENT_LE_AUDIO_ACTIVE_DEVICE_CHANGED: {
        BluetoothDevice device;
        Intent intent = (Intent)msg.obj;
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i(TAG, "EVENT_LE_AUDIO_ACTIVE_DEVICE_CHANGED: device: " + device);
        mController.LeAudioActiveDeviceChangedCb(device);
      }
      break;

      case EVENT_LE_AUDIO_CODEC_CONFIG_CHANGED: {
        // Unlike the broadcast events, arg1 holds a group id rather than a state. obj must be a
        // non-null BluetoothLeAudioCodecStatus, because it is dereferenced for logging before the
        // controller call.
        int groupId = msg.arg1;
        BluetoothLeAudioCodecStatus status = (BluetoothLeAudioCodecStatus) msg.obj;
        Log.i(TAG, "EVENT_LE_AUDIO_CODEC_CONFIG_CHANGED: group added " + groupId);
        Log.i(TAG, "EVENT_LE_AUDIO_CODEC_CONFIG_CHANGED: status.getInputCodecConfig(): " +
                         status.getInputCodecConfig());
        Log.i(TAG, "EVENT_LE_AUDIO_CODEC_CONFIG_CHANGED: status.getOutputCodecConfig(): " +
                         status.getOutputCodecConfig());
        mController.LeAudioCodecConfigChangedCb(groupId, status);
        break;
      }

      case EVENT_BT_ADAPTER_SCAN_MODE_CHANGED:
        // Scan-mode changes are acted on only while the A2DP proxy is bound; before that they are
        // dropped, not deferred.
        if (mController != null && mController.IsA2dpProfileAvailable())
          mController.ScanModeUpdatedCb();
      break;

      case EVENT_BT_DEVICE_ACL_DISCONNECT:
        // Any ACL disconnect counts as a profile disconnect while the A2DP proxy is bound. Unlike
        // the profile DISCONNECTED cases, pending refreshes are not cancelled here.
        if (mController != null && mController.IsA2dpProfileAvailable())
          mController.DisconnectCb();
      break;

      case EVENT_SWITCH_CODEC: {
        int codecId = msg.arg1;
        mController.SwitchCodecCb(codecId);
      } break;

      case EVENT_SET_SAMPLERATE: {
        int sampleRate = msg.arg1;
        mController.SetSampleRateCb(sampleRate);
      } break;

      case EVENT_UPDATE_WIFI_ENABLE: {
        // arg1 and arg2 carry the first two flags, and the third travels in obj as a boxed Integer
        // that the int cast unboxes. Posting this code with a null or non-Integer obj would throw
        // here.
        boolean enable = (msg.arg1 == 1);
        boolean is_2G = (msg.arg2 == 1);
        boolean is_wifi5Gh = ((int)msg.obj == 1);
        mController.SetWifiModeCb(enable, is_2G, is_wifi5Gh);
      } break;

      case EVENT_A2DP_PLAYING_STATE_CHANGED:
        // Only the change to playing starts a chain, and stopping does not cancel a chain already
        // queued. With the defaults, a count of 1 calls refreshAudioProfile(0), which gives one
        // RefreshAudioProfileCb(0) 100 ms later. Nothing is removed first, so two chains can
        // interleave.
        if (msg.arg1 == BluetoothA2dp.STATE_PLAYING) {
          if (mApp.IsOffloadEnabled() && mController.IsA2dpProfileAvailable()) {
            if (mApp.IsRefreshAudioProfileCountEnabled()) {
              REFRESH_AUDIO_PROFILE_COUNT = mApp.GetRefreshProfileCount();
            }
            if (REFRESH_AUDIO_PROFILE_COUNT > 0)
              refreshAudioProfile(REFRESH_AUDIO_PROFILE_COUNT - 1);
          }
        }
      break;

      case EVENT_A2DP_CODEC_CONFIG_CHANGED:
      {
        BluetoothDevice device;
        Intent intent = (Intent)msg.obj;
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i(TAG, "EVENT_A2DP_CODEC_CONFIG_CHANGED: device: " + device);
        mController.A2dpCodecConfigChangedCb(device);
      }
      break;

      case EVENT_SET_AUDIO_PROFILE_GAMING_MODE:
      {
        boolean scanControl = (msg.arg1 == 1);
        boolean usedGameAudioRecording = (msg.arg2 == 1);
        boolean spatialAudioTrack = ((int)msg.obj == 1);
        mStats.SetAudioProfileGamingMode();
        // Cancelling before scheduling makes the new chain replace any earlier one. The refreshes
        // are only queued here, so the controller call below runs first in this same message and
        // the first refresh follows 100 ms later. Unlike the playing case, A2DP availability is
        // not checked.
        cancelOutstandingAudioProfileRefreshes();
        if (mApp.IsOffloadEnabled()) {
          if (mApp.IsRefreshAudioProfileCountEnabled()) {
            REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT = mApp.GetRefreshAudioProfileGamingModeCount();
          }
          if (REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT > 0)
            refreshAudioProfile(REFRESH_AUDIO_PROFILE_GAMING_MODE_COUNT - 1);
        }
        mController.SetAudioProfileGamingModeCb(scanControl, usedGameAudioRecording, spatialAudioTrack);
      }
      break;

      case EVENT_SET_AUDIO_PROFILE_HIGH_QUALITY:
      {
        boolean scanControl = (msg.arg1 == 1);
        boolean audioFormat16bit = (msg.arg2 == 1);
        boolean spatialAudioTrack = ((int)msg.obj == 1);
        mStats.SetAudioProfileHighQuality();
        // Steps run in the same order as for gaming mode, but the default count is 0. Unless the
        // application overrides it, any running chain is cancelled and none replaces it.
        cancelOutstandingAudioProfileRefreshes();
        if (mApp.IsOffloadEnabled()) {
          if (mApp.IsRefreshAudioProfileCountEnabled()) {
            REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT = mApp.GetRefreshAudioProfileHighQualityCount();
          }
          if (REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT > 0)
            refreshAudioProfile(REFRESH_AUDIO_PROFILE_HIGH_QUALITY_COUNT - 1);
        }
        mController.SetAudioProfileHighQualityCb(scanControl, audioFormat16bit, spatialAudioTrack);
      }
      break;

      case EVENT_REFRESH_AUDIO_PROFILE:
        // Each step reports its remaining count to the controller and then reposts with one less,
        // so the chain ends after the call with arg1 0. Cancelling only has to remove the next
        // queued step, because each step schedules the one after it.
        mController.RefreshAudioProfileCb(msg.arg1);
        if (msg.arg1 > 0)
          refreshAudioProfile(msg.arg1 - 1);
        break;

      case EVENT_SYSTEM_AUDIO_RECORDING:
      {
        boolean active = (msg.arg1 == 1);
        mController.SetSystemAudioRecordingCb(active);
      }
      break;

      case EVENT_GAME_AUDIO_RECORDING:
      {
        int val = msg.arg1;
        mController.SetGameAudioRecordingCb(val);
      }
      break;

      case EVENT_REFRESH_NOTIFICATION:
        mController.RefreshNotificationCb();
      break;

      case EVENT_CONNECT_TO_A2DP_PROFILE: {
        Log.i(TAG, "EVENT_CONNECT_TO_A2DP_PROFILE");
        // Binds the proxy and starts the retry chain only when A2DP is not available yet. If it
        // already is, this message does nothing: it neither reconnects existing devices nor
        // reaches the LE Audio step.
        if (!mController.IsA2dpProfileAvailable()) {
          Log.e(TAG, "IsA2dpProfileAvailable is false");
          mController.InitA2dpProfileCb();
          Message refresh_msg = obtainMessage(EVENT_REFRESH_EXISTING_A2DP_CONNECTION);
          refresh_msg.arg1 = REFRESH_EXISTING_CONNECTION_ATTEMPTS;
          sendMessageDelayed(refresh_msg, REFRESH_EXISTING_CONNECTION_DELAY_MS);
        }
      } break;

      case EVENT_REFRESH_EXISTING_A2DP_CONNECTION: {
        int attempts;
        Log.i(TAG, "EVENT_REFRESH_EXISTING_A2DP_CONNECTION");
        // Each retry ends in one of three ways: success reconnects existing devices, arg1 0 gives
        // up, and anything else reposts with arg1 minus one. For example, arg1 10 fails, reposts 9
        // and logs attempt 1; arg1 1 fails, reposts 0 and logs attempt 10.
        if (mController.IsA2dpProfileAvailable()) {
          mController.ConnectToExistingA2dpDevicesCb();
        } else if (msg.arg1 == 0) {
          Log.e(TAG, "unable to connect to A2DP profile after " +
                REFRESH_EXISTING_CONNECTION_ATTEMPTS +
                " atempts. aptxals will not be able to detect use of a2dp");
          break;
        } else {
          attempts = msg.arg1;
          Message refresh_msg = obtainMessage(EVENT_REFRESH_EXISTING_A2DP_CONNECTION);
          refresh_msg.arg1 = attempts - 1;
          Log.e(TAG, "Attempt " + (REFRESH_EXISTING_CONNECTION_ATTEMPTS - refresh_msg.arg1) +
                           " to connect to A2DP profile");
          sendMessageDelayed(refresh_msg, REFRESH_EXISTING_CONNECTION_DELAY_MS);
          break;
        }
      }
      // once A2DP is connected, fall through to connect the LE Audio profile as well

      case EVENT_CONNECT_TO_LE_AUDIO_PROFILE: {
        Log.i(TAG, "EVENT_CONNECT_TO_LE_AUDIO_PROFILE");
        // Reached both from ConnectToLeAudioProfile and from a successful A2DP retry. It starts
        // its own retry chain with a fresh budget of ten.
        if (!mController.IsLeAudioProfileAvailable()) {
          Log.e(TAG, "IsLeAudioProfileAvailable is false");
          mController.InitLeAudioProfileCb();
          Message refresh_msg = obtainMessage(EVENT_REFRESH_EXISTING_LE_AUDIO_CONNECTION);
          refresh_msg.arg1 = REFRESH_EXISTING_CONNECTION_ATTEMPTS;
          sendMessageDelayed(refresh_msg, REFRESH_EXISTING_CONNECTION_DELAY_MS);
        }
      } break;

      case EVENT_REFRESH_EXISTING_LE_AUDIO_CONNECTION: {
        int attempts;
        Log.i(TAG, "EVENT_REFRESH_EXISTING_LE_AUDIO_CONNECTION");
        // Counts down like the A2DP retry, but a success does not fall through any further, and
        // the arg1 0 branch also ends at the common break.
        if (mController.IsLeAudioProfileAvailable()) {
          mController.ConnectToExistingLeAudioDevicesCb();
        } else if (msg.arg1 == 0) {
          Log.e(TAG, "unable to connect to LE Audio profile after " +
                REFRESH_EXISTING_CONNECTION_ATTEMPTS +
                " atempts. aptxals will not be able to detect use of LE Audio");
        } else {
          attempts = msg.arg1;
          Message refresh_msg = obtainMessage(EVENT_REFRESH_EXISTING_LE_AUDIO_CONNECTION);
          refresh_msg.arg1 = attempts - 1;
          Log.e(TAG, "Attempt " + (REFRESH_EXISTING_CONNECTION_ATTEMPTS - refresh_msg.arg1) +
                           " to connect to LE Audio profile");
          sendMessageDelayed(refresh_msg, REFRESH_EXISTING_CONNECTION_DELAY_MS);
        }
      } break;

      case EVENT_SETTING_PREFERENCE_USE_96KHZ_CHANGED:
      {
        boolean enable = (msg.arg1 == 1);
        mController.SetAptxAdaptive96KHzSampleRateCb(enable);
      }
      break;

      case EVENT_SET_TEST_LE_AUDIO_CONFIG:
      {
        int val = msg.arg1;
        mController.SendTestLeAudioConfigCb(val);
      } break;

      case EVENT_SET_TEST_QHS_SUPPORT_CONFIG:
      {
        int val = msg.arg1;
        mController.SendTestQhsSupportConfigCb(val);
      } break;

      case EVENT_SET_TEST_APTX_ADAPTIVE_R2_2_SUPPORT_CONFIG:
      {
        int val = msg.arg1;
        mController.SendTestAptxAdaptiveR2x2SupportConfigCb(val);
      } break;

      case EVENT_HEAD_TRACKER_AVAILABLE_CHANGED:
      {
        boolean headTrackingAvailable = (msg.arg1 == 1);
        // ScanModeUpdatedCb runs right after the flag is set. Unlike the scan-mode event, neither
        // a null controller nor profile availability is checked here.
        mController.SetHeadTrackerAvailableCb(headTrackingAvailable);
        mController.ScanModeUpdatedCb();
      } break;
    }
  }

  /**
   * Each public method only packs its arguments into a message and returns, so the work happens
   * later on the handler's thread, in the order messages were posted. Booleans become 1 or 0, and
   * a third flag is boxed into obj because Message has only two int arguments.
   */
  public void SetAudioProfileHighQuality(boolean scanControl, boolean audioFormat16bit,
                                         boolean spatialAudioTrack) {
    Message msg = this.obtainMessage(EVENT_SET_AUDIO_PROFILE_HIGH_QUALITY);
    msg.arg1 = (scanControl) ? 1 : 0;
    msg.arg2 = (audioFormat16bit) ? 1 : 0;
    msg.obj = (spatialAudioTrack) ? 1 : 0;
    this.sendMessage(msg);
  }

  public void SetAudioProfileGamingMode(boolean scanControl, boolean usedGameAudioRecording,
                                        boolean spatialAudioTrack) {
    Message msg = this.obtainMessage(EVENT_SET_AUDIO_PROFILE_GAMING_MODE);
    msg.arg1 = (scanControl) ? 1 : 0;
    msg.arg2 = (usedGameAudioRecording) ? 1 : 0;
    msg.obj = (spatialAudioTrack) ? 1 : 0;
    this.sendMessage(msg);
  }

  /**
   * codecId and sampleRate pass through unchanged in arg1, with no range check here.
   */
  public void SwitchCodec(int codecId) {
    Message msg = this.obtainMessage(EVENT_SWITCH_CODEC);
    msg.arg1 = codecId;
    this.sendMessage(msg);
  }

  public void SetSampleRate(int sampleRate) {
    Message msg = this.obtainMessage(EVENT_SET_SAMPLERATE);
    msg.arg1 = sampleRate;
    this.sendMessage(msg);
  }

  public void RefreshNotification() {
    Message msg = this.obtainMessage(EVENT_REFRESH_NOTIFICATION);
    this.sendMessage(msg);
  }

  public void UpdateWifiEnabled(boolean enable, boolean is_2G, boolean is_wifi5Gh) {
    Message msg = this.obtainMessage(EVENT_UPDATE_WIFI_ENABLE);
    msg.arg1 = (enable) ? 1 : 0;
    msg.arg2 = (is_2G) ? 1 : 0;
    msg.obj = (is_wifi5Gh) ? 1 : 0;
    this.sendMessage(msg);
  }

  /**
   * Posts at once; if the A2DP proxy is already bound, handleMessage does nothing with it.
   */
  public void ConnectToA2dpProfile() {
    Message msg = this.obtainMessage(EVENT_CONNECT_TO_A2DP_PROFILE);
    this.sendMessage(msg);
  }

  public void ConnectToLeAudioProfile() {
    Message msg = this.obtainMessage(EVENT_CONNECT_TO_LE_AUDIO_PROFILE);
    this.sendMessage(msg);
  }

  public void SetAptxAdaptive96KHzSampleRate(boolean enabled) {
    Message msg = this.obtainMessage(EVENT_SETTING_PREFERENCE_USE_96KHZ_CHANGED);
    msg.arg1 = (enabled) ? 1 : 0;
    this.sendMessage(msg);
  }

  public void SetSystemAudioRecording(boolean enabled) {
    Message msg = this.obtainMessage(EVENT_SYSTEM_AUDIO_RECORDING);
    msg.arg1 = (enabled) ? 1 : 0;
    this.sendMessage(msg);
  }

  /**
   * val passes through as a plain int, whereas SetSystemAudioRecording reduces its flag to 1 or 0.
   */
  public void SetGameAudioRecording(int val) {
    Message msg = this.obtainMessage(EVENT_GAME_AUDIO_RECORDING);
    msg.arg1 = val;
    this.sendMessage(msg);
  }

  public void SetHeadTrackerAvailable(boolean headTrackingAvailable) {
    Message msg = this.obtainMessage(EVENT_HEAD_TRACKER_AVAILABLE_CHANGED);
    msg.arg1 = (headTrackingAvailable) ? 1 : 0;
    this.sendMessage(msg);
  }

  /**
   * Each of the three test setters passes its int value in arg1, unchanged, to the matching
   * controller callback.
   */
  public void SendTestAptxAdaptiveR2x2SupportConfig(int val) {
    Message msg = this.obtainMessage(EVENT_SET_TEST_APTX_ADAPTIVE_R2_2_SUPPORT_CONFIG);
    msg.arg1 = val;
    this.sendMessage(msg);
  }

  public void SendTestQhsSupportConfig(int val) {
    Message msg = this.obtainMessage(EVENT_SET_TEST_QHS_SUPPORT_CONFIG);
    msg.arg1 = val;
    this.sendMessage(msg);
  }

  public void SendTestLeAudioConfig(int val) {
    Message msg = this.obtainMessage(EVENT_SET_TEST_LE_AUDIO_CONFIG);
    msg.arg1 = val;
    this.sendMessage(msg);
  }

  /**
   * Prints a header and then the stats one level deeper, restoring the indent so later dump output
   * is not shifted.
   */
  public void dump(IndentingPrintWriter ipw) {
    ipw.println("");
    ipw.println("aptxalsBTEventHandler:");
    ipw.increaseIndent();
    mStats.dump(ipw);
    ipw.decreaseIndent();
  }

  /**
   * Used only to label the playing-state log line. Any value other than the two A2DP playing
   * states, including the ERROR default, prints as invalid state.
   */
  private String playStateToString(int state) {
    switch (state) {
      case BluetoothA2dp.STATE_PLAYING:
        return "STATE_PLAYING";
      case BluetoothA2dp.STATE_NOT_PLAYING:
        return "STATE_NOT_PLAYING";
      default:
        return "invalid state";
    }
  }

  /**
   * count is the number of steps after the first, so refreshAudioProfile(k) gives k+1 controller
   * calls with arg1 k, k-1 ... 0, spaced 100 ms apart.
   */
  private void refreshAudioProfile(int count) {
    Message msg = this.obtainMessage(EVENT_REFRESH_AUDIO_PROFILE);
    msg.arg1 = count;
    this.sendMessageDelayed(msg, REFRESH_AUDIO_PROFILE_DELAY_MS);
  }

  /**
   * Removes every queued refresh step, whichever event started it. Callers run inside
   * handleMessage on this thread, so no step can be running when this is called.
   */
  private void cancelOutstandingAudioProfileRefreshes() {
    removeMessages(EVENT_REFRESH_AUDIO_PROFILE);
  }
}
