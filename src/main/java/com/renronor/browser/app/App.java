/*
 * Sets up process-wide services when the app starts: the push-messaging client, cookies, the
 * Facebook SDK, an Otto event bus bound to the main thread, the user agent and app version, the
 * database, and the image loader with two display option sets. It then keeps the backend session
 * going. It reuses a stored token or asks WebLogic to authorize, and on each reconnect it
 * re-registers or links the push ID, fetches a missing tracking ID and sends campaign data. The
 * register, unregister and tracking-ID requests each have an AtomicBoolean guard, so at most one
 * of each runs at a time. The "linked" flag in the "user_settings" preferences records whether the
 * backend last accepted the current registration ID, and the remaining members read or write other
 * values in that same preference file.
 */
package com.renronor.browser.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renronor.browser.app.activities.SplashActivity;
import com.renronor.browser.app.data.GoogleCloudMessagingClient;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.database.DatabaseHelper;
import com.renronor.browser.app.data.database.UrlDb;
import com.renronor.browser.app.data.network.NetworkConnectionChangeReceiver;
import com.renronor.browser.app.data.network.OnAuthListener;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.models.Location;
import com.renronor.browser.app.models.MobileDeviceModel;
import com.renronor.browser.app.service.LocationService;
import com.renronor.browser.app.support.helpers.CampaignHelper;
import com.renronor.browser.app.support.helpers.FileHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.impl.cookie.DateUtils;
import org.jetbrains.annotations.NotNull;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Implements OnAuthListener so that a performAuth(this) call reports back to onOAuth. It is passed
 * as the INetworkClient to WebLogic's resumeClient and stopClient.
 */
public class App extends Application implements OnAuthListener, WebLogic.INetworkClient {
    public static final String FILES_DIRECTORY_NAME = "BrowserApp";

    /**
     * Device-type value sent with every registerDeviceID and unRegisterDeviceID call.
     */
    private static final String DEVICE_TYPE_ANDROID = "2";
    private static final String PREFERENCE_IS_REMIND_SHOWED = "remindShowed";
    private static final String PREFERENCE_IS_GUIDE_SHOWED = "guideShowed";
    private static final String PREFERENCE_LAST_LOGGED_FACEBOOK = "lastLoggedFacebook";
    private static final String PREFERENCE_LINKED = "linked";

    /**
     * Assigned at the very start of onCreate and null until then, so getInstance and getVersion
     * must not be used earlier.
     */
    private static App instance;

    /**
     * Created in onCreate with ThreadEnforcer.MAIN, so Otto rejects register or post calls made
     * off the main thread.
     */
    private static Bus bus;
    /**
     * Bound to the main looper, so each unregister flow posted through unRegisterDevice begins on
     * the main thread, whichever thread asked for it.
     */
    private static Handler mUnregisterHandler = new Handler(Looper.getMainLooper()) {};
    public static App getInstance() {
        return instance;
    }
    /**
     * The keys below live in the "user_settings" preferences that the prefs field holds.
     */
    private static final String PREF_LATITUDE = "latitude";
    private static final String PREF_LONGITUDE = "longitude";
    private static final String PREF_REWARDED_SEARCH = "rewarded_search";

    public DisplayImageOptions getPhotoDisplayImageOptions() {
        return photoDisplayImageOptions;
    }

    /**
     * Same as defaultImageOptions, but an empty URI or a failed load shows the blue profile
     * drawable.
     */
    private DisplayImageOptions photoDisplayImageOptions;
    public DisplayImageOptions getDefaultImageOptions() {
        return defaultImageOptions;
    }

    private DisplayImageOptions defaultImageOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to come before initGoogleCloudMessage, which calls getVersion, and getVersion reads
        // instance.
        instance = this;

        initGoogleCloudMessage();

