/*
 * Runs the login entry screen, offering Facebook login, navigation to email sign-up or sign-in,
 * the terms page, or skipping login. A Facebook success shows a progress dialog and fetches the
 * account email with a Graph "me" request. Only after that request completes does it send the
 * token to WebLogic.loginFacebook. The server result then comes back through FacebookLoginListener
 * into onLoginResult, which stores the user, saves the email and tells the host activity. The
 * Graph callback and onLoginResult share lastLoggedEmail. When there is no network, the Facebook
 * branch shows an offline overlay instead, and a back press hides it.
 */
package com.renronor.browser.app.fragments.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.ILoginableActivity;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.TermsAndConditionsActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.ProgressDialogFragment;
import com.renronor.browser.app.fragments.browser.OfflineFragment;
import com.renronor.browser.app.models.FacebookProfileModel;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.support.helpers.DialogHelper;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import java.util.Arrays;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Screen-level clicks all go through onClick, keyed on view id; the Facebook flow is driven by the
 * callback registered in onCreateView.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LoginFragment.class.getSimpleName();
    private static final String ATTRIBUTE_EXPIRES = "expires";

    /**
     * Progress dialog added when Facebook reports success and dismissed in onLoginResult; a new
     * instance replaces it on every onCreateView.
     */
    ProgressDialogFragment taskFragment;
    private Button bFacebook;
    private View viewOffline;
    private Fragment fragment_signIn;
    private Fragment fragment_signUp;

    private String lastLoggedEmail;//email of the Facebook account, saved after a successful login

    /**
     * One listener instance per fragment, handed to every loginFacebook call so results route back
     * into onLoginResult.
     */
    private FacebookLoginListener mFacebookLoginListener = new FacebookLoginListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_login_new, container, false);

        // Created before the callback is registered, because the success handler adds this same
        // instance.
        taskFragment = new ProgressDialogFragment();

        //Facebook callback manager
        LoginActivity act = (LoginActivity) getActivity();
        // The cast assumes the host is a LoginActivity; its callback manager is what delivers the
        // result of logInWithReadPermissions to this callback.
        LoginManager.getInstance().registerCallback(act.getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Timber.v("Facebook onSuccess.");

                        // commitAllowingStateLoss lets the dialog be added even if the activity
                        // state was already saved, where a plain commit would throw.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(taskFragment, "ProgressLogin").commitAllowingStateLoss();

                        final AccessToken token = loginResult.getAccessToken();
                        // Referral value taken from shared preferences under "utm_content"; null
                        // when it was never stored, and passed on as-is.
                        final String refId = SharedPreferenceHelper.getString("utm_content", null);

                        Timber.v("Facebook onSuccess. Token received.");

                        // Asks the Graph API for the logged-in user's profile so the email can be
                        // recorded; the server login waits for this to finish.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // On a Graph error the email is not updated, so
                                        // lastLoggedEmail keeps whatever it held before, possibly
                                        // null.
                                        if (response.getError() == null) {
                                            lastLoggedEmail = object.optString("email");
                                            Timber.v("Facebook email: " + lastLoggedEmail);
                                        }

                                        // Server login runs whether or not the Graph request
                                        // failed; the result arrives asynchronously in
                                        // mFacebookLoginListener.
                                        WebLogic.getInstance().loginFacebook(token.getToken(),
                                                "540000", refId,
                                                mFacebookLoginListener, LoginFragment.this);
                                    }
                                });
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // The progress dialog is only added on success, so cancel has nothing to
                        // dismiss and just logs.
                        Timber.v("Facebook onCancel.");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Errors are only logged; the user gets no dialog from this path.
                        Timber.v("Facebook onError. Exception: "+exception.toString());
                    }
                });

        bFacebook = (Button) parentView.findViewById(R.id.button_facebook);

        final View button_signUp = parentView.findViewById(R.id.button_signUp);
        final View button_skip = parentView.findViewById(R.id.skip_start_browsing_layout);
        final View button_signIn = parentView.findViewById(R.id.already_a_member_clickable);
        viewOffline = parentView.findViewById(R.id.fragmentContainer_offline);
        final View lTermsAndConditions = parentView.findViewById(R.id.bottom);

        final TextView title = (TextView) parentView.findViewById(R.id.title);
        // The club name string fills the placeholder in the title format string; the description
        // below works the same way.
        title.setText(getString(R.string.login_club_browser, getString(R.string.club_name)));

        final TextView description = (TextView) parentView.findViewById(R.id.description);
        description.setText(getString(R.string.login_earn_win_support, getString(R.string.club_name)));

        final TextView textView_termsConditions = (TextView) parentView.findViewById(R.id.textView_terms_and_conditions);
        // Html.fromHtml renders markup embedded in the string resource, which is why these texts
        // aren't set directly.
        textView_termsConditions.setText(Html.fromHtml(getString(R.string.terms_and_conditions_registration)));

        final TextView tvSignIn = (TextView) parentView.findViewById(R.id.text_already_a_member);
        tvSignIn.setText(Html.fromHtml(getString(R.string.already_a_member)));

        final TextView tvSkipAndBrowse = (TextView) parentView.findViewById(R.id.text_skip_and_start_browsing);
        tvSkipAndBrowse.setText(Html.fromHtml(getString(R.string.skip_and_start_browsing)));

        bFacebook.setOnClickListener(this);
        button_signUp.setOnClickListener(this);
        button_skip.setOnClickListener(this);
        button_signIn.setOnClickListener(this);
        lTermsAndConditions.setOnClickListener(this);

        // Places the offline fragment inside the container that viewOffline shows and hides.
        OfflineFragment.addOfflineFragment(this, R.id.fragmentContainer_offline);

        return parentView;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        // Each navigation branch waits 200 ms before acting, giving the click feedback time to
        // show.
        if (viewId == R.id.skip_start_browsing_layout) {

            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(activity.getString(R.string.ga_category_login))
                    .setAction(activity.getString(R.string.ga_action_skip_and_browse)));
            // skip login and return to main activity
            if(getActivity() instanceof LoginActivity) {
                // Inside this branch viewId always equals the skip id, so onLogin always receives
                // true here.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((LoginActivity) getActivity()).onLogin(viewId == R.id.skip_start_browsing_layout);
                    }
                }, 200);

            } else {
                // When hosted elsewhere, skipping simply returns to the previous screen.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        popBackStack();
                    }
                }, 200);
            }


        } else if (viewId == R.id.button_signUp) {

            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(activity.getString(R.string.ga_category_login))
                    .setAction(activity.getString(R.string.ga_action_signup)));
            // move to SignUpFragment
            if (fragment_signUp == null) {
                fragment_signUp = new SignUpFragment();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    replaceFragment(fragment_signUp, true);
                }
            }, 200);


        } else if (viewId == R.id.already_a_member_clickable) {

            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(activity.getString(R.string.ga_category_login))
                    .setAction(activity.getString(R.string.ga_action_sign_in)));
            // move to SignInFragment
            if (fragment_signIn == null) {
                // Same lazy reuse as the sign-up fragment.
                fragment_signIn = new SignInFragment();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    replaceFragment(fragment_signIn, true);
                }
            }, 200);


        } else if (viewId == R.id.button_facebook || viewId == R.id.button_retry) {

            // Try login to Facebook account
            if (NetworkHelper.isOnline()) {
                // Hides any offline overlay left from an earlier failed attempt before starting.
                viewOffline.setVisibility(View.GONE);

                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                        .setCategory(activity.getString(R.string.ga_category_login))
                        .setAction(activity.getString(R.string.ga_action_facebook)));

                // Opens the Facebook login asking for email and friends permissions; the outcome
                // reaches the callback registered in onCreateView.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                        Arrays.asList("email", "user_friends"));

            } else {
                // Offline: records a screen hit as the offline screen and shows the overlay;
                // onBackPressed can hide it again.
                GoogleAnalyticsHelper.onScreenHit(OfflineFragment.class);
                viewOffline.setVisibility(View.VISIBLE);
            }

        } else if (viewId == R.id.bottom) {
            // Terms page opens after the same 200 ms delay as the other navigation.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getActivity(), TermsAndConditionsActivity.class));
                }
            }, 200);

        }
    }

    /** Facebook login handler */
    private class FacebookLoginListener implements
            OnResultWithErrorMessageListener<FacebookProfileModel> {
        @Override
        public void onResult(FacebookProfileModel result, boolean error, String errorMessage) {
            // A null result gives false for the new-user flag instead of dereferencing it.
            onLoginResult(result, error, errorMessage,
                    result != null && result.isNewUser());

        }
    }

    /** Handle result of the server login with the Facebook token */
    private void onLoginResult(final ProfileModel result, final boolean error,
                               final String errorMessage, final boolean isNewFacebookUser) {
        // Dismisses only while attached; the next check then returns early when detached, so no
        // login state is stored and the host is not notified.
        if (taskFragment != null && isAdded()) {
            taskFragment.dismissAllowingStateLoss();
        }
        if (!isAdded()) {
            return;
        }

        // Success path: stores the profile in UserData, then saves the email captured by the Graph
        // callback, which may be null if that request failed.
        if (!error) {

            // Save login data in UserData class
            UserData.getInstance().performLogin(result);

            // Show success login message
            Toast.makeText(App.getInstance(), R.string.login_successfully, Toast.LENGTH_SHORT)
                    .show();
            // Runs after performLogin so the saved email belongs to a completed login; the host
            // activity must implement ILoginableActivity for the call below.
            App.getInstance().saveLastLoggedFacebook(lastLoggedEmail);

            // Go back to main activity
            ((ILoginableActivity) getActivity()).onLogin(true);
        } else {

            // Log out of Facebook
            LoginManager.getInstance().logOut();
            Timber.v("Login FAILED");
            // Show alert error message
            DialogHelper
                    .buildOkDialog(getActivity(),
                            activity.getString(R.string.error_login_failed),
                            errorMessage)
                    .show();
        }
    }

    @Override
    public String getGAScreenName() {
        // Screen name reported to analytics comes from a string resource.
        return getString(R.string.ga_screen_login);
    }

    /**
     * Returns true only when the offline overlay was visible and has been hidden; otherwise the
     * host handles back.
     */
    @Override
    public boolean onBackPressed() {

        boolean isConsumed = false;

        if (viewOffline.getVisibility() == View.VISIBLE) {
            // Remove offline dialog
            isConsumed = true;
            viewOffline.setVisibility(View.GONE);
        }

        return isConsumed;
    }


}
