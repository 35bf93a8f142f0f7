/*
 * Obtains a push registration id, caches it in preferences together with the app version, and
 * reports it to the backend through a Delegate, which also supplies the messaging instance and the
 * preferences. register() runs on a background thread. It reuses a cached id when one is valid;
 * otherwise it asks the messaging service for one, then sends and stores it. The AtomicBoolean
 * lets only one such thread run at a time. The nested receiver stores an id from a registration
 * broadcast only when none is cached, and hands any other broadcast to GCMIntentService under a
 * wake lock. getInstance has to run before the receiver fires, because the receiver reads the
 * static instance.
 */
package com.renronor.browser.app.data;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.WebLogic;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public final class GoogleCloudMessagingClient {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String KEY_APPLICATION_GCM_REGID = "regid";
    public final static String KEY_APPLICATION_VERSION = "version";
    /**
     * Set once by getInstance and read by the static receiver, which has no other way to reach the
     * client or its delegate.
     */
    private static GoogleCloudMessagingClient instance;

    public static class PushNotificationsReceiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras carries nothing to act on, so it is acknowledged and
            // dropped.
            if (intent == null || intent.getExtras() == null) {
                setResultCode(Activity.RESULT_OK);
                return;
            }
            String regId = intent.getExtras().getString("registration_id");
            if (ACTION_REGISTRATION.equals(intent.getAction())) {
                // An id is stored and sent only when the broadcast carries one and no valid id is
                // cached. getGCMRegistrationId also returns null after a version change, so a
                // fresh id is accepted then.
                if (!TextUtils.isEmpty(regId) && TextUtils.isEmpty(instance.getGCMRegistrationId())) {
                    Timber.d("GCM regId");
                    instance.storeRegistrationId(regId);
                    instance.delegate.sendGCMRegistrationIdToBackend(regId);
                }
            } else {
                // Logs every extra as "key = value, " pairs; for example, extras {a=1, b=x} give
                // "a = 1, b = x, " in the map's key order.
                StringBuilder builder = new StringBuilder();
                for (String key : intent.getExtras().keySet()) {
                    builder.append(key).append(" = ").append(intent.getExtras().get(key)).append(", ");
                }
                Timber.d("push " + builder.toString());
                // The same intent is retargeted so the service gets all extras, and
                // startWakefulService holds a wake lock until the service releases it.
                ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
                startWakefulService(context, (intent.setComponent(comp)));
            }
        }
    }

    private final Delegate delegate;
    /**
     * Set by register() so that overlapping calls start only one thread; that thread clears it on
     * every exit path.
     */
    private AtomicBoolean isObtainingRegistrationId;
    private final int appVersion;

    /**
     * Double-checked creation: the first caller's appVersion and delegate are kept, and arguments
     * on later calls are ignored.
     */
    public static GoogleCloudMessagingClient getInstance(int appVersion, @NotNull Delegate delegate) {
        if (instance == null) {
            synchronized (WebLogic.class) {
                if (instance == null) {
                    instance = new GoogleCloudMessagingClient(appVersion, delegate);
                }
            }
        }
        return instance;
    }

    private GoogleCloudMessagingClient(int appVersion, @NotNull Delegate delegate) {
        this.appVersion = appVersion;
        this.delegate = delegate;
        isObtainingRegistrationId = new AtomicBoolean(false);
    }

    /**
     * Returns the cached id only if it was saved under the current appVersion. A stored id from
     * another version is erased, reported to the delegate, and yields null.
     */
    public String getGCMRegistrationId() {
        final SharedPreferences prefs = delegate.getGCMPreferences(Context.MODE_PRIVATE);
        String registrationId = prefs.getString(KEY_APPLICATION_GCM_REGID, null);
        if (TextUtils.isEmpty(registrationId)) {
            Timber.i("Registration not found.");
            return null;
        }

        // If the app version changed, the stored registration ID is cleared.
        int registeredVersion = prefs.getInt(KEY_APPLICATION_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != appVersion) {
            Timber.i("App version changed.");
            eraseRegistrationId(registrationId);
            return null;
        }
        return registrationId;
    }

    /**
     * The version is written with the id, so the version check in getGCMRegistrationId passes
     * until appVersion changes.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences gcmPreferences = delegate.getGCMPreferences(Context.MODE_PRIVATE);
        Timber.i("Saving regId on app version " + appVersion);
        gcmPreferences.edit()
                .putInt(KEY_APPLICATION_VERSION, appVersion)
                .putString(KEY_APPLICATION_GCM_REGID, regId)
                .apply();
    }

    /**
     * With a null or empty id the delegate is not called and only the two preference keys are
     * removed; unregister depends on this.
     */
    private void eraseRegistrationId(String regId){
        if (!TextUtils.isEmpty(regId)) {
            delegate.eraseRegistrationIdTo(regId);
        }
        final SharedPreferences gcmPrefs = delegate.getGCMPreferences(Context.MODE_PRIVATE);
        Timber.i("Removing current regId on app version " + appVersion);
        gcmPrefs.edit().remove(KEY_APPLICATION_VERSION).remove(KEY_APPLICATION_GCM_REGID).apply();
    }

    /**
     * Clears local state first, then sends an empty id to the backend, then unregisters with the
     * service. An exception skips the remaining steps and is only printed.
     */
    public void unregister() {
        try {
            eraseRegistrationId(null);
            delegate.sendGCMRegistrationIdToBackend("");
            delegate.getGCMInstance().unregister();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; a call made while a registration thread is running does nothing.
     */
    public void register() {
        if (isObtainingRegistrationId.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The read also runs the version check, so an id from an older app version
                    // leads to a fresh registration here.
                    String regId = getGCMRegistrationId();
                    if (!TextUtils.isEmpty(regId)) {
                        isObtainingRegistrationId.set(false);
                        return;
                    }
                    try {
                        String gcmProjectId = App.getInstance().getString(R.string.google_cloud_messaging_push_id);
                        Timber.v("GCM! Project ID " + gcmProjectId);
                        // A blocking call to the messaging service, which is why this runs off the
                        // main thread.
                        regId = delegate.getGCMInstance().register(gcmProjectId);
                        Timber.v("GCM! Registration ID " + gcmProjectId);
                        // The id is sent before it is stored, so if sending throws it is not
                        // cached and a later register() requests a new one.
                        instance.delegate.sendGCMRegistrationIdToBackend(regId);
                        instance.storeRegistrationId(regId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Cleared even after a failure, so register() can be retried.
                        isObtainingRegistrationId.set(false);
                    }
                }
            }).start();
        }
    }

    public interface Delegate {
        @NotNull
        GoogleCloudMessaging getGCMInstance();

        @NotNull
        SharedPreferences getGCMPreferences(int mode);

        void sendGCMRegistrationIdToBackend(@NotNull String regId);

        /**
         * Called with the cached id that is being dropped because it belonged to another app
         * version.
         */
        void eraseRegistrationIdTo(@NotNull String regId);
    }
}
