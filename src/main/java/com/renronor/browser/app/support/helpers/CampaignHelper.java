/*
 * Reports campaign attribution actions to the server, using the campaign source and code stored in
 * shared preferences. After the first successful campaign report, it opens the campaign's URL in
 * MainActivity. The three send methods only post a runnable to the main-thread handler when both
 * source and code are non-empty. The campaign report is guarded by a three-state atomic flag so
 * one request runs at a time and success is persisted; the create-user and invite-friend actions
 * have no guard and ignore their result.
 */
package com.renronor.browser.app.support.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.models.CampaignRequestModel;

import java.util.concurrent.atomic.AtomicInteger;

public class CampaignHelper {

    /**
     * These are passed as the action id of each CampaignRequestModel so the server can tell which
     * action is being reported.
     */
    private static final int CAMPAIGN_ACTION_ID = 4;
    private static final int CREATE_ACCOUNT_ACTION_ID = 1;
    private static final int INVITE_FRIEND_ACTION_ID = 10;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile CampaignHelper instance = null;
    private static final Object LOCK = new Object();
    /**
     * These are the values held by mIsCampaignSent. NOT_SENT allows a send, IN_PROGRESS blocks a
     * second send while a request runs, and SENT blocks all further sends.
     */
    private static int NOT_SENT = 0, IN_PROGRESS = 1, SENT = 2;

    private String mSource;
    private String mCode;
    private AtomicInteger mIsCampaignSent = new AtomicInteger(NOT_SENT);
    /**
     * Runnables posted here run on the main looper, so every tracking request is started from the
     * main thread whatever thread called send.
     */
    static Handler mHandler =
            new Handler(Looper.getMainLooper()) {
            };


    /**
     * Loads source, code and the persisted sent flag before the instance is published to callers.
     */
    private CampaignHelper() {
        update();
        updateIsSent();
    }

    public static CampaignHelper getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CampaignHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Re-reads source and code. A null or empty value in either makes all three send methods do
     * nothing.
     */
    public void update() {
        mSource = SharedPreferenceHelper.getString(SharedPreferenceHelper.PREFERENCE_GA_CAMPAIGN_SOURCE, null);
        mCode = SharedPreferenceHelper.getString(SharedPreferenceHelper.PREFERENCE_GA_CAMPAIGN_CAMPAIGN, null);
    }

    /**
     * Overwrites the in-memory state, including IN_PROGRESS, with SENT or NOT_SENT taken from the
     * stored boolean.
     */
    public void updateIsSent() {
        boolean sent = SharedPreferenceHelper.getBoolean(SharedPreferenceHelper.PREFERENCE_GA_CAMPAIGN_SENT);
        if (sent) mIsCampaignSent.set(SENT);
        else mIsCampaignSent.set(NOT_SENT);
    }

    public void send() {
        // compareAndSet from NOT_SENT to IN_PROGRESS lets only one caller post the runnable. A
        // second call before the reply, or any call after success, does nothing.
        if (!TextUtils.isEmpty(mSource) && !TextUtils.isEmpty(mCode) && mIsCampaignSent.compareAndSet(NOT_SENT, IN_PROGRESS))
            mHandler.post(new SendRunnable());
    }

    public void sendCreateUserAction() {
        if (!TextUtils.isEmpty(mSource) && !TextUtils.isEmpty(mCode)) {
            mHandler.post(new SendCreateUserRunnable());
        }
    }

    public void sendInviteFriendAction() {
        if (!TextUtils.isEmpty(mSource) && !TextUtils.isEmpty(mCode)) {
            mHandler.post(new SendInviteFriendRunnable());
        }
    }

    private class SendRunnable implements Runnable {
        @Override
        public void run() {
            CampaignRequestModel model = new CampaignRequestModel(CAMPAIGN_ACTION_ID, mSource, mCode);
            WebLogic.getInstance().trackCampaignAction(model, new OnResultWithErrorMessageListener<Object>() {
                @Override
                public void onResult(Object data, boolean error, String errorMessage) {
                    if (!error) {
                        SharedPreferenceHelper.saveBoolean(SharedPreferenceHelper.PREFERENCE_GA_CAMPAIGN_SENT, true);
                        mIsCampaignSent.set(SENT);
                        CampaignHelper.mHandler.post(new GetCampaignUrlRunnable());
                    } else {
                        mIsCampaignSent.set(NOT_SENT);
                    }
                }
            }, null);
        }
    }

    /**
     * Nothing guards this, so each call posts another report, and the empty listener discards the
     * outcome.
     */
    private class SendCreateUserRunnable implements Runnable {
        @Override
        public void run() {
            CampaignRequestModel model = new CampaignRequestModel(CREATE_ACCOUNT_ACTION_ID, mSource, mCode);
            WebLogic.getInstance().trackCampaignAction(model, new OnResultWithErrorMessageListener<Object>() {
                @Override
                public void onResult(Object data, boolean error, String errorMessage) {
                }
            },null);
        }
    }

    private class SendInviteFriendRunnable implements Runnable {
        @Override
        public void run() {
            CampaignRequestModel model = new CampaignRequestModel(INVITE_FRIEND_ACTION_ID, mSource, mCode);
            WebLogic.getInstance().trackCampaignAction(model, new OnResultWithErrorMessageListener<Object>() {
                @Override
                public void onResult(Object data, boolean error, String errorMessage) {
                }
            }, null);
        }
    }

    /**
     * Looks up the URL for the campaign code and opens MainActivity on it; a lookup error or null
     * URL does nothing.
     */
    private class GetCampaignUrlRunnable implements Runnable {
        @Override
        public void run() {
            if(!mCode.isEmpty()) {
                WebLogic.getInstance().getCampaignUrl(mCode, new OnResultListener<String>() {
                    @Override
                    public void onResult(String campaignUrl, boolean error) {
                        if (!error && campaignUrl != null) {
                            Context appContext = App.getInstance().getApplicationContext();
                            Intent launchIntent = new Intent(appContext, MainActivity.class);
                            //if this is campaign for draw, we will go to content by deeplink
                            if (campaignUrl.contains("prize")) {
                                String deepLink = appContext.getString(R.string.deep_link_scheme) + "://" +
                                        appContext.getString(R.string.deep_link_draw);
                                launchIntent.setData(Uri.parse(deepLink));
                            } else {
                                launchIntent.setData(Uri.parse(campaignUrl));
                            }
                            // NEW_TASK is required because the start comes from the application
                            // context, not an activity. CLEAR_TOP with SINGLE_TOP delivers the
                            // intent to an existing MainActivity on the back stack instead of
                            // stacking a new one.
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            appContext.startActivity(launchIntent);
                        }
                    }
                }, null);
            }
        }
    }
}
