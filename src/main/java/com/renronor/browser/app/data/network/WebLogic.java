/*
 * Talks to the partner server's REST API and to a search-suggestion service. A singleton holds a
 * bearer token fetched by an authorization GET whose final URL carries the access token. Each
 * controlled request first passes through performAuth, which makes callers wait while that fetch
 * runs and then releases them all together. The request is then sent with the inherited send
 * methods, and its PauseHandler is registered under an INetworkClient so a screen can pause,
 * resume or forget its responses. Each handler parses the JSON body with Gson and turns failures
 * into user-facing text through getBrowserNetworkErrorString. Avatar upload and push registration
 * use their own Retrofit adapters, and getInstance must run before any URL field is read, because
 * the constructor makes them absolute.
 */
package com.renronor.browser.app.data.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renronor.browser.app.App;
import com.renronor.browser.app.BuildConfig;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.models.CampaignRequestModel;
import com.renronor.browser.app.models.CampaignUrlModel;
import com.renronor.browser.app.models.ChangePasswordModel;
import com.renronor.browser.app.models.CharityModel;
import com.renronor.browser.app.models.CreditsModel;
import com.renronor.browser.app.models.DrawModel;
import com.renronor.browser.app.models.DrawPreviousModel;
import com.renronor.browser.app.models.EnterTheDrawResponseModel;
import com.renronor.browser.app.models.FacebookProfileModel;
import com.renronor.browser.app.models.MobileDeviceModel;
import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.models.PreviousWinnersModel;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.models.RebindApplicationModel;
import com.renronor.browser.app.models.RebindResponseModel;
import com.renronor.browser.app.models.RewardForFacebookShareModel;
import com.renronor.browser.app.models.RewardForTwitterShareModel;
import com.renronor.browser.app.models.SendConnectDeviceLinkModel;
import com.renronor.browser.app.models.SendDrawWinnerDetailsModel;
import com.renronor.browser.app.models.SendInviteFriendLinkModel;
import com.renronor.browser.app.models.SetCharityModel;
import com.renronor.browser.app.models.TrackActivityModel;
import com.renronor.browser.app.models.purchaseHistory.DateComparator;
import com.renronor.browser.app.models.purchaseHistory.PurchaseHistoryContainerModel;
import com.renronor.browser.app.models.purchaseHistory.RedeemDataModel;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import timber.log.Timber;

/**
 * Singleton holding three kinds of shared state: the bearer token, the auth state machine with its
 * list of waiting callers, and the registry of response handlers per client. The many URL fields
 * are static and only become absolute inside the constructor, so their values depend on whether
 * getInstance has run.
 */
public class WebLogic extends RequestsAbstract {
    /**
     * Prefix for every API path. The derived constants below join it at class initialisation,
     * before any server address is known.
     */
    public final static String URL_API = "/api/v1";
    public static final String COOKIE_SERVER_AUTH_NAME = ".ASPXAUTH";
    /**
     * Shared Gson for request bodies and most responses. Dates use a pattern with a 'T' separator
     * and no zone or fractional seconds.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    /**
     * Same date pattern as GSON. excludeFieldsWithModifiers replaces Gson's default exclusion of
     * static and transient fields, so here only static fields are skipped and transient fields of
     * the models are serialized and read too.
     */
    public static final Gson GSON_FACEBOOK = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .excludeFieldsWithModifiers(Modifier.STATIC).create();
    public static final String COOKIE_AWIN_DOMAIN = "awin1.com";
    public static final String COOKIE_AWIN_ACCOUNT_ID = "211033";


    /**
     * Server root chosen in the constructor from the build type. It is null until getInstance has
     * run once, and every non-final relative path below is prefixed with it there.
     */
    public static String URL_SERVER;
    /**
     * The push and upload paths are compile-time constants because the Retrofit annotations in
     * WebLogicController need constant values. They stay relative, and the endpoint of each
     * RestAdapter supplies the server.
     */
    private final static String URL_REGISTER_PUSH_DEVICE = URL_API + "/LinkMobileDeviceToApp";
    private final static String URL_UNREGISTER_PUSH_DEVICE = URL_API + "/UnLinkMobileDeviceFromApp";
    private final static String URL_UPLOAD_IMAGE = URL_API + "/UploadUserImage";
    /**
     * Non-final paths from here on are rewritten to absolute URLs by the constructor. Reading one
     * before getInstance yields the bare path.
     */
    private static String URL_OAUTH = "/oauth2/authorize";
    private static String URL_TOKEN = "/oauth2/token";
    private static String URL_OAUTH_SUCCESS = "/oauth2/success";
    public static String URL_GET_PARTNERS = URL_API + "/getpartners";
    private static String URL_TRACKING_ID = URL_API + "/GetTrackingId";
    public static String URL_GET_USER_CREDITS = URL_API + "/getwallet";
    public static String URL_GET_USER = URL_API + "/getuser";
    private static String URL_LOGIN = URL_API + "/LinkAppToUser";
    private static String URL_LOGIN_FACEBOOK = URL_API + "/LinkAppToFacebookUser";
    private static String URL_SIGN_UP = URL_API + "/CreateUserForApp";
    public static String URL_REDEEM_COINS = URL_API + "/RedeemFunds";
    public static String URL_GET_REDEEM_AMOUNTS = URL_API + "/GetRedemptionAmounts";
    public static String URL_GET_PURCHASE_HISTORY = URL_API + "/GetPurchaseHistory";
    private static String URL_UPDATE_PROFILE = URL_API + "/UpdateUser";
    private static String URL_CHANGE_PASSWORD = URL_API + "/ChangePassword";
    private static String URL_TRACK_ACTIVITY = URL_API + "/TrackActivity";
    private static String URL_REBIND_APPLICATION = URL_API + "/RebindApplication";
    private static String URL_TRACK_CAMPAIGN_ACTION = URL_API + "/TrackCampaignAction";
    private static String URL_GET_CAMPAIGN_URL = URL_API + "/GetCampaignUrl";
    public static String URL_USER_AUTH = "/Auth/";
    public static String URL_USER_PROFILE = "/profile/";
    /**
     * Built from URL_USER_PROFILE at class initialisation, while that field is still relative. The
     * constructor then adds URL_SERVER once, so the server prefix is not doubled.
     */
    public static String URL_EDIT_SETTINGS = URL_USER_PROFILE + "/EditSettings/";
    public static String URL_PAYMENT_HISTORY = URL_USER_PROFILE + "/PurchaseHistory/";
    public static String URL_SHOP = "/Shop";
    public static String URL_TERMS_AND_CONDITIONS = "/Home/Terms/";
    public static String URL_FORGOT_PASSWORD = "/Auth/ForgotPassword/";
    public static String URL_LOYALTY_REWARDS_REDIRECT = "/Shop/continue/";

