package com.renronor.browser.app.data;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.network.CacheManager;
import com.renronor.browser.app.data.network.WebLogic;

import timber.log.Timber;

/**
 * Turns an incoming push into a notification. IntentService runs onHandleIntent on a worker
 * thread, one intent at a time.
 */
public class GCMIntentService extends IntentService {
    private static final String KEY_ALERT = "alert";
    private static final String CHANNEL_ID = "push";

    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_IS_PENDING = "pending";
    public static final String KEY_REG_ID = "regId";

    public static final String BUNDLE_SCREEN_TO_OPEN = "screen";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Timber.i("Push received");
        boolean shouldIgnoreThisPush = shouldIgnoreThisPush(intent);
        if (!shouldIgnoreThisPush) {

            //only regular messages (or pushes without a message type) are handled
            try {

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                String messageType = gcm.getMessageType(intent);
                Timber.i("Push message type: " + messageType);

                // Only a null type or "gcm" goes on. If reading the type throws, the error is
                // printed and the push is still handled.
                if (messageType != null && !"gcm".equals(messageType)) {
                    GoogleCloudMessagingClient.PushNotificationsReceiver.completeWakefulIntent(intent);
                    return;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Ignore pushes whose sender starts with google.com (e.g. google.com/iid)
            String sender = intent.getStringExtra("from");
            // A push with no sender is still shown.
            if (sender == null || !sender.startsWith("google.com")) {
                Intent notificationIntent = new Intent(this, MainActivity.class);

                //put relevant data into the intent that will handle the push,
                //This is usually data necessary for navigation to the appropriate place in the app

                if (intent.hasExtra(KEY_IS_PENDING)) {
                    // parseBoolean yields true only for "true", ignoring case. Null or any other
                    // text gives false.
                    notificationIntent.putExtra(BUNDLE_SCREEN_TO_OPEN, Screens.PURCHASE_HISTORY)
                            .putExtra(KEY_IS_PENDING, Boolean.parseBoolean(intent.getStringExtra(KEY_IS_PENDING)));
                } else if (intent.hasExtra(KEY_URL)) {
                    Timber.d("Push url = " + intent.getStringExtra(KEY_URL) + ", title = " + intent.getStringExtra(KEY_TITLE));
                    notificationIntent.putExtra(BUNDLE_SCREEN_TO_OPEN, Screens.WEB_PAGE)
                            .putExtra(KEY_URL, intent.getStringExtra(KEY_URL))
                            .putExtra(KEY_TITLE, intent.getStringExtra(KEY_TITLE));
                }

                //We are using current time as the request code (or notification Id) in order to have multiple push notifications in the notification list.
                PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setAutoCancel(true)
                                .setContentTitle(intent.getStringExtra(KEY_TITLE))
                                .setContentText(intent.getStringExtra(KEY_ALERT))
                                .setSound(alarmSound)
                                .setVibrate(new long[0])
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setLights(getResources().getColor(R.color.Primary), 200, 500)
                                .setContentIntent(pIntent);

                NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // This reads the clock again, so the notification id may differ from the request
                // code above.
                Notification notification = notificationBuilder.build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
                    notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(CHANNEL_ID).build();
                }
                notifyManager.notify((int) System.currentTimeMillis(), notification);

                //Mark the user credits and purchase history caches as outdated, so the next time they will be refreshed from the server.
                CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_USER_CREDITS);
                CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_PURCHASE_HISTORY);
            }
        }
        GoogleCloudMessagingClient.PushNotificationsReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns true only when both ids are present, the stored id is non-empty and it does not end
     * with the id in the push. An empty id in the push always matches, since every string ends
     * with "".
     */
    public boolean shouldIgnoreThisPush(Intent intent) {
        App mApp = (App) getApplication();
        String myRegId = mApp.getGoogleCloudMessagingClient().getGCMRegistrationId();
        String regId = intent.getStringExtra(KEY_REG_ID);
        //compare this reg id with my current reg id so we know who asked to send notification.
        if (regId != null && myRegId != null) {
            if (!myRegId.isEmpty()) {
                if (!myRegId.endsWith(regId)) {
                    //this means another device (that has registered with the server) has asked to send this push
                    return true;
                }

            }
        }
        return false;
    }

    public enum Screens {
        PURCHASE_HISTORY,
        WEB_PAGE
    }
}
