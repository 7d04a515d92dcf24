/*
 * Tracks whether Wi-Fi is started and whether the device is connected on the 2.4 GHz or 5 GHz
 * band, and reports changes to the application through `UpdateWifiEnabled`. `SetEnabled` posts an
 * enable or disable message. Enabling registers a broadcast receiver and seeds state from the
 * current connection. The receiver turns Wi-Fi broadcasts into messages, and `handleMessage`
 * updates the three flags and calls `updateState`. That method compares against the previous
 * snapshot and notifies only on a change, except the first call, which always notifies.
 */
package com.qualcomm.qtil.aptxals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

/**
 * Broadcasts and enable/disable requests all go through this Handler, so flag changes and
 * notifications happen in one queue, in arrival order.
 */
public class aptxalsWifiMonitor extends Handler {
  private static final String TAG = "aptxalsWifiMonitor";
  Context mContext = null;
  private BroadcastReceiver mReceiver = null;
  private WifiManager mWifiManager = null;
  private ConnectivityManager mConnectivityManager = null;
  private aptxalsApplication mApp = null;

  private static final int EVENT_WIFI_STATE_DISABLING = 0;
  private static final int EVENT_WIFI_STATE_DISABLED = 1;
  private static final int EVENT_WIFI_STATE_ENABLING = 2;
  private static final int EVENT_WIFI_STATE_ENABLED = 3;
  private static final int EVENT_2GHZ_CONNECTED = 4;
  private static final int EVENT_5GHZ_CONNECTED = 5;
  private static final int EVENT_ENABLE = 6;
  private static final int EVENT_DISABLE = 7;

  /**
   * These flags are static, so they are shared by every instance and survive a disable followed by
   * a later enable.
   */
  private static boolean mEnabled = false;

  private static boolean mIsWifiStarted = false;
  private static boolean mIs2GHzOn = false;
  private static boolean mIs5GHzOn = false;

  /**
   * This snapshot of the last reported state lets `updateState` skip duplicate notifications.
   */
  private static boolean prev_IsWifiStarted = false;
  private static boolean prev_Is2GHzOn = false;
  private static boolean prev_Is5GHzOn = false;

  /**
   * The flag is cleared by the first `updateState` and never set again, so only one forced report
   * ever occurs.
   */
  private static boolean mInitialStateUpdate = true;

  /**
   * If either system service is missing, the constructor returns early with `mApp` still null, and
   * `enable()` then returns before registering anything.
   */
  aptxalsWifiMonitor(Context context) {
    mContext = context;

    mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    if (mWifiManager == null) {
      Log.e(TAG, "Unable to get handle to WifiManager");
      return;
    }

    mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (mConnectivityManager == null) {
      Log.e(TAG, "Unable to get handle to ConnectivityManager");
      return;
    }

    mApp = (aptxalsApplication)mContext;

    Log.d(TAG, "creation complete");
  }

  /**
   * For example, if the previous report was started, 2.4 GHz on and 5 GHz off, an
   * `EVENT_5GHZ_CONNECTED` makes the flags true, false, true. That differs from the snapshot, so
   * it is reported and becomes the new snapshot.
   */
  private void updateState() {
    // always update if initial
    if (mInitialStateUpdate) {
      mInitialStateUpdate = false;
    }
    // if all states are the same as previous, then don't update
    else if ((mIsWifiStarted == prev_IsWifiStarted) &&
             (mIs2GHzOn == prev_Is2GHzOn) &&
             (mIs5GHzOn == prev_Is5GHzOn)) {
      Log.i(TAG, "no state change");
      return;
    }

    Log.i(TAG, "new state" +
        ", mIsWifiStarted: " + mIsWifiStarted +
        " mIs2GHzOn: " + mIs2GHzOn +
        " mIs5GHzOn: " + mIs5GHzOn);

    // notify if change from previous state
    mApp.UpdateWifiEnabled(mIsWifiStarted, mIs2GHzOn, mIs5GHzOn);

    // update previous state
    prev_IsWifiStarted = mIsWifiStarted;
    prev_Is2GHzOn = mIs2GHzOn;
    prev_Is5GHzOn = mIs5GHzOn;
  }

  /**
   * The first guard makes repeated enables harmless, and the second keeps a receiver from being
   * registered when the constructor could not get both managers.
   */
  private void enable() {
    if (mEnabled) return;

    if ((mConnectivityManager == null) || (mWifiManager == null)) return;

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    mReceiver = new WifiMonitorBroadcastReceiver();
    mContext.registerReceiver(mReceiver, intentFilter);

    // determine if currently connected
    WifiInfo wInfo = mWifiManager.getConnectionInfo();
    NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
    boolean connected = (networkInfo != null) && (networkInfo.isConnected());
    // A frequency of at least 5000 MHz counts as 5 GHz, e.g. 5180 gives 5 GHz and 2412 gives 2.4
    // GHz. When not connected, the flags keep whatever values they already hold.
    if (connected && (wInfo != null)) {
      mIsWifiStarted = true;
      if (wInfo.getFrequency() >= 5000) {
        mIs2GHzOn = false;
        mIs5GHzOn = true;
      } else {
        mIs2GHzOn = true;
        mIs5GHzOn = false;
      }
    }

    // On the first enable this always reports, because `mInitialStateUpdate` forces it.
    updateState();

    mEnabled = true;

    return;
  }