    public static String URL_WEB_SIGNOUT = "/Auth/SignOut/";
    public static String URL_WEB_PROFILE_CLUB_LOGO = "/assets/images/front/everton/small-logo.png";
    public static String URL_CONTACT_US = "/Home/Contact/";
    /**
     * Format pattern. The constructor keeps the %s, so callers fill tid with String.format after
     * getInstance has run.
     */
    public static String URL_PRIZE_WITH_PARAMS = "/prize?tid=%s";
    public static String URL_PRIZE = "/prize";

    public static String URL_GET_ACTIVE_DRAW = URL_API + "/GetActiveDraw";
    public static String URL_GET_CHARITIES = URL_API + "/GetCharities";
    public static String URL_SET_USER_CHARITY = URL_API + "/SetUserCharity";
    public static String URL_ENTER_THE_DRAW = URL_API + "/EnterTheDraw";
    public static String URL_GET_PREVIOUS_WINNERS = URL_API + "/GetPreviousWinners";
    public static String URL_REWARD_FOR_FACEBOOK_SHARE = URL_API + "/RewardForFacebookShare";
    public static String URL_REWARD_FOR_TWITTER_SHARE = URL_API + "/RewardForTwitterShare";
    public static String URL_GET_PREVIOUS_DRAW = URL_API + "/GetPreviousDraw";
    public static String URL_SEND_CONNECT_DEVICE_LINK = URL_API + "/SendConnectDeviceLink";
    public static String URL_SEND_DRAW_WINNERS_DETAILS = URL_API + "/SendDrawWinnerDetails";
    public static String URL_SEND_INVITE_FRIEND_LINK = URL_API + "/SendInviteFriendLink";

    /**
     * Created lazily by getInstance. The constructor's URL rewriting relies on there being a
     * single construction.
     */
    private static WebLogic instance;
    /**
     * Message code for a failed token fetch. It is passed as msg.what to response handlers and
     * mapped to the authorization error text.
     */
    private final int ERROR_AUTHORIZATION = -99;
    /**
     * Bearer token set by oauth or setStoredToken. The interceptor reads it at request time, and
     * resetAuthorization leaves it in place.
     */
    private String token;
    /**
     * Drives performAuth. It starts UNAUTHORIZED, so the first controlled request triggers oauth
     * unless setStoredToken ran earlier.
     */
    private AuthState authState = AuthState.UNAUTHORIZED;
    /**
     * Callers waiting on the token fetch that is in flight. The list is emptied and every caller
     * notified in one pass when oauth answers.
     */
    private List<OnAuthListener> authClients = new ArrayList<>();
    /**
     * Handlers grouped per client so pauseClient, resumeClient and stopClient can reach the
     * responses of one screen. Entries accumulate until stopClient removes the client.
     */
    private HashMap<INetworkClient, Set<PauseHandler>> responseHandlers = new HashMap<>();

    private WebLogic() {
        // Any build type other than release or alpha, debug included, talks to the test server.
        if (!BuildConfig.BUILD_TYPE.equals("release") && !BuildConfig.BUILD_TYPE.equals("alpha")) {
            URL_SERVER = App.getInstance().getString(R.string.partner_server_test_url);
        } else {
            URL_SERVER = App.getInstance().getString(R.string.partner_server_live_url);
        }

        // Logs the chosen root once, at construction.
        Timber.d("ServerUrl = " + URL_SERVER);

        // Each assignment adds the server root once. The fields are static, so another
        // construction would prefix them again; getInstance's single instance prevents that.
        URL_USER_AUTH = URL_SERVER + URL_USER_AUTH;

        URL_OAUTH = URL_SERVER + URL_OAUTH;
        URL_TOKEN = URL_SERVER + URL_TOKEN;
        URL_TRACKING_ID = URL_SERVER + URL_TRACKING_ID;
        URL_GET_USER_CREDITS = URL_SERVER + URL_GET_USER_CREDITS;
        URL_OAUTH_SUCCESS = URL_SERVER + URL_OAUTH_SUCCESS;
        URL_GET_PARTNERS = URL_SERVER + URL_GET_PARTNERS;
        URL_LOGIN = URL_SERVER + URL_LOGIN;
        URL_LOGIN_FACEBOOK = URL_SERVER + URL_LOGIN_FACEBOOK;
        URL_SIGN_UP = URL_SERVER + URL_SIGN_UP;
        URL_GET_USER = URL_SERVER + URL_GET_USER;
        URL_REDEEM_COINS = URL_SERVER + URL_REDEEM_COINS;
        URL_GET_PURCHASE_HISTORY = URL_SERVER + URL_GET_PURCHASE_HISTORY;
        URL_GET_REDEEM_AMOUNTS = URL_SERVER + URL_GET_REDEEM_AMOUNTS;
        URL_UPDATE_PROFILE = URL_SERVER + URL_UPDATE_PROFILE;
        URL_CHANGE_PASSWORD = URL_SERVER + URL_CHANGE_PASSWORD;
        URL_TRACK_ACTIVITY = URL_SERVER + URL_TRACK_ACTIVITY;
        URL_REBIND_APPLICATION = URL_SERVER + URL_REBIND_APPLICATION;
        URL_TRACK_CAMPAIGN_ACTION = URL_SERVER + URL_TRACK_CAMPAIGN_ACTION;
        URL_GET_CAMPAIGN_URL = URL_SERVER + URL_GET_CAMPAIGN_URL;

        URL_USER_PROFILE = URL_SERVER + URL_USER_PROFILE;
        URL_EDIT_SETTINGS = URL_SERVER + URL_EDIT_SETTINGS;
        URL_PAYMENT_HISTORY = URL_SERVER + URL_PAYMENT_HISTORY;
        URL_SHOP = URL_SERVER + URL_SHOP;
        URL_TERMS_AND_CONDITIONS = URL_SERVER + URL_TERMS_AND_CONDITIONS;
        URL_FORGOT_PASSWORD = URL_SERVER + URL_FORGOT_PASSWORD;
        URL_LOYALTY_REWARDS_REDIRECT = URL_SERVER + URL_LOYALTY_REWARDS_REDIRECT;

        URL_WEB_SIGNOUT = URL_SERVER + URL_WEB_SIGNOUT;
        URL_WEB_PROFILE_CLUB_LOGO = URL_SERVER + URL_WEB_PROFILE_CLUB_LOGO;
        URL_CONTACT_US = URL_SERVER + URL_CONTACT_US;

        URL_PRIZE_WITH_PARAMS = URL_SERVER + URL_PRIZE_WITH_PARAMS;
        URL_PRIZE = URL_SERVER + URL_PRIZE;

        URL_GET_ACTIVE_DRAW = URL_SERVER + URL_GET_ACTIVE_DRAW;
        URL_GET_CHARITIES = URL_SERVER + URL_GET_CHARITIES;
        URL_SET_USER_CHARITY = URL_SERVER + URL_SET_USER_CHARITY;
        URL_ENTER_THE_DRAW = URL_SERVER + URL_ENTER_THE_DRAW;
        URL_GET_PREVIOUS_WINNERS = URL_SERVER + URL_GET_PREVIOUS_WINNERS;
        URL_REWARD_FOR_FACEBOOK_SHARE = URL_SERVER + URL_REWARD_FOR_FACEBOOK_SHARE;
        URL_REWARD_FOR_TWITTER_SHARE = URL_SERVER + URL_REWARD_FOR_TWITTER_SHARE;
        URL_GET_PREVIOUS_DRAW = URL_SERVER + URL_GET_PREVIOUS_DRAW;
        URL_SEND_CONNECT_DEVICE_LINK = URL_SERVER + URL_SEND_CONNECT_DEVICE_LINK;
        URL_SEND_DRAW_WINNERS_DETAILS = URL_SERVER + URL_SEND_DRAW_WINNERS_DETAILS;
        URL_SEND_INVITE_FRIEND_LINK = URL_SERVER + URL_SEND_INVITE_FRIEND_LINK;
    }

