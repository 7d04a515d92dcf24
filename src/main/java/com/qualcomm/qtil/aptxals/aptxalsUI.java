/*
 * Sends codec-configured and preference-updated notifications to two external services, an ACU
 * service and a UI service, over Android Messengers. The constructor decides which services are
 * available, and `bind()` connects to them. Two `ServiceConnection` callbacks store each Messenger
 * and flip its bound flag. Each Notify method sends straight away when its target is bound.
 * Otherwise it posts a delayed message to this Handler, which calls `bind()` and reposts itself
 * until the connection appears or the retry limit runs out, then hands the intent back to the same
 * Notify method.
 */
package com.qualcomm.qtil.aptxals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

/**
 * Because it is a Handler built with the no-argument constructor, the retry messages run on the
 * Looper of the thread that constructs this object.
 */
public class aptxalsUI extends Handler {
  private static final String TAG = "aptxalsUI";
  /**
   * Each Messenger is set only in the matching `onServiceConnected` and cleared in
   * `onServiceDisconnected`, so it is null before the first connection and after a disconnect.
   */
  Messenger mACUService = null;
  Messenger mUIService = null;
  /**
   * A bound flag is true only between connect and disconnect callbacks, and the Notify methods
   * test it before touching the matching Messenger.
   */
  boolean mACUBound = false;
  boolean mUIBound = false;
  /**
   * These are written only in the constructor and are read by the accessors and `dump`.
   */
  boolean mACUAvailable = false;
  boolean mUIAvailable = false;

  /**
   * A retry fires 500 ms after the previous one.
   */
  private static final int RETRY_NOTIFICATION_DELAY_MS = 500;
  private static final int RETRY_NOTIFICATION_ATTEMPTS = 5;
  private static final int EVENT_NOTIFY_A2DP_CODEC_CONFIGURED = 1;
  private static final int EVENT_NOTIFY_LE_AUDIO_CODEC_CONFIGURED = 2;
  private static final int EVENT_NOTIFY_ALS_PREFERENCES_UPDATED = 3;

  private aptxalsApplication mApp = null;

  /**
   * The ACU names are fixed here, while the UI names come from string resources in the
   * constructor.
   */
  private String mACUAppPackageName = "com.qualcomm.qtil.aptxacu";
  private String mACUAppServiceClass = "aptxacuService";
  private String mUIAppPackageName = "";
  private String mUIAppServiceClass = "";

  /**
   * The context must be the `aptxalsApplication` instance, or the cast throws
   * `ClassCastException`; it is also the context used for `bindService`.
   */
  aptxalsUI(Context context) {
    mApp = (aptxalsApplication)context;

    mUIAppPackageName = context.getResources().getString(R.string.ui_app_package_name);
    mUIAppServiceClass = context.getResources().getString(R.string.ui_app_service_class);

    // bail if either is blank
    if (TextUtils.isEmpty(mACUAppPackageName) || TextUtils.isEmpty(mACUAppServiceClass)) {
      Log.i(TAG, "Using built-in ACU");
      mACUAvailable = false;
      return;
    }

    mACUAvailable = true;

    Log.i(TAG, "mACUAppPackageName: " + mACUAppPackageName);
    Log.i(TAG, "mACUAppServiceClass: " + mACUAppServiceClass);

    // This check is reached only when the ACU names are non-empty, because the return above leaves
    // `mUIAvailable` false without reading the UI names.
    if (TextUtils.isEmpty(mUIAppPackageName) || TextUtils.isEmpty(mUIAppServiceClass)) {
      Log.i(TAG, "Using built-in UI");
      mUIAvailable = false;
      return;
    }

    mUIAvailable = true;

    Log.i(TAG, "mUIAppPackageName: " + mUIAppPackageName);
    Log.i(TAG, "mUIAppServiceClass: " + mUIAppServiceClass);
  }

  /**
   * Each call tries both services and skips one already bound. The component class is the package
   * plus "." plus the class, e.g. `com.qualcomm.qtil.aptxacu.aptxacuService`. The bound flags
   * change only later, in the connection callbacks, so a call made before a connection arrives
   * issues another `bindService`.
   */
  private void bind() {
    try {
      if (!mACUBound) {
        Log.i(TAG, "bind to " + mACUAppPackageName + "." + mACUAppServiceClass);
        Intent intent = new Intent();
        intent.setAction(mACUAppPackageName + "." + mACUAppServiceClass);
        intent.setComponent(new ComponentName(mACUAppPackageName,
            mACUAppPackageName + "." + mACUAppServiceClass));
        mApp.bindService(intent, mACUConnection, Context.BIND_AUTO_CREATE);
      }
    } catch(SecurityException e) {
      Log.e(TAG, "can't bind to mACUAppServiceClass: " + mACUAppServiceClass);
    }

    try {
      if (!mUIBound) {
        Log.i(TAG, "bind to " + mUIAppPackageName + "." + mUIAppServiceClass);
        Intent intent = new Intent();
        intent.setAction(mUIAppPackageName + "." + mUIAppServiceClass);
        intent.setComponent(new ComponentName(mUIAppPackageName,
            mUIAppPackageName + "." + mUIAppServiceClass));
        mApp.bindService(intent, mUIConnection, Context.BIND_AUTO_CREATE);
      }
    } catch(SecurityException e) {
      Log.e(TAG, "can't bind to mUIAppServiceClass: " + mUIAppServiceClass);
    }
  }