        CookieSyncManager.createInstance(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        bus = new Bus(ThreadEnforcer.MAIN);

        setupUserAgentAndAppVersion();

        // Accessors such as isGuideShowed or getUserLocation use this field, so they only work
        // once onCreate has reached here.
        prefs = getSharedPreferences("user_settings", Context.MODE_PRIVATE);

        CookieManager cookieManager = CookieManager.getInstance();
        // Drops cookies that have no expiry on each process start; cookies with an Expires
        // attribute, like the campaign cookies below, are kept.
        cookieManager.removeSessionCookie();

        WebLogic.getInstance().resumeClient(this);

        DatabaseHelper.attachToApp(this);
        DatabaseHelper.getInstance().getReadableDatabase();
        DatabaseHelper.getInstance().getWritableDatabase();
        UrlDb.getInstance().deleteOldRecords();

        // Caches on disk, applies EXIF rotation and decodes to the exact target size in RGB_565,
        // which takes 2 bytes per pixel instead of 4.
        defaultImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Disk copies are reduced to at most 480x480. Three loader threads run below normal
        // priority, and the weak memory cache lets the garbage collector reclaim bitmaps.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .discCacheExtraOptions(480, 480, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(defaultImageOptions)
                .memoryCache(new WeakMemoryCache())
                .discCache(new UnlimitedDiskCache(FileHelper.getCacheDir()))
                .build();

        photoDisplayImageOptions = new DisplayImageOptions.Builder()
                .cloneFrom(defaultImageOptions)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.ic_profile_blue_512)
                .showImageOnFail(R.drawable.ic_profile_blue_512)
                .build();

