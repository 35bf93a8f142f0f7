/*
 * Runs the email and password sign-in screen. On creation it prefills the email saved in the
 * "user_settings" preferences. signIn validates both fields, checks the network, shows a progress
 * dialog and after 200 ms sends the credentials to WebLogic.login, with this fragment as listener.
 * onResult dismisses the dialog. On success it saves the email, stores the profile in UserData and
 * notifies the host activity. On failure it shows an error dialog, replacing one known server
 * message with a localized text. The keyboard actions chain the fields: an action in the email
 * field moves focus to password, and an action in the password field submits.
 */
package com.renronor.browser.app.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.ForgotPasswordActivity;
import com.renronor.browser.app.activities.ILoginableActivity;
import com.renronor.browser.app.activities.TermsAndConditionsActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.ProgressDialogFragment;
import com.renronor.browser.app.fragments.browser.OfflineFragment;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.support.Utils;
import com.renronor.browser.app.support.helpers.DialogHelper;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;

/**
 * Acts as its own result listener for WebLogic.login, so onResult receives the server reply.
 */
public class SignInFragment extends BaseFragment implements View.OnClickListener,
        OnResultWithErrorMessageListener<ProfileModel> {

    /**
     * Key in the "user_settings" preferences; written after a successful sign-in and read to
     * prefill the email field.
     */
    public static final String PREFERENCE_LAST_LOGIN_EMAIL = "loginEmail";

    ProgressDialogFragment taskFragment;
    private View viewOffline;
    private EditText editText_email;
    private EditText editText_password;
    /**
     * Opened in onCreateView and reused in onResult to save the email, so onResult depends on the
     * view having been created.
     */
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        final View rlBack = parentView.findViewById(R.id.back);
        final View button_signIn = parentView.findViewById(R.id.button_signIn);

        LinearLayout layoutForgotPassword = (LinearLayout) parentView.findViewById(R.id.forgot_your_password_clickable);
        final TextView button_forgotPassword = (TextView) parentView.findViewById(R.id.textView_forgotPassword);

        editText_email = (EditText) parentView.findViewById(R.id.editText_email);
        editText_password = (EditText) parentView.findViewById(R.id.editText_password);

        viewOffline = parentView.findViewById(R.id.fragmentContainer_offline);
        final View lTermsAndConditions = parentView.findViewById(R.id.bottom);

        final TextView textView_termsConditions = (TextView) parentView.findViewById(R.id.textView_terms_and_conditions);
        textView_termsConditions.setText(Html.fromHtml(getString(R.string.terms_and_conditions_registration)));


        button_forgotPassword.setText(Html.fromHtml(getString(R.string.forgot_your_password)));


        // Focused fields get black text on the selected background, unfocused fields white text on
        // the unselected one; the email field below mirrors this.
        editText_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                editText_password.setTextColor(hasFocus ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.white));
                editText_password.setBackgroundColor(hasFocus? getResources().getColor
                        (R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });


        editText_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                editText_email.setTextColor(hasFocus ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.white));
                editText_email.setBackgroundColor(hasFocus ? getResources().getColor
                        (R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });

        editText_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returns true for every action, so even unhandled actions are consumed and don't
                // reach default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo
                        .IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO){
                    editText_password.requestFocus();
                }
            return true;
            }
            });

        editText_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done, Next and Go on the password field all submit.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo
                        .IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO){
                    signIn();
                }
                return true;
            }
        });

        // Private preference file shared by name with anything else reading "user_settings".
        prefs = getActivity().getSharedPreferences("user_settings",
                Context.MODE_PRIVATE);
        final String lastLoginEmail = prefs.getString(PREFERENCE_LAST_LOGIN_EMAIL, "");
        // The empty default means a first-time user sees an empty email field.
        if (!TextUtils.isEmpty(lastLoginEmail)) {
            editText_email.setText(lastLoginEmail);
        }

        // One dialog instance per view, added in signIn and dismissed in onResult.
        taskFragment = new ProgressDialogFragment();

        lTermsAndConditions.setOnClickListener(this);
        rlBack.setOnClickListener(this);
        button_signIn.setOnClickListener(this);
        layoutForgotPassword.setOnClickListener(this);

        // Offline fragment goes into the container toggled through viewOffline.
        OfflineFragment.addOfflineFragment(this, R.id.fragmentContainer_offline);

        return parentView;
    }

    /**
     * Copies the raw field text, without trimming, into a new ProfileModel.
     */
    public ProfileModel getModelFromView() {
        final ProfileModel profileModel = new ProfileModel();
        profileModel.setEmail(editText_email.getText().toString());
        profileModel.setPassword(editText_password.getText().toString());
        return profileModel;
    }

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

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();

        // Close and back both pop this screen after a 200 ms delay.
        if (viewId == R.id.button_cross) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    popBackStack();
                }
            }, 200);
        } else if (viewId == R.id.back) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    popBackStack();
                }
            }, 200);
        } else if (viewId == R.id.button_signIn || viewId == R.id.button_retry) {

            // Sign in with email and password
            signIn();

        } else if (viewId == R.id.forgot_your_password_clickable) {
            // Forgot-password and terms screens open as separate activities after the same delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
                }
            }, 200);
        } else if (viewId == R.id.bottom) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    startActivity(new Intent(getActivity(), TermsAndConditionsActivity.class));
                }
            }, 200);

        }

    }

    /**
     * Dismisses the progress dialog first in every case. On success the host activity, if still
     * attached, must implement ILoginableActivity.
     */
    @Override
    public void onResult(ProfileModel result, boolean error, String errorMessage) {
        // Dismissed before any check on attachment, so the dialog is removed even if the user has
        // left.
        taskFragment.dismissAllowingStateLoss();

        if (!error) {
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(activity.getString(R.string.ga_category_sign_in))
                    .setAction(activity.getString(R.string.ga_action_validation))
                    .setLabel(activity.getString(R.string.ga_label_approved)));


            // apply writes asynchronously; the value is read from the field when the result
            // arrives, not from the request that was sent.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFERENCE_LAST_LOGIN_EMAIL, editText_email.getText().toString());
            editor.apply();

            // Save login data in UserData class
            UserData.getInstance().performLogin(result);

            // Show success login message
            Toast.makeText(App.getInstance(), R.string.login_successfully, Toast.LENGTH_SHORT)
                    .show();
            // Move to main activity
            if (isAdded()) {
                ((ILoginableActivity) getActivity()).onLogin(true);
            }
        } else {
            if (isAdded()) {
                // Only this exact server text is swapped for the localized string; any other
                // message is shown unchanged.
                if (errorMessage.equals("User is not found.")) {
                    errorMessage = activity.getString(R.string.error_user_is_not_found);
                }

                // Show alert error message
                DialogHelper
                        .buildOkDialog(getActivity(),
                                activity.getString(R.string.error_login_failed),
                                errorMessage)
                        .show();
            }
        }
    }

    @Override
    public String getGAScreenName() {
        // Analytics screen name for sign-in.
        return activity.getString(R.string.ga_screen_sign_in);
    }

    private void signIn() {
        // Nothing is sent unless Utils.isValidSignIn accepts both fields.
        if (Utils.isValidSignIn(getActivity(), editText_email, editText_password)) {

            if (NetworkHelper.isOnline()) {

                viewOffline.setVisibility(View.GONE);

                // Credentials are captured now, so edits during the 200 ms delay don't change the
                // request.
                final ProfileModel loginUser = getModelFromView();

                // Progress dialog shows immediately; commitAllowingStateLoss avoids a throw if
                // state was already saved.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(taskFragment, "ProgressSignIn")
                        .commitAllowingStateLoss();

                // The request itself starts 200 ms later, on the main thread's handler.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Try login
                        WebLogic.getInstance().login(loginUser, SignInFragment.this
                                , SignInFragment.this);
                    }
                }, 200);

            } else {
                // Offline: logs the offline screen and shows the overlay; no request is made.
                GoogleAnalyticsHelper.onScreenHit(OfflineFragment.class);
                viewOffline.setVisibility(View.VISIBLE);
            }


        }
    }
}