  public boolean IsACUAvailable() {
    return mACUAvailable;
  }
  public boolean IsUIAvailable() {
    return mUIAvailable;
  }

  /**
   * QSS support is stored as the string "true" or "false", not as a boolean extra, so receivers
   * must read it as a String.
   */
  public void AddStreamParams(Intent intent, String audioProfile, String connectedDeviceAddress,
      boolean isQssSupported) {
    // source values
    intent.putExtra(aptxalsUIDefs.AUDIO_PROFILE, audioProfile);
    intent.putExtra(aptxalsUIDefs.CONNECTED_DEVICE_ADDRESS, connectedDeviceAddress);
    intent.putExtra(aptxalsUIDefs.QSS_SUPPORT, isQssSupported ? "true" : "false");
  }

  /**
   * The three preference strings are copied as given; null values are put as null extras.
   */
  public void AddPreferences(Intent intent, String aptx_and_aptx_hd_priority,
      String aptx_adaptive_96khz_sample_rate, String audio_profile_override) {
    // preference values
    intent.putExtra(aptxalsUIDefs.APTX_AND_APTX_HD_PRIORITY, aptx_and_aptx_hd_priority);
    intent.putExtra(aptxalsUIDefs.APTX_ADAPTIVE_96KHZ_SAMPLE_RATE,
        aptx_adaptive_96khz_sample_rate);
    intent.putExtra(aptxalsUIDefs.AUDIO_PROFILE_OVERRIDE, audio_profile_override);
  }

  /**
   * When unbound, the intent is queued with `arg1` 0 and no action set; `handleMessage` later
   * calls back here, and only this direct path sets the action before sending the intent as
   * `msg.obj`, which works across processes because Intent is Parcelable. A `RemoteException` is
   * printed and the notification is not retried.
   */
  public void NotifyA2dpCodecConfigured(Intent intent) {
    // defer to the handler, which binds, if not bound
    if (!mUIBound) {
      Message msg_delayed = obtainMessage(EVENT_NOTIFY_A2DP_CODEC_CONFIGURED);
      msg_delayed.obj = intent;
      sendMessageDelayed(msg_delayed, RETRY_NOTIFICATION_DELAY_MS);
      return;
    }

    Message msg = obtainMessage(EVENT_NOTIFY_A2DP_CODEC_CONFIGURED);
    intent.setAction(aptxalsUIDefs.ACTION_A2DP_CODEC_CONFIGURED);
    msg.obj = intent;
    try {
      mUIService.send(msg);
    } catch(RemoteException e) {
      e.printStackTrace();
    }
  }

