/*
 * Queues work on a JobIntentService and handles each item in turn: codec notices become a
 * status-bar notification or cancel it, QSS notices become a second notification, and switch-codec
 * intents are handed to the application's SwitchCodec. onHandleWork chooses the branch from the
 * intent action, and any intent with an unmatched action is only logged. The two notifications use
 * separate ids, so cancelling the codec notice leaves the QSS one. Every post goes through post,
 * which registers the low-importance channel before notifying, so the channel exists whichever
 * notice comes first.
 */
package com.qualcomm.qtil.aptxals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

/**
 * Work queue for the notices the codec configs send when no UI app is available, and for the
 * switch-codec requests that reach aptxalsNotifyReceiver. Work items are handled one at a time.
 */
public class aptxalsNotify extends JobIntentService {
    private static final String TAG = "aptxalsNotify";

    /**
     * JobIntentService expects one job id per service class, so all work for this queue is
     * enqueued under this single id.
     */
    private static final int JOB_ID = 1;
    private static final String CHANNEL_ID = "aptxals";
    /**
     * Kept apart from QSS_NOTIFICATION_ID because RemoveNotification cancels by id and must not
     * remove the QSS notice.
     */
    private static final int CODEC_NOTIFICATION_ID = 1;
    private static final int QSS_NOTIFICATION_ID = 2;

    /**
     * The no-codec value, the same one the codec configs use.
     */
    static final int CODEC_TYPE_NONE = aptxalsUIDefs.SOURCE_CODEC_TYPE_NONE;

    /**
     * Static entry point for callers with any Context; the intent is queued and later runs through
     * onHandleWork on the service's worker thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, aptxalsNotify.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onHandleWork: " + action);

        if ("NOTIFY_A2DP_CODEC".equals(action)) {
            // A notice without a "codec" extra reads as the no-codec value, so it removes the
            // notification rather than posting one.
            int codec = intent.getIntExtra("codec", CODEC_TYPE_NONE);
            if (codec == CODEC_TYPE_NONE) {
                RemoveNotification();
            } else {
                ShowNotification(codec, intent.getStringExtra("connected_device_address"));
            }
        } else if ("NOTIFY_QSS_SUPPORT".equals(action)) {
            post(QSS_NOTIFICATION_ID, getString(R.string.qss_notification_title),
                    getString(R.string.qss_notification_text), false);
        } else if ("com.qualcomm.qtil.aptxals.SWITCH_CODEC".equals(action)) {
            ((aptxalsApplication) getApplicationContext()).SwitchCodec(intent);
        }
    }

    private void ShowNotification(int codec, String address) {
        String codecName = aptxalsCodecConfig.getCodecName(codec);
        // With no device address the content text is null, so the notification shows only the
        // codec title.
        post(CODEC_NOTIFICATION_ID, getString(R.string.codec_notification_title, codecName),
                address == null ? null : getString(R.string.codec_notification_text, address), true);
    }

    private void RemoveNotification() {
        getSystemService(NotificationManager.class).cancel(CODEC_NOTIFICATION_ID);
    }

    /**
     * The codec notice is posted as ongoing so the user cannot swipe it away; the QSS notice is
     * not.
     */
    private void post(int id, String title, String text, boolean ongoing) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_codec)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
        manager.notify(id, notification);
    }
}