  /**
   * Pending Wi-Fi events are dropped so they cannot change the flags after the receiver is gone.
   * Queued `EVENT_ENABLE` and `EVENT_DISABLE` messages are left in place, so a later toggle still
   * runs.
   */
  private void disable() {
    if (!mEnabled) return;

    mEnabled = false;

    mContext.unregisterReceiver(mReceiver);
    removeMessages(EVENT_2GHZ_CONNECTED);
    removeMessages(EVENT_5GHZ_CONNECTED);
    removeMessages(EVENT_WIFI_STATE_ENABLING);
    removeMessages(EVENT_WIFI_STATE_ENABLED);
    removeMessages(EVENT_WIFI_STATE_DISABLED);

    return;
  }

  /**
   * Posting instead of calling `enable()` or `disable()` directly keeps them ordered with the
   * broadcast-driven events on this Handler.
   */
  public void SetEnabled(boolean enabled) {
    if (enabled) {
      Message msg = obtainMessage(EVENT_ENABLE);
      sendMessage(msg);
    } else {
      Message msg = obtainMessage(EVENT_DISABLE);
      sendMessage(msg);
    }
  }

  private class WifiMonitorBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only connected events are posted from here; band flags are cleared by the `ENABLING` and
      // `DISABLED` state events.
      if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        boolean connected = (networkInfo != null) && (networkInfo.isConnected());
        WifiInfo wInfo = null;
        // The WifiInfo carried in the broadcast is preferred; the current connection info from
        // WifiManager is only a fallback.
        if (intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO) != null) {
          wInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        } else {
          wInfo = mWifiManager.getConnectionInfo();
        }
        if (connected && (wInfo != null)) {
          Message msg;
          if (wInfo.getFrequency() >= 5000) {
            msg = obtainMessage(EVENT_5GHZ_CONNECTED);
          } else {
            msg = obtainMessage(EVENT_2GHZ_CONNECTED);
          }
          sendMessage(msg);
        }
      } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        // The state is read from WifiManager, not from the intent extra. `DISABLING` and any other
        // state hit the default branch and post nothing.
        int wifiState = mWifiManager.getWifiState();
        Message msg;
        switch (wifiState) {
          case WifiManager.WIFI_STATE_ENABLED: {
            msg = obtainMessage(EVENT_WIFI_STATE_ENABLED);
          } break;
          case WifiManager.WIFI_STATE_ENABLING: {
            msg = obtainMessage(EVENT_WIFI_STATE_ENABLING);
          } break;
          case WifiManager.WIFI_STATE_DISABLED: {
            msg = obtainMessage(EVENT_WIFI_STATE_DISABLED);
          } break;
          default: {
            return;
          }
        }
        sendMessage(msg);
      }
    }
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      // `ENABLED` leaves the band flags untouched, while `ENABLING` clears them until a connected
      // event names a band.
      case EVENT_WIFI_STATE_ENABLED: {
        mIsWifiStarted = true;
        updateState();
      } break;
      case EVENT_WIFI_STATE_ENABLING: {
        mIsWifiStarted = true;
        mIs2GHzOn = false;
        mIs5GHzOn = false;
        updateState();
      } break;
      case EVENT_WIFI_STATE_DISABLED: {
        mIsWifiStarted = false;
        mIs2GHzOn = false;
        mIs5GHzOn = false;
        updateState();
      } break;
      case EVENT_2GHZ_CONNECTED: {
        mIs2GHzOn = true;
        mIs5GHzOn = false;
        updateState();
      } break;
      case EVENT_5GHZ_CONNECTED: {
        mIs2GHzOn = false;
        mIs5GHzOn = true;
        updateState();
      } break;
      case EVENT_ENABLE: {
        enable();
      } break;
      case EVENT_DISABLE: {
        disable();
      } break;
    }
  }

  /**
   * Maps a state name to an event code, e.g. "WIFI_STATE_DISABLED" gives 1. Any other name,
   * including the `ENABLING` names, yields `EVENT_2GHZ_CONNECTED` with an error log.
   */
  int String2ScanMode(String modeName) {
    int mode;
    switch (modeName) {
      case "WIFI_STATE_ENABLED": {
        mode = EVENT_WIFI_STATE_ENABLED;
      } break;
      case "WIFI_STATE_DISABLED": {
        mode = EVENT_WIFI_STATE_DISABLED;
      } break;
      default: {
        mode = EVENT_2GHZ_CONNECTED;
        Log.e(TAG, "Invalid scan mode string: " + modeName);
      } break;
    }
    return mode;
  }

  /**
   * The flag values are printed only while monitoring is enabled.
   */
  public void dump(IndentingPrintWriter ipw) {
    ipw.println("aptxalsWifiMonitor:");
    ipw.increaseIndent();
    if (!mEnabled) {
      ipw.println("disabled:");
    } else {
      ipw.println("Wifi Started: " + mIsWifiStarted);
      ipw.println("2GHz connected: " + mIs2GHzOn);
      ipw.println("5GHz connected: " + mIs5GHzOn);
    }
    ipw.decreaseIndent();
  }
}