  public void NotifyLeAudioCodecConfigured(Intent intent) {
    // defer to the handler, which binds, if not bound
    if (!mUIBound) {
      Message msg_delayed = obtainMessage(EVENT_NOTIFY_LE_AUDIO_CODEC_CONFIGURED);
      msg_delayed.obj = intent;
      sendMessageDelayed(msg_delayed, RETRY_NOTIFICATION_DELAY_MS);
      return;
    }

    Message msg = obtainMessage(EVENT_NOTIFY_A2DP_CODEC_CONFIGURED);
    intent.setAction(aptxalsUIDefs.ACTION_LE_AUDIO_CODEC_CONFIGURED);
    msg.obj = intent;
    try {
      mUIService.send(msg);
    } catch(RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Preference updates go to the ACU service, so this is gated on `mACUBound`, not `mUIBound`.
   */
  public void NotifyAlsPreferencesUpdated(Intent intent) {
    // defer to the handler, which binds, if not bound
    if (!mACUBound) {
      Message msg_delayed = obtainMessage(EVENT_NOTIFY_ALS_PREFERENCES_UPDATED);
      msg_delayed.obj = intent;
      sendMessageDelayed(msg_delayed, RETRY_NOTIFICATION_DELAY_MS);
      return;
    }

    Message msg = obtainMessage(EVENT_NOTIFY_A2DP_CODEC_CONFIGURED);
    intent.setAction(aptxalsUIDefs.ACTION_ALS_PREFERENCES_UPDATED);
    msg.obj = intent;
    try {
      mACUService.send(msg);
    } catch(RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Each case either forwards the intent to its Notify method once bound, or calls `bind()` and
   * reposts itself with the attempt count one higher.
   */
  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case EVENT_NOTIFY_A2DP_CODEC_CONFIGURED: {
        Intent intent = (Intent)msg.obj;
        if (mUIBound) {
          NotifyA2dpCodecConfigured(intent);
        } else {
          // `obtainMessage` leaves `arg1` at 0, so binds are tried for attempt values 0 through 5,
          // six calls 500 ms apart; the message carrying 6 logs the error and the intent is
          // dropped.
          int attempt = msg.arg1;
          if (attempt <= RETRY_NOTIFICATION_ATTEMPTS) {
            bind();
            // This clears every pending message of this kind, including one queued by a later
            // Notify call, so only this intent keeps retrying.
            removeMessages(EVENT_NOTIFY_A2DP_CODEC_CONFIGURED);
            Message msg_delayed = obtainMessage(EVENT_NOTIFY_A2DP_CODEC_CONFIGURED);
            msg_delayed.obj = intent;
            msg_delayed.arg1 = attempt + 1;
            sendMessageDelayed(msg_delayed, RETRY_NOTIFICATION_DELAY_MS);
          } else {
            Log.e(TAG, "Failed to bind to " + mUIAppPackageName + "." + mUIAppServiceClass +
                " after " + RETRY_NOTIFICATION_ATTEMPTS + " attempts");
          }
        }
      } break;
      case EVENT_NOTIFY_LE_AUDIO_CODEC_CONFIGURED: {
        Intent intent = (Intent)msg.obj;
        if (mUIBound) {
          NotifyLeAudioCodecConfigured(intent);
        } else {
          int attempt = msg.arg1;
          if (attempt <= RETRY_NOTIFICATION_ATTEMPTS) {
            bind();
            removeMessages(EVENT_NOTIFY_LE_AUDIO_CODEC_CONFIGURED);
            Message msg_delayed = obtainMessage(EVENT_NOTIFY_LE_AUDIO_CODEC_CONFIGURED);
            msg_delayed.obj = intent;
            msg_delayed.arg1 = attempt + 1;
            sendMessageDelayed(msg_delayed, RETRY_NOTIFICATION_DELAY_MS);
          } else {
            Log.e(TAG, "Failed to bind to " + mUIAppPackageName + "." + mUIAppServiceClass +
                " after " + RETRY_NOTIFICATION_ATTEMPTS + " attempts");
          }
        }
      } break;
      case EVENT_NOTIFY_ALS_PREFERENCES_UPDATED: {
        Intent intent = (Intent)msg.obj;
        if (mACUBound) {
          NotifyAlsPreferencesUpdated(intent);
        } else {
          int attempt = msg.arg1;
          if (attempt <= RETRY_NOTIFICATION_ATTEMPTS) {
            bind();
            removeMessages(EVENT_NOTIFY_ALS_PREFERENCES_UPDATED);
            Message msg_delayed = obtainMessage(EVENT_NOTIFY_ALS_PREFERENCES_UPDATED);
            msg_delayed.obj = intent;
            msg_delayed.arg1 = attempt + 1;
            sendMessageDelayed(msg_delayed, RETRY_NOTIFICATION_DELAY_MS);
          } else {
            Log.e(TAG, "Failed to bind to " + mACUAppPackageName + "." + mACUAppServiceClass +
                " after " + RETRY_NOTIFICATION_ATTEMPTS + " attempts");
          }
        }
      } break;
    }
  }

  public String GetACUPackageName() {
    return mACUAppPackageName;
  }

  public String GetUIPackageName() {
    return mUIAppPackageName;
  }

  /**
   * `bindService` invokes these callbacks asynchronously, which is why the Notify methods poll the
   * bound flag via delayed messages instead of waiting.
   */
  private ServiceConnection mACUConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i(TAG, "onServiceConnected: " + className);
      mACUService = new Messenger(service);
      mACUBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Log.i(TAG, "onServiceDisconnected: " + className);
      mACUService = null;
      mACUBound = false;
    }
  };

  private ServiceConnection mUIConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i(TAG, "onServiceConnected: " + className);
      mUIService = new Messenger(service);
      mUIBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Log.i(TAG, "onServiceDisconnected: " + className);
      mUIService = null;
      mUIBound = false;
    }
  };

  /**
   * Each service prints its names and bound state only when it was found available in the
   * constructor.
   */
  public void dump(IndentingPrintWriter ipw) {
    ipw.println("aptxalsUI:");
    ipw.increaseIndent();
    if (mACUAvailable) {
      ipw.println("mACUAppPackageName: " + mACUAppPackageName);
      ipw.println("mACUAppServiceClass: " + mACUAppServiceClass);
      ipw.println("mACUBound: " + mACUBound);
      ipw.println("");
    } else {
      ipw.println("mACUAppPackageName unavailable");
    }
    if (mUIAvailable) {
      ipw.println("mUIAppPackageName: " + mUIAppPackageName);
      ipw.println("mUIAppServiceClass: " + mUIAppServiceClass);
      ipw.println("mUIBound: " + mUIBound);
      ipw.println("");
    } else {
      ipw.println("mUIAppPackageName unavailable");
    }
    ipw.decreaseIndent();
  }
}