    /**
     * Double-checked lazy creation. The outer test skips locking once the instance exists, and the
     * inner test stops two racing first callers from both constructing.
     */
    public static WebLogic getInstance() {
        if (instance == null) {
            synchronized (WebLogic.class) {
                if (instance == null) {
                    instance = new WebLogic();
                }
            }
        }

        return instance;
    }

    /**
     * Turns a handler's msg.what and raw body into text for the user. For ERROR_REQUEST it reads
     * the Message field of a JSON object body. Any exception there, from a non-object body or a
     * missing key, falls back to the body itself, or to the generic text when the body is null or
     * empty. Example: {"Message":"Wrong password"} gives Wrong password, a plain Bad Gateway body
     * gives Bad Gateway, and a null body gives the unknown-error string.
     */
    private String getBrowserNetworkErrorString(int what, String response) {
        String errorMsg = null;
        switch (what) {
            case ERROR_AUTHORIZATION:
                errorMsg = App.getInstance().getString(R.string.error_authorization);
                break;

            case IO_ERROR_REQUEST:
                errorMsg = App.getInstance().getString(R.string.error_unknown);
                break;

            case ERROR_REQUEST:
                try {
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(response);
                    String message = element.getAsJsonObject().get("Message").getAsString();
                    errorMsg = message;
                } catch (Exception ignored) {
                    if (TextUtils.isEmpty(response)) {
                        response = App.getInstance().getString(R.string.error_unknown);
                    }
                    errorMsg = response;
                }
                break;

            case ERROR_CONNECTION_TIMEOUT:
                errorMsg = App.getInstance().getString(R.string.error_connection_timeout);
                break;

            default:
                errorMsg = App.getInstance().getString(R.string.error_unknown);
        }

        return errorMsg;
    }

    /**
     * authorized request interceptor
     */
    RequestInterceptor authorizedRequestInterceptor = new RequestInterceptor() {
        // Runs for every Retrofit request built with this interceptor and reads the token field at
        // that moment. Uploads and push registration therefore carry the latest token without
        // going through performAuth.
        public void intercept(RequestFacade request) {
            request.addHeader("User-Accept", "application/json");
            request.addHeader("X-Requested-With-Accept", "XMLHttpRequest");
            request.addHeader("Authorization", "Bearer " + token);
            // Campaign code and source come from preferences with an empty default, so both
            // headers are sent even when blank.
            request.addHeader("X-Campaign-Code", SharedPreferenceHelper.getString("utm_campaign", ""));
            request.addHeader("X-Campaign-Source", SharedPreferenceHelper.getString("utm_source", ""));

            // The version and user-agent headers are added only when NetworkHelper returns a
            // non-empty value.
            if (!TextUtils.isEmpty(NetworkHelper.getAppVersion())) {
                request.addHeader("X-App-Version", NetworkHelper.getAppVersion());
            }

            if (!TextUtils.isEmpty(NetworkHelper.getUserAgent())) {
                request.addHeader("User-Agent", NetworkHelper.getUserAgent());
            }
        }
    };

    /**
     * Plain JSON accept and content-type headers, with no token or campaign data.
     */
    RequestInterceptor defaultGsonRequestInterceptor = new RequestInterceptor() {
        public void intercept(RequestFacade request) {
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json;charset=UTF-8");
        }
    };

    /**
     * WEB API ****************************************************************************************************
     */
    public void login(ProfileModel profileModel, OnResultWithErrorMessageListener<ProfileModel> listener, INetworkClient client) {
        // Passes a null refID, so the body is just the serialized profile.
        performLogin(URL_LOGIN, profileModel, null, listener, client);
    }

    public void loginFacebook(String token, String expiresIn, String refID, OnResultWithErrorMessageListener<FacebookProfileModel> listener, INetworkClient client) {
        // Same cookie handling as performLogin, but with a body built from the token and its
        // expiry, and with the Facebook Gson for the reply.
        performLoginFacebook(URL_LOGIN_FACEBOOK, token, expiresIn, refID, listener, client);
    }