        // ImageLoader is a singleton, so this guard keeps a second init from replacing a
        // configuration that is already set.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(config);
        }

        UserData.isFullScreen = getSharedPreferences("user_settings", MODE_PRIVATE).getBoolean("isFullScreen", false);

        // Restoring the stored ID means that onOAuth and the network receiver only request a
        // tracking ID when none was ever saved.
        UserData.getInstance().setTrackingId(SharedPreferenceHelper.getStoredUserId());


        // Runs after prefs and googleCloudMessagingClient are set, because this method uses both.
        authorizeAndRegisterReceiver();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public static Bus getBus () {
        return bus;
    }

    /**
     * if token is empty, make a request to obtain the token.
     * register to receive broadcast on network connection
     */
    public void authorizeAndRegisterReceiver () {
        String storedToken = SharedPreferenceHelper.getStoredToken();
        SharedPreferenceHelper.hasReboundApp();
        // With no stored token a new auth starts, and its result reaches onOAuth, which stores the
        // token. Otherwise the stored token goes straight to WebLogic without a request.
        if (TextUtils.isEmpty(storedToken)) {
            WebLogic.getInstance().performAuth(this);
            SharedPreferenceHelper.storeHasReboundApp(true);
        } else {
            WebLogic.getInstance().setStoredToken(storedToken);
        }

        // Stays registered until onTerminate unregisters it.
        registerReceiver(networkConnectionReceiver, NetworkConnectionChangeReceiver.getFilter());

        //make a call to backend
        googleCloudMessagingClient.register();
    }


    /**
     * Set while a tracking-ID request is running and cleared by onUserTrackingIdReceivedListener
     * on both success and error, so a failed fetch can be retried later.
     */
    private AtomicBoolean mIsGettingTrackingId = new AtomicBoolean(false);

    /**
     * Listen for the network changes
     */
    private NetworkConnectionChangeReceiver networkConnectionReceiver = new NetworkConnectionChangeReceiver() {
        @Override
        public void onNetworkConnectionStateChanged (boolean isConnectionEnabled) {
            // Three checks run on each reconnect. An empty registration ID leads to a fresh push
            // registration. An existing ID that is not linked is sent to the backend directly.
            // Then either auth or a missing tracking ID is handled.
            if ( isConnectionEnabled ) {
                String regID = App.this.getGoogleCloudMessagingClient().getGCMRegistrationId();
                if ( TextUtils.isEmpty(regID) ) {
                    Timber.v("Need to register and the send link request to backend");
                    googleCloudMessagingClient.register();
                }
                else if ( !App.this.isLinked() ) {
                    Timber.v("Need only to send registrationID to the backend");

                    registerDevice(regID);
                }

                if  (!WebLogic.getInstance().isAuthorized()) {
                    WebLogic.getInstance().performAuth(App.this);
                } else if (TextUtils.isEmpty(UserData.getInstance().getTrackingId())) {
                    obtainTrackingId();
                }

                // isAuthorized is read again instead of reusing the first answer, and campaign
                // data goes out only if it reports true at this moment.
                if  (WebLogic.getInstance().isAuthorized()) {
                    sendCampaignData();
                }
            }
        }
    };


    private void obtainTrackingId() {
        // A call made while a request is still running does nothing; calls are not queued.
        if (mIsGettingTrackingId.compareAndSet(false, true))
            WebLogic.getInstance().getUserTrackingId(this.onUserTrackingIdReceivedListener, this);
    }

    OnResultListener<String> onUserTrackingIdReceivedListener = new OnResultListener<String>() {
        @Override
        public void onResult(String userId, boolean error) {
            if (!error) {
                UserData.getInstance().setTrackingId(userId);
                Timber.v("obtainTrackingId: " + UserData.getInstance().getTrackingId());
            } else {
                Timber.e("getTrackingId: error on receiving tracking id");
            }

            mIsGettingTrackingId.set(false);
        }
    };

    /**
     * Assigned first thing in onCreate and null before that.
     */
    GoogleCloudMessagingClient googleCloudMessagingClient;

    public GoogleCloudMessagingClient getGoogleCloudMessagingClient() {
        return googleCloudMessagingClient;
    }

    private void initGoogleCloudMessage() {
        googleCloudMessagingClient = GoogleCloudMessagingClient.getInstance(App.getVersion(),
                new GoogleCloudMessagingClient.Delegate() {
                    @NotNull
                    @Override
                    public SharedPreferences getGCMPreferences(int mode) {
                        // Ignores the mode argument and always opens "user_settings" in private
                        // mode.
                        return App.this
                                .getSharedPreferences("user_settings", Context.MODE_PRIVATE);
                    }

                    @NotNull
                    @Override
                    public GoogleCloudMessaging getGCMInstance() {
                        return GoogleCloudMessaging.getInstance(App.this);
                    }

                    @Override
                    public void eraseRegistrationIdTo(@NotNull String regID) {
                        // Clears the link flag right away and then asks the backend to drop the ID
                        // without registering it again.
                        setAppLinked(false);
                        unRegisterDevice(regID, false);
                    }

                    @Override
                    public void sendGCMRegistrationIdToBackend(@NotNull final String regID) {
                        Timber.v("REG_ID: " + regID);
                        // Authorizes before sending. On an auth error nothing is sent and linked
                        // stays false, so the next reconnect retries through registerDevice.
                        WebLogic.getInstance().performAuth(new OnAuthListener() {
                            @Override
                            public void onOAuth(String token, boolean error) {
                                if (!error)
                                    registerDevice(regID);
                            }
                        });

                    }
                });

        //if logged in, call to backend to delete registrationID
        UserData.getInstance().addListener(new UserData.LoginCallback() {
            @Override
            public void onLogout() {

            }

            @Override
            public void onLogin() {
                // When a user logs in, an existing registration ID is unregistered and then
                // registered again, because reregister is true.
                final String regID = googleCloudMessagingClient
                        .getGCMRegistrationId();
                if (regID != null && !regID.isEmpty())
                    unRegisterDevice(regID, true);
            }
        });
    }

    private void unRegisterDevice(@NotNull final String regID, final boolean reregister) {
        // Skips the post if an unregister is already running. Two posts that both pass this check
        // are still narrowed to one request by the compareAndSet in doUnRegisterDevice.
        if (!isUnregisteringDevice.get())
            mUnregisterHandler.post(new Runnable() {
                @Override
                public void run() {
                    doUnRegisterDeviceAfterAuth(regID, reregister);
                }
            });
    }

    public void doUnRegisterDeviceAfterAuth(@NotNull final String regID, final boolean reregister) {
        //Call to backend with previous auth token... to get new token
        WebLogic.getInstance().performAuth(new OnAuthListener() {
            @Override
            public void onOAuth(String token, boolean error) {
                if (!error)
                    doUnRegisterDevice(regID, reregister);
            }
        });


    }

    private void doUnRegisterDevice(@NotNull final String regID, final boolean reregister) {
        // On success the link flag is cleared, and the guard is reset before registerDevice, so
        // re-registering cannot be blocked by this flow. On failure only the guard is reset, and
        // linked keeps its old value.
        if (isUnregisteringDevice.compareAndSet(false, true))
            WebLogic.getInstance().unRegisterDeviceID(DEVICE_TYPE_ANDROID, regID,
                    new Callback<MobileDeviceModel>() {
                        @Override
                        public void success(MobileDeviceModel o, Response response) {
                            setAppLinked(false);
                            isUnregisteringDevice.set(false);

                            if ( reregister ) {
                                registerDevice(regID);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            isUnregisteringDevice.set(false);
                        }
                    });
    }

    private void registerDevice(@NotNull final String regID) {
        // A call made while a registration is still running is dropped. On failure linked stays as
        // it was, so the network receiver tries again when the app is not linked.
        if (isRegisteringDevice.compareAndSet(false, true))
            WebLogic.getInstance().registerDeviceID(DEVICE_TYPE_ANDROID, regID, new Callback<MobileDeviceModel>() {
                @Override
                public void success(MobileDeviceModel o, Response response) {
                    Timber.v("Device registered! " + regID);

                    setAppLinked(true);

                    isRegisteringDevice.set(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    isRegisteringDevice.set(false);
                }
            });
    }

    /**
     * Reads this package's own versionCode. The checked NameNotFoundException is rethrown
     * unchecked, and the method depends on instance being set.
     */
    public static int getVersion() {
        Context context = App.getInstance();
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private AtomicBoolean isRegisteringDevice = new AtomicBoolean(false);

    private AtomicBoolean isUnregisteringDevice = new AtomicBoolean(false);

    /**
     * apply writes to disk in the background, but isLinked sees the new value at once.
     */
    public void setAppLinked(boolean isLinked) {
        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(PREFERENCE_LINKED, isLinked);
        ed.apply();
    }

    public boolean isLinked() {
        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        return prefs.getBoolean(PREFERENCE_LINKED, false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        unregisterReceiver(networkConnectionReceiver);

        WebLogic.getInstance().stopClient(this);
    }

    private SharedPreferences prefs;

    public boolean isFirstRun() {
        // Reads a static field on SplashActivity rather than a stored preference, so it holds only
        // for the current process.
        return SplashActivity.isFirstRun;
    }

    public boolean isGuideShowed() {
        return prefs.getBoolean(PREFERENCE_IS_GUIDE_SHOWED, false);
    }

    public boolean isRemindShowed() {
        return prefs.getBoolean(PREFERENCE_IS_REMIND_SHOWED, false);
    }

    public void onGuideShowed() {
        prefs.edit().putBoolean(PREFERENCE_IS_GUIDE_SHOWED, true).apply();
    }

    public void onRemindShowed() {
        prefs.edit().putBoolean(PREFERENCE_IS_REMIND_SHOWED, true).apply();
    }

    public void saveLastLoggedFacebook(String userEmail) {
        prefs.edit().putString(PREFERENCE_LAST_LOGGED_FACEBOOK, userEmail).apply();
    }

    public void removeLastLoggedFacebook() {
        prefs.edit().remove(PREFERENCE_LAST_LOGGED_FACEBOOK).apply();
    }

    public String getLastLoggedFacebook() {
        // Returns null when no email has been saved or after removeLastLoggedFacebook.
        return prefs.getString(PREFERENCE_LAST_LOGGED_FACEBOOK, null);
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    /**
     * Interface OnAuthListener method override
     * receive notification from network connector on successful auth
     * @param token
     * @param error
     */
    @Override
    public void onOAuth(String token, boolean error) {
        // On success, fetches a missing tracking ID and keeps the token, so the next launch skips
        // auth in authorizeAndRegisterReceiver. On error nothing is stored.
        if (!error) {
            if (TextUtils.isEmpty(UserData.getInstance().getTrackingId())) {
                obtainTrackingId();
            }

            SharedPreferenceHelper.storeToken(token);
        }
    }

    /**
     * Returns null unless both UTM source and campaign are stored. Example: source "a" and code
     * "b" give "campaign=source=a&code=b; Expires=" followed by the GMT RFC 1123 date
     * 31,536,000,000 ms (365 days) after the stored campaign time.
     */
    public String getCampaignCookie(){
        String source = SharedPreferenceHelper.getString("utm_source", null);
        String code = SharedPreferenceHelper.getString("utm_campaign", null);
        long launchTime = SharedPreferenceHelper.getLong("ga_campaign_time");
        //expires in a year
        launchTime += 1000L * 60 * 60 * 24 * 365; // + 1 year
        if(source != null && code != null) {
            return "campaign=source="+source+"&code="+code+"; Expires=" + DateUtils.formatDate(new Date(launchTime));
        }
        return null;
    }

    /**
     * Returns null when no utm_content is stored. The expiry is the stored campaign time plus
     * 86,400,000 ms, which is one day.
     */
    public String getCampaignRefCookie(){
        String refID = SharedPreferenceHelper.getString("utm_content", null);
        //expires in a day
        long exp = SharedPreferenceHelper.getLong("ga_campaign_time") + 1000L * 60 * 60 * 24;
        if (refID != null) {
            return "rf=code=" + refID + "; Expires=" + DateUtils.formatDate(new Date(exp));
        }
        return null;
    }

    public void sendCampaignData(){
        CampaignHelper.getInstance().send();
    }



    /**
     * If the version lookup fails, the app version is not set here. On API 17 and above the
     * default user agent comes from the static WebSettings call; older versions build a WebView to
     * read it. Any exception is swallowed, which leaves the user agent unset.
     */
    private void setupUserAgentAndAppVersion(){
        try {
            //setting AppVersion
            PackageInfo pi;
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            NetworkHelper.setAppVersion(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (Build.VERSION.SDK_INT >= 17){
            try {
                String ua = WebSettings.getDefaultUserAgent(this);
                NetworkHelper.setUserAgent(ua);
            } catch (Exception e) {

            }
        }else{
            try {
                String ua = new WebView(this).getSettings().getUserAgentString();
                NetworkHelper.setUserAgent(ua);
            } catch (Exception e) {

            }
        }
    }



    /**
     * When nothing is stored, both coordinates are empty strings rather than null.
     */
    public Location getUserLocation(){
        String lat =  prefs.getString(PREF_LATITUDE, "");
        String lon = prefs.getString(PREF_LONGITUDE, "");
        return new Location(lat,lon);
    }

    public void setUserLocation(Location location){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_LATITUDE,location.getLat());
        editor.putString(PREF_LONGITUDE,location.getLon());
        editor.apply();
    }

    /**
     * Calls startService each time; repeated calls deliver a new start request to the same
     * LocationService.
     */
    public void startLocationService() {
        final Intent i = new Intent(this, LocationService.class);
        startService(i);
    }

    public void setRewardedSearch(Boolean rewarded){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_REWARDED_SEARCH,rewarded);
        editor.apply();
    }

    /**
     * Reports true when the value has never been set.
     */
    public Boolean getRewardedSearch(){
        return prefs.getBoolean(PREF_REWARDED_SEARCH, true);
    }
}