    public void signUp(ProfileModel profileModel, String refID, OnResultWithErrorMessageListener<ProfileModel> listener, INetworkClient client) {
        // Same flow as login against the sign-up endpoint, with refID added to the body as RefId
        // when non-null.
        performLogin(URL_SIGN_UP, profileModel, refID, listener, client);
    }

    /**
     * Posts the amount to redeem and delivers the parsed RedeemDataModel, or null with mapped
     * error text on failure.
     */
    public void redeemCoins(float coins, final OnResultWithErrorMessageListener<RedeemDataModel> listener, INetworkClient client) {
        JsonObject object = new JsonObject();
        // The amount is sent as a JSON string, not a number: 10f becomes {"Amount":"10.0"} and
        // 2.5f becomes {"Amount":"2.5"}.
        object.addProperty("Amount", String.valueOf(coins));
        String jsonString = GSON.toJson(object);

        sendControlledAuthorizedPostRequest(URL_REDEEM_COINS, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                // A null listener still sends the request; only the result is dropped.
                if (listener != null) {
                    String response = msg.getData().getString("response");

                    if (msg.what == REQUEST_SUCCESS) {
                        RedeemDataModel result = GSON.fromJson(response, RedeemDataModel.class);
                        listener.onResult(result, false, null);
                    } else {
                        // Failures carry no model. An auth failure arrives here with a null
                        // response and maps to the authorization text.
                        listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                    }

                }
            }
        }, client);
    }

    /**
     * Holder for the available redemption amounts
     */
    class RedemptionAmountsHolder {
        /**
         * Maps the AvailableAmounts key of the reply; Gson ignores any other keys.
         */
        @SerializedName("AvailableAmounts")
        List<Float> redemptionAmounts;
    }

    /**
     * Delivers the "AvailableAmounts" list of amounts. A body without that key gives a null list
     * with error false.
     */
    public void getRedemptionAmounts(final OnResultWithErrorMessageListener<List<Float>> listener, INetworkClient client) {
        // Like every controlled request, this goes through performAuth first, so the GET may wait
        // for a token fetch before it is sent.
        sendControlledAuthorizedGetRequest(URL_GET_REDEEM_AMOUNTS, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    String response = msg.getData().getString("response");

                    if (msg.what == REQUEST_SUCCESS) {
                        listener.onResult(GSON.fromJson(response, RedemptionAmountsHolder.class).redemptionAmounts, false, null);
                    } else {
                        listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                    }
                }
            }
        }, client);
    }

    /**
     * Shared by login and signUp. It serializes the profile to a JSON tree so RefId can sit beside
     * its fields, posts it, and on success stores the Set-Cookie value before parsing the returned
     * profile.
     */
    private void performLogin(String url, ProfileModel profileModel, String refID, final OnResultWithErrorMessageListener<ProfileModel> listener, INetworkClient client) {
        String jsonString = null;
        try {
            // The cast needs the profile to serialize to a JSON object. If it does not, the
            // exception is printed and the request still goes out with a null body.
            JsonObject obj = (JsonObject) GSON.toJsonTree(profileModel);
            if (refID != null) {
                obj.addProperty("RefId", refID);
            }
            jsonString = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendControlledAuthorizedPostRequest(url, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    String response = msg.getData().getString("response");
                    if (msg.what == REQUEST_SUCCESS) {
                        // Only the first Set-Cookie header is used. msg.obj is expected to hold
                        // the raw HttpResponse on success.
                        Header header = ((HttpResponse) msg.obj).getFirstHeader("Set-Cookie");

                        // Storing Auth cookie into Android CookieStore to make auth cookie available at Android WebView
                        UserData.getInstance().setAuthCookie(header.getValue());
                        // createInstance comes first because older Android versions need a
                        // CookieSyncManager to exist before CookieManager is used. The cookie is
                        // set for URL_SERVER, so WebView pages on that server share the session.
                        CookieSyncManager.createInstance(App.getInstance());
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setCookie(URL_SERVER, header.getValue());

                        Timber.d("loginResponse " + response);
                        // The body is parsed after the cookie is stored, so the WebView session
                        // already exists when the listener runs.
                        ProfileModel loggedUser = GSON.fromJson(response, ProfileModel.class);
                        listener.onResult(loggedUser, false, null);
                    } else {
                        listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                    }
                }
            }
        }, client);
    }

    private void performLoginFacebook(String url, String token, String expiresIn, String refID, final OnResultWithErrorMessageListener<FacebookProfileModel> listener, INetworkClient client) {
        // Uses org.json. put with a null value removes the key, so a null token, expiresIn or
        // refID is simply left out of the body.
        JSONObject obj = new JSONObject();

        try {
            obj.put("AccessToken", token);
            obj.put("ExpiresIn", expiresIn);
            if (refID != null) {
                obj.put("RefId", refID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendControlledAuthorizedPostRequest(url, obj.toString(), new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    String response = msg.getData().getString("response");
                    if (msg.what == REQUEST_SUCCESS) {
                        Header header = ((HttpResponse) msg.obj).getFirstHeader("Set-Cookie");

                        // Storing Auth cookie into Android CookieStore to make auth cookie available at Android WebView
                        UserData.getInstance().setAuthCookie(header.getValue());
                        CookieSyncManager.createInstance(App.getInstance());
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setCookie(URL_SERVER, header.getValue());

                        // Unlike GSON, GSON_FACEBOOK also fills transient fields of the model.
                        FacebookProfileModel loggedUser = GSON_FACEBOOK.fromJson(response, FacebookProfileModel.class);
                        listener.onResult(loggedUser, false, null);
                    } else {
                        listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                    }
                }
            }
        }, client);
    }

    /**
     * Delivers the partner list or null with error true. This listener type carries no error
     * message.
     */
    public void getPartners(final OnResultListener<List<PartnerModel>> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_PARTNERS, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        if (response != null) {
                            // The body must be a JSON object. Its Partners member holds the array,
                            // and other top-level keys are ignored.
                            JsonElement partnersArray = new JsonParser().parse(response).getAsJsonObject().get("Partners");
                            // TypeToken carries the element type past erasure, so Gson builds
                            // PartnerModel objects rather than maps.
                            Type listType = new TypeToken<ArrayList<PartnerModel>>() {
                            }.getType();
                            // A body without Partners gives a null element, which Gson turns into
                            // a null list reported with error false.
                            List<PartnerModel> partners = GSON.fromJson(partnersArray, listType);
                            listener.onResult(partners, false);
                        } else {
                            listener.onResult(null, true);
                        }
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);

    }


    public void getPurchaseHistory(final OnResultListener<PurchaseHistoryContainerModel> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_PURCHASE_HISTORY, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        // A local Gson with the same date pattern as GSON.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        // A null or empty body makes Gson return null, which is reported as an
                        // error.
                        PurchaseHistoryContainerModel purchaseHistory = gson.fromJson(response, PurchaseHistoryContainerModel.class);
                        if (purchaseHistory != null) {
                            // Pending and confirmed lists are sorted in place with DateComparator
                            // before delivery. Redeem codes are sorted only when the reply
                            // contains that list.
                            Collections.sort(purchaseHistory.getPendingCoins(), new DateComparator());
                            Collections.sort(purchaseHistory.getConfirmedCoins(), new DateComparator());
                            if (purchaseHistory.getRedeemCodes() != null) {
                                Collections.sort(purchaseHistory.getRedeemCodes(), new DateComparator());
                            }
                            listener.onResult(purchaseHistory, false);
                        } else {
                            listener.onResult(null, true);
                        }
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);
    }

    public void getWallet(final OnResultListener<CreditsModel> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_USER_CREDITS, new PauseHandler() {
            @Override
            protected void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        // The whole wallet body maps onto CreditsModel. Failures report error true
                        // without a message.
                        CreditsModel mCredit = GSON.fromJson(response, CreditsModel.class);
                        listener.onResult(mCredit, false);
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);
    }

    public void getUserTrackingId(final OnResultListener<String> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_TRACKING_ID, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        // Reads only the Id key through IdHolder and passes that string to the
                        // listener.
                        IdHolder holder = GSON.fromJson(response, IdHolder.class);
                        listener.onResult(holder.Id, false);
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);
    }

    public void getUser(final OnResultListener<ProfileModel> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_USER, new PauseHandler() {
            @Override
            protected void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        // As with getWallet, the whole body is the model.
                        ProfileModel user = GSON.fromJson(response, ProfileModel.class);
                        listener.onResult(user, false);
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);
    }


    public void trackActivity(TrackActivityModel trackActivityModel, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        // The model is serialized as it stands. On success the reply body is ignored and the
        // listener gets null.
        String jsonString = GSON.toJson(trackActivityModel);
        // There is no null check on the listener here, nor in the other posts below that have no
        // result, so each needs a non-null listener.
        sendControlledAuthorizedPostRequest(URL_TRACK_ACTIVITY, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void changePassword(ChangePasswordModel changePasswordModel, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        String jsonString = GSON.toJson(changePasswordModel);
        sendControlledAuthorizedPostRequest(URL_CHANGE_PASSWORD, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    // Success carries no data. A rejection reaches the caller as the Message text
                    // of the error body when that body is a JSON object.
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void updateUser(ProfileModel userProfile, final OnResultWithErrorMessageListener<ProfileModel> listener, INetworkClient client) {
        String jsonString = GSON.toJson(userProfile);

        sendControlledAuthorizedPostRequest(URL_UPDATE_PROFILE, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    // A local Gson equal to GSON reads the returned profile, which the listener
                    // receives as the updated user.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                    ProfileModel user = gson.fromJson(response, ProfileModel.class);
                    listener.onResult(user, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void rebindApplication(RebindApplicationModel model, final OnResultWithErrorMessageListener<RebindResponseModel> listener, INetworkClient client) {
        String jsonString = GSON.toJson(model);

        sendControlledAuthorizedPostRequest(URL_REBIND_APPLICATION, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                // The body is parsed even on failure, so the caller can get the server's model
                // together with error true and the mapped message. A body that is not JSON, such
                // as an error page, leaves the model null.
                RebindResponseModel model = null;
                if (response != null) {
                    try {
                        model = GSON.fromJson(response, RebindResponseModel.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(model, false, null);
                } else {
                    listener.onResult(model, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void trackCampaignAction(CampaignRequestModel model, final OnResultWithErrorMessageListener<Object> listener, INetworkClient client) {
        String jsonString = GSON.toJson(model);

        sendControlledAuthorizedPostRequest(URL_TRACK_CAMPAIGN_ACTION, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                // Gson parses into generic structures: objects become maps, arrays become lists
                // and numbers become doubles. The parsed body is passed on both success and
                // failure.
                Object o = null;
                if (response != null) {
                    o = GSON.fromJson(response, Object.class);
                }
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(o, false, null);
                } else {
                    listener.onResult(o, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void getCampaignUrl(String code, final OnResultListener<String> listener, INetworkClient client) {
        // The code is appended exactly as given, so callers pass a value already fit for a query
        // string. For code ABC the request goes to the campaign endpoint with ?code=ABC.
        sendControlledAuthorizedGetRequest(URL_GET_CAMPAIGN_URL + "?code=" + code, new PauseHandler() {
            @Override
            protected void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        CampaignUrlModel url = GSON.fromJson(response, CampaignUrlModel.class);
                        // A successful reply without a URL gives null with error false, so callers
                        // can tell "no campaign URL" apart from a failed request.
                        if (url != null && url.getUrl() != null) {
                            listener.onResult(url.getUrl(), false);
                        } else {
                            listener.onResult(null, false);
                        }
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);
    }

    public void getActiveDraw(final OnResultListener<DrawModel> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_ACTIVE_DRAW, new PauseHandler() {
            @Override
            protected void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        // The whole body is the active draw model; failures report error true.
                        DrawModel draw = GSON.fromJson(response, DrawModel.class);
                        listener.onResult(draw, false);
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);
    }

    public void getCharities(final OnResultListener<CharityModel> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_CHARITIES, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        // A successful reply with no body is treated as an error.
                        if (response != null) {
                            CharityModel charity = GSON.fromJson(response, CharityModel.class);
                            listener.onResult(charity, false);
                        } else {
                            listener.onResult(null, true);
                        }
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        }, client);
    }

    public void setUserCharity(SetCharityModel model, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        // Posts the serialized charity choice and reports only success or the mapped error.
        String jsonString = GSON.toJson(model);
        sendControlledAuthorizedPostRequest(URL_SET_USER_CHARITY, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void getPreviousDraw(final OnResultWithErrorMessageListener<DrawPreviousModel> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_PREVIOUS_DRAW, new PauseHandler() {
            @Override
            protected void processMessage(Message msg) {
                if (listener != null && msg.getData() != null) {
                    String response = msg.getData().getString("response");

                    // Success reports an empty string as the message rather than null, unlike most
                    // methods here.
                    if (msg.what == REQUEST_SUCCESS) {
                        DrawPreviousModel draw = GSON.fromJson(response, DrawPreviousModel.class);
                        listener.onResult(draw, false, "");
                    } else {
                        listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                    }
                }
            }
        }, client);
    }

    public void sendInviteFriendLink(SendInviteFriendLinkModel model, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        // Posts the serialized invitation model. The reply body is read only to build an error
        // message.
        String jsonString = GSON.toJson(model);
        sendControlledAuthorizedPostRequest(URL_SEND_INVITE_FRIEND_LINK, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void sendDrawWinnerDetails(SendDrawWinnerDetailsModel model, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        // Same pattern for the winner's details: the reply matters only on failure.
        String jsonString = GSON.toJson(model);
        sendControlledAuthorizedPostRequest(URL_SEND_DRAW_WINNERS_DETAILS, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void sendConnectDeviceLink(SendConnectDeviceLinkModel model, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        // Same pattern for the connect-device link request.
        String jsonString = GSON.toJson(model);
        sendControlledAuthorizedPostRequest(URL_SEND_CONNECT_DEVICE_LINK, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void rewardForFacebookShare(RewardForFacebookShareModel model, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        // Same pattern for the share reward; a successful post gives the listener null with error
        // false.
        String jsonString = GSON.toJson(model);

        sendControlledAuthorizedPostRequest(URL_REWARD_FOR_FACEBOOK_SHARE, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }

    public void rewardForTwitterShare(RewardForTwitterShareModel model, final OnResultWithErrorMessageListener<Void> listener, INetworkClient client) {
        // Same pattern as the Facebook share reward, against its own endpoint.
        String jsonString = GSON.toJson(model);

        sendControlledAuthorizedPostRequest(URL_REWARD_FOR_TWITTER_SHARE, jsonString, new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                String response = msg.getData().getString("response");
                if (msg.what == REQUEST_SUCCESS) {
                    listener.onResult(null, false, null);
                } else {
                    listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                }
            }
        }, client);
    }


    public void getPreviousWinners(final OnResultWithErrorMessageListener<PreviousWinnersModel> listener, INetworkClient client) {
        sendControlledAuthorizedGetRequest(URL_GET_PREVIOUS_WINNERS, new PauseHandler() {
            @Override
            protected void processMessage(Message msg) {
                if (listener != null) {
                    if (msg.what == REQUEST_SUCCESS) {
                        String response = msg.getData().getString("response");
                        PreviousWinnersModel draw = GSON.fromJson(response, PreviousWinnersModel.class);
                        listener.onResult(draw, false, "");
                    } else {
                        // Failures pass an empty message instead of the mapped error text, so the
                        // caller gets no server message here.
                        listener.onResult(null, true, "");
                    }
                }
            }
        }, client);
    }

    public void enterTheDraw(final OnResultWithErrorMessageListener<EnterTheDrawResponseModel> listener, INetworkClient client) {
        // Posts an empty string as the body, so the request carries only the auth and default
        // headers.
        sendControlledAuthorizedPostRequest(URL_ENTER_THE_DRAW, "", new PauseHandler() {
            @Override
            public void processMessage(Message msg) {
                if (listener != null) {
                    String response = msg.getData().getString("response");
                    if (msg.what == REQUEST_SUCCESS) {
                        EnterTheDrawResponseModel draw = GSON.fromJson(response, EnterTheDrawResponseModel.class);
                        listener.onResult(draw, false, null);
                    } else {
                        listener.onResult(null, true, getBrowserNetworkErrorString(msg.what, response));
                    }
                }
            }
        }, client);
    }

    /**
     * Upload user avatar to the server
     *
     * @param avatarFile The file with avatar
     */
    public void uploadUserAvatar(@NotNull File avatarFile, String mimetype, retrofit.Callback<ProfileModel> onResultListener) {
        // A new RestAdapter is built for each call. It skips performAuth, so the upload carries
        // whatever token the interceptor finds, and that token needs to be set beforehand.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL_SERVER)
                .setRequestInterceptor(authorizedRequestInterceptor)
                .setConverter(new GsonConverter(WebLogic.GSON))
                .build();
        // create returns a Retrofit proxy whose methods turn the interface annotations into HTTP
        // calls.
        WebLogicController controller = restAdapter.create(WebLogicController.class);
        // TypedFile sends the file with the given MIME type as the multipart part named photo.
        // Retrofit 1 on Android delivers the callback on the main thread with the parsed profile.
        controller.uploadImageRetrofit(new TypedFile(mimetype, avatarFile), onResultListener);
    }

    /**
     * Register device to receive push notifications
     */
    public void registerDeviceID(String deviceTypeId, String deviceToken, retrofit.Callback<MobileDeviceModel> callback) {
        Timber.v("registerDeviceID");
        // Debug builds alone log the request and response, headers included, to logcat under the
        // "Retrofit" tag.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL_SERVER)
                .setRequestInterceptor(authorizedRequestInterceptor)
                .setConverter(new GsonConverter(WebLogic.GSON))
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("Retrofit"))
                .build();
        WebLogicController controller = restAdapter.create(WebLogicController.class);
        // Both values go out as the form fields MobileDeviceTypeId and DeviceToken to the
        // push-link path under URL_SERVER.
        controller.registerDeviceID(deviceTypeId, deviceToken, callback);
    }


    /**
     * Unregister device from push notifications
     */
    public void unRegisterDeviceID(String deviceTypeId, String deviceToken, retrofit.Callback<MobileDeviceModel> callback) {
        // Mirrors registerDeviceID, with the unlink path and the same debug-only logging.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(URL_SERVER)
                .setRequestInterceptor(authorizedRequestInterceptor)
                .setConverter(new GsonConverter(WebLogic.GSON))
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("Retrofit"))
                .build();
        WebLogicController controller = restAdapter.create(WebLogicController.class);
        controller.unregisterDeviceID(deviceTypeId, deviceToken, callback);
    }

    /**
     * GOOGLE REQUESTS ******************************************************************************************************
     */
    public void suggestionQuery(String query, final OnResultListener<ArrayList<String>> listener) {
        String s = query;

        try {
            // URL-encodes the query for a query string, so new york becomes new+york and & becomes
            // %26. The raw text is kept only if the encoding is refused.
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The encoded text is appended straight to the suggestion_url resource.
        String suggestQuery = App.getInstance().getString(R.string.suggestion_url) + s;
        // Goes straight to sendGetRequest, with no token, no performAuth and no client
        // registration, so pauseClient never affects it. new Handler() binds to the calling
        // thread's Looper, so the caller needs a thread that has one.
        sendGetRequest(suggestQuery, NetworkHelper.getRequestHeaders(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Responses other than success never reach the listener.
                if (msg.what == REQUEST_SUCCESS) {
                    String response = msg.getData().getString("response");
                    if (response != null) {
                        try {
                            ArrayList<String> suggestions = new ArrayList<String>();
                            // The reply is a JSON array whose second element is the list of
                            // suggestions. For ["new y", ["new york", "new yorker"]] the listener
                            // gets those two strings in order.
                            JSONArray arr = new JSONArray(response).getJSONArray(1);
                            for (int i = 0; i < arr.length(); i++) {
                                suggestions.add(arr.getString(i));
                            }
                            listener.onResult(suggestions, false);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onResult(null, true);
                        }
                    } else {
                        listener.onResult(null, true);
                    }
                }
            }
        });
    }

    /**
     * Marks the session authorized, so performAuth hands out this token without calling oauth.
     */
    public void setStoredToken(String token) {
        this.token = token;
        this.authState = AuthState.AUTHORIZED;
    }

    /**
     * Drops a token the server no longer accepts, so the next request authorizes anew.
     */
    public void resetAuthorization() {
        // Leaves the token field as it is; only the state changes.
        authState = AuthState.UNAUTHORIZED;
    }

    /**
     * Checks only the token field, not authState, so it stays true after resetAuthorization.
     */
    public boolean isAuthorized() {
        return token != null;
    }

    /**
     * Authorizes first, then posts with headers built from the token handed to the callback. On
     * auth failure the handler gets a bare Message with what ERROR_AUTHORIZATION, through a direct
     * handleMessage call on the current thread. Its data bundle is empty, so the response string
     * is null and the mapped text is the authorization error.
     */
    private void sendControlledAuthorizedPostRequest(final String url, final String jsonString, final PauseHandler handler, INetworkClient client) {
        performAuth(new OnAuthListener() {
            @Override
            public void onOAuth(String token, boolean error) {
                if (!error) {
                    // The handler is registered with the client only on this path, once a token
                    // exists.
                    sendControlledPostRequest(url, jsonString, NetworkHelper.getRequestHeadersWithToken(token), handler, client);
                } else {
                    Message msg = new Message();
                    msg.what = ERROR_AUTHORIZATION;
                    handler.handleMessage(msg);
                }
            }
        });
    }

    /**
     * Same as the POST variant, except that the auth failure is posted with sendMessage, so it
     * arrives later through the handler's own queue.
     */
    private void sendControlledAuthorizedGetRequest(final String url, final PauseHandler handler, INetworkClient client) {

        performAuth(new OnAuthListener() {
            @Override
            public void onOAuth(String token, boolean error) {
                if (!error) {
                    sendControlledGetRequest(url, NetworkHelper.getRequestHeadersWithToken(token), handler, client);
                } else {
                    Message msg = new Message();
                    msg.what = ERROR_AUTHORIZATION;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Hands a token to the listener either now or after a fetch. AUTHORIZED calls it at once.
     * UNAUTHORIZED and ERROR queue it, switch to IN_PROCESS and start oauth, while IN_PROCESS only
     * queues it. Example: three requests while unauthorized. The first starts oauth, the next two
     * queue, and one reply serves all three with the same token and error flag.
     */
    public void performAuth(OnAuthListener listener) {
        Timber.v("PERFORM AUTH");
        switch (authState) {
            case AUTHORIZED:
                Timber.v("AUTHORIZED AUTH");
                Timber.v("TOKEN " + token);
                listener.onOAuth(token, false);
                // The token is written to preferences after the listener has run, on every
                // authorized call.
                SharedPreferenceHelper.storeToken(token);
                break;
            case ERROR:
            case UNAUTHORIZED:
                Timber.v("ERROR/UNAUTHORIZED AUTH");
                authClients.add(listener);
                authState = AuthState.IN_PROCESS;
                oauth(new OnAuthListener() {
                    @Override
                    public void onOAuth(String token, boolean error) {
                        // After a failure the state becomes ERROR, so the next call starts a fresh
                        // oauth instead of queueing behind a finished one.
                        authState = error ? AuthState.ERROR : AuthState.AUTHORIZED;
                        // The queue is copied and cleared before anyone is notified, because a
                        // listener may call performAuth again. That call then adds to the fresh
                        // list instead of the one being iterated.
                        List<OnAuthListener> clients = new ArrayList<>(authClients);
                        authClients.clear();
                        for (OnAuthListener client : clients) {
                            client.onOAuth(token, error);
                        }
                    }
                });
                break;
            case IN_PROCESS:
                Timber.v("IN_PROCESS AUTH");
                authClients.add(listener);
                break;
        }
    }

    /**
     * Returns the field as it is: null before the first fetch, and possibly a rejected token after
     * resetAuthorization.
     */
    public String getOAuthToken() {
        return token;
    }

    /**
     * States of the token fetch: IN_PROCESS while oauth runs, ERROR after a failed fetch,
     * AUTHORIZED once a token is held, and UNAUTHORIZED at start or after a reset.
     */
    private enum AuthState {
        IN_PROCESS,
        UNAUTHORIZED,
        ERROR,
        AUTHORIZED
    }

    /**
     * Requests an authorization with response_type token and reads the token from the URL where
     * the request ends. The handler is bound to the main Looper, so the listener, and with it the
     * state change in performAuth, runs on the main thread.
     */
    private void oauth(final OnAuthListener listener) {
        final List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("response_type", "token"));
        params.add(new BasicNameValuePair("client_id", App.getInstance().getString(R.string.client_id)));
        // URLEncodedUtils percent-encodes each value, so the colon and slashes of the redirect URI
        // are escaped in the query string.
        params.add(new BasicNameValuePair("redirect_uri", URL_OAUTH_SUCCESS));
        params.add(new BasicNameValuePair("scope", "userdata"));

        List<NameValuePair> headers = null;

        // The campaign cookie, when present, is sent as the only header. Otherwise headers stay
        // null.
        String campaignCookie = App.getInstance().getCampaignCookie();

        if (campaignCookie != null) {
            headers = new ArrayList<>();
            headers.add(new BasicNameValuePair("Cookie", campaignCookie));
        }

        String paramString = URLEncodedUtils.format(params, "utf-8");

        sendGetRequest(URL_OAUTH + "?" + paramString, headers, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The access token is returned in the redirect url. A final URL without it, such
                // as a login page, is an error.
                String codeUrl = msg.getData().getString("url");
                if (msg.what == REQUEST_SUCCESS && codeUrl != null && codeUrl.contains("access_token=")) {
                    // Takes the text after access_token= up to the first &. For a URL ending in
                    // #access_token=abc123&token_type=bearer the token is abc123, and with no &
                    // the rest of the URL is used. The field is set before the listener runs; a
                    // failed fetch leaves the old value.
                    token = codeUrl.substring(codeUrl.indexOf("access_token=") + "access_token=".length(), codeUrl.length()).split("&")[0];
                    if (listener != null) {
                        listener.onOAuth(token, false);
                    }
                } else {
                    if (listener != null) {
                        listener.onOAuth(null, true);
                    }
                }
            }
        });
    }

    /**
     * Pauses every handler registered for the client and ignores unknown clients. Handlers whose
     * responses have already arrived are paused too, since they stay in the set.
     */
    public void pauseClient(INetworkClient client) {
        Set<PauseHandler> handlers = responseHandlers.get(client);
        if (handlers != null) {
            for (PauseHandler runningHandler : handlers) {
                runningHandler.pause();
            }
        }
    }

    /**
     * Resumes the same set; what happens to held messages is up to PauseHandler.
     */
    public void resumeClient(INetworkClient client) {
        Set<PauseHandler> handlers = responseHandlers.get(client);
        if (handlers != null) {
            for (PauseHandler pausedHandler : handlers) {
                pausedHandler.resume();
            }
        }
    }

    /**
     * Only forgets the client's handlers. Requests in flight still deliver to them, but later
     * pause and resume calls no longer reach them.
     */
    public void stopClient(INetworkClient client) {
        responseHandlers.remove(client);
    }

    /**
     * The handler is registered before sending, so a pause issued right after the call already
     * covers this response.
     */
    protected void sendControlledGetRequest(String url, List<NameValuePair> headers, PauseHandler handler, INetworkClient client) {
        rememberHandler(handler, client);
        super.sendGetRequest(url, headers, handler);
    }

    /**
     * PUT counterpart with the same registration step.
     */
    protected void sendControlledPutRequest(String url, String jsonString, List<NameValuePair> headers, PauseHandler handler, INetworkClient client) {
        rememberHandler(handler, client);
        super.sendPutRequest(url, jsonString, headers, handler);
    }

    /**
     * POST counterpart; every authorized post reaches the server through here.
     */
    protected void sendControlledPostRequest(String url, String jsonString, List<NameValuePair> headers, PauseHandler handler, INetworkClient client) {
        rememberHandler(handler, client);
        super.sendPostRequest(url, jsonString, headers, handler);
    }

    /**
     * The set is a HashSet, so a handler registered twice is kept once. A null client is a valid
     * HashMap key and groups all such handlers together. Clients match by equals and hashCode,
     * which is identity unless an implementation overrides them.
     */
    private void rememberHandler(PauseHandler handler, INetworkClient client) {
        Set<PauseHandler> clientHandlers = responseHandlers.get(client);
        if (clientHandlers == null) {
            clientHandlers = new HashSet<>();
        }
        clientHandlers.add(handler);
        // The put is needed only for a newly created set, and it is harmless for an existing one.
        responseHandlers.put(client, clientHandlers);
    }

    /**
     * Gson target for the tracking-id reply; only the Id key is read.
     */
    class IdHolder {
        @SerializedName("Id")
        private String Id;
    }

    /**
     * Retrofit 1 interface. Each void method with a Callback runs asynchronously and reports
     * through that callback, and paths resolve against the adapter's endpoint.
     */
    interface WebLogicController {
        /**
         * The query value q is appended after the fixed client parameter.
         */
        @GET("/complete/search?client=chrome")
        void getGoogleSuggestions(@Query("q") String query, retrofit.Callback<List<String>> callback);

        /**
         * Register the device ID for push notifications
         */
        @FormUrlEncoded
        @POST(URL_REGISTER_PUSH_DEVICE)
        void
        registerDeviceID(@Field("MobileDeviceTypeId") String deviceTypeId,
                         @Field("DeviceToken") String deviceToken,
                         retrofit.Callback<MobileDeviceModel> callback);

        /**
         * Unregister the device ID from push notifications
         */
        @FormUrlEncoded
        @POST(URL_UNREGISTER_PUSH_DEVICE)
        void
        unregisterDeviceID(@Field("MobileDeviceTypeId") String deviceTypeId,
                           @Field("DeviceToken") String deviceToken,
                           retrofit.Callback<MobileDeviceModel> callback);

        /**
         * Multipart upload with a single part named photo.
         */
        @Multipart
        @POST(URL_UPLOAD_IMAGE)
        void uploadImageRetrofit(@Part("photo") TypedFile typedFile, retrofit.Callback<ProfileModel> callback);
    }

    /**
     * Marker type used only as the key that groups response handlers for pausing, resuming and
     * stopping.
     */
    public interface INetworkClient {
    }


}
