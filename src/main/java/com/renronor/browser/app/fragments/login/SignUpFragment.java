/*
 * Shows a sign-up form with name, email and password fields, checks the input, and sends the
 * registration through WebLogic, with the reply arriving in onResult. onCreateView sets up the
 * field colours, keyboard chaining (name to email to password to submit), a drop-down of known
 * emails and the click handlers. signUp runs isValid and then either shows the offline view, or
 * adds the progress dialog and starts the network call 200 ms later. onResult dismisses that same
 * taskFragment, and on success saves the email, logs the user in and notifies the hosting
 * ILoginableActivity.
 */
package com.renronor.browser.app.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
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
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;

import java.util.Set;

/**
 * Acts as its own click listener for the form's buttons and as the result listener for the
 * request, so signUp passes this instance to WebLogic twice.
 */
public class SignUpFragment extends BaseFragment
        implements View.OnClickListener, OnResultWithErrorMessageListener<ProfileModel> {

    /**
     * Key under the "user_settings" preferences where onResult stores the email after a successful
     * sign-up.
     */
    public static final String PREFERENCE_LAST_LOGIN_EMAIL = "loginEmail";

    /**
     * An AutoCompleteTextView, so emails from Utils.getUniqueEmails can be offered as suggestions.
     */
    private AutoCompleteTextView editText_email;
    private EditText editText_name;
    private EditText editText_password;
    private Button button_emailReset;
    /**
     * Container for the OfflineFragment. signUp shows it when there is no network and hides it on
     * an online attempt, and onBackPressed also hides it.
     */
    private View viewOffline;

    /**
     * A new instance is made in each onCreateView. signUp adds it before the request and onResult
     * dismisses it.
     */
    ProgressDialogFragment taskFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View parentView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        View button_signUp = parentView.findViewById(R.id.button_signUp);
        View rlBack = parentView.findViewById(R.id.signup_back);
        editText_email = (AutoCompleteTextView) parentView.findViewById(R.id.signup_editText_email);
        editText_password = (EditText) parentView.findViewById(R.id.signup_editText_password);
        editText_name = (EditText) parentView.findViewById(R.id.signup_editText_name);
        button_emailReset = (Button) parentView.findViewById(R.id.button_reset);
        viewOffline = parentView.findViewById(R.id.fragmentContainer_offline);

        TextView textView_termsConditions = (TextView) parentView.findViewById(
                R.id.textView_terms_and_conditions);

        // Html.fromHtml renders the markup in the string resource instead of showing it as raw
        // text.
        textView_termsConditions.setText(
                Html.fromHtml(getString(R.string.terms_and_conditions_registration)));

        taskFragment = new ProgressDialogFragment();

        editText_email.setCompletionHint(activity.getString(R.string.known_emails));
        // AutoCompleteTextView treats a threshold below 1 as 1. The whole list is still opened on
        // focus by showDropDown in the listener below.
        editText_email.setThreshold(0);
        editText_email.setCursorVisible(true);

        // Declared final so the focus listener can capture it and know whether any suggestions
        // exist.
        final Set<String> uniqEmails = Utils.getUniqueEmails(getActivity());
        if (!uniqEmails.isEmpty()) {
            String[] emails = new String[uniqEmails.size()];
            uniqEmails.toArray(emails);

            // The adapter is set only when at least one email is known. With an empty set the
            // field has no adapter and the focus listener never opens a drop-down.
            ArrayAdapter<String> emailsAdapter = new ArrayAdapter<String>(
                    getActivity(), R.layout.item_simple_list, R.id.list_item, emails);

            editText_email.setAdapter(emailsAdapter);
        }

        editText_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {

                // A focused field gets black text on the selected background and an unfocused one
                // gets white text on the unselected background. The password and name listeners
                // repeat the same rule.
                editText_email.setTextColor(focused ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.white));
                editText_email.setBackgroundColor( focused
                        ? getResources().getColor(R.color.profile_et_selected)
                        : getResources().getColor(R.color.profile_et_unselected));

                // The list opens only on gaining focus and only when there are emails to show.
                if (focused && !uniqEmails.isEmpty() ) {
                    editText_email.showDropDown();
                }

            }
        });

        // Done, Next or Go on the name field moves focus to the email field.
        editText_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO) {

                    editText_email.requestFocus();

                }

                // Returns true for every action id, so the editor event is consumed even when
                // focus is not moved.
                return true;
            }
        });

        editText_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO) {

                    editText_password.requestFocus();

                }

                return true;
            }
        });

        editText_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submitting from the password field takes the same path as the sign-up button.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO) {

                    signUp();

                }
                return true;
            }
        });

        editText_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                editText_password.setTextColor(hasFocus ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.white));
                editText_password.setBackgroundColor( hasFocus
                        ? getResources().getColor(R.color.profile_et_selected)
                        : getResources().getColor(R.color.profile_et_unselected));

            }
        });

        editText_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                editText_name.setTextColor(hasFocus ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.white));
                editText_name.setBackgroundColor( hasFocus
                        ? getResources().getColor(R.color.profile_et_selected)
                        : getResources().getColor(R.color.profile_et_unselected));

            }
        });

        // Clicking this region opens the terms screen. onClick handles it under the same
        // R.id.bottom id.
        View lTermsAndConditions = parentView.findViewById(R.id.bottom);
        lTermsAndConditions.setOnClickListener(this);
        rlBack.setOnClickListener(this);
        button_signUp.setOnClickListener(this);
        // Puts the offline screen into the container that viewOffline refers to. Its visibility is
        // then controlled through viewOffline.
        OfflineFragment.addOfflineFragment(this, R.id.fragmentContainer_offline);

        return parentView;
    }


    /**
     * Validates the user input, shows an error dialog for the first invalid field, and
     * returns whether or not the form is valid.
     */
    public boolean isValid() {

        // Stays false unless every check passes. The checks run in the order name, email,
        // password, so only the first failing field gets a dialog.
        boolean valid = false;

        if (TextUtils.isEmpty(editText_name.getText().toString().trim())) {
            DialogHelper.buildOkDialog(getActivity(),
                    activity.getString(R.string.error_cant_sign_up),
                    activity.getString(R.string.error_name_empty)).show();

        } else if (editText_name.getText().toString().length() > 20) {
            // Emptiness is tested on trimmed text but length on the raw text, so surrounding
            // spaces count. For example, 19 letters plus 2 spaces is 21 characters and is
            // rejected.
            DialogHelper.buildOkDialog(getActivity(),
                    activity.getString(R.string.error_cant_sign_up),
                    activity.getString(R.string.error_name_long)).show();

        } else if (TextUtils.isEmpty(editText_email.getText().toString().trim())) {
            DialogHelper.buildOkDialog(getActivity(),
                    activity.getString(R.string.error_cant_sign_up),
                    activity.getString(R.string.error_signUp_email_empty)).show();

        } else if (!Patterns.EMAIL_ADDRESS.matcher(editText_email.getText()).matches()) {
            // The pattern must match the whole untrimmed text, so an address with a leading or
            // trailing space fails here even though it passed the trimmed empty check.
            DialogHelper.buildOkDialog(getActivity(),
                    activity.getString(R.string.error_cant_sign_up),
                    activity.getString(R.string.error_incorrect_email)).show();

        } else if (TextUtils.isEmpty(editText_password.getText().toString().trim())) {
            DialogHelper.buildOkDialog(getActivity(),
                    activity.getString(R.string.error_cant_sign_up),
                    activity.getString(R.string.error_empty_password)).show();

        } else if (editText_password.getText().toString().length() < getResources()
                .getInteger(R.integer.password_min_length)
                || editText_password.getText().toString().length() > getResources()
                .getInteger(R.integer.password_max_length)) {
            // Both bounds come from integer resources and are inclusive. A password exactly
            // password_min_length or password_max_length long passes.
            DialogHelper.buildOkDialog(getActivity(),
                    activity.getString(R.string.error_cant_sign_up),
                    activity.getString(R.string.error_wrong_password_size)).show();

        } else {
            valid = true;
        }

        return valid;

    }


    /**
     * Copies the raw, untrimmed text of the three fields into a new ProfileModel. signUp calls
     * this only after isValid has passed.
     */
    public ProfileModel getModelFromView() {

        ProfileModel mUser = new ProfileModel();
        mUser.setName(editText_name.getText().toString());
        mUser.setPassword(editText_password.getText().toString());
        mUser.setEmail(editText_email.getText().toString());

        return mUser;
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.signup_back: {

                // The Handler is bound to the thread running onClick, so popBackStack runs on that
                // thread 200 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popBackStack();
                    }
                }, 200L);
                break;
            }

            case R.id.button_signUp:
            // The retry id and the sign-up button both go through signUp, so validation and the
            // online check run again.
            case R.id.button_retry: {
                signUp();
                break;
            }

            case R.id.bottom: {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment can be detached during the 200 ms delay. Without this check
                        // getActivity would be null when building the Intent.
                        if (getActivity() != null) {
                            startActivity(
                                    new Intent(getActivity(), TermsAndConditionsActivity.class));
                        }
                    }
                }, 200L);
                break;
            }
        }

    }

    @Override
    public boolean onBackPressed() {

        // True only when a visible offline view was hidden. That back press is consumed, and later
        // ones are left to the caller.
        boolean handled = false;

        if (viewOffline.getVisibility() == View.VISIBLE) {
            viewOffline.setVisibility(View.GONE);
            handled = true;
        } return handled;
    }


    /**
     * Success stores the email and logs in, then notifies the activity; the activity is notified
     * and an error dialog is shown only while the fragment is still attached.
     */
    @Override
    public void onResult(ProfileModel result, boolean error, String errorMessage) {


        // Runs in both outcomes so the progress dialog never stays up. The state-loss variant
        // avoids an exception if state was already saved.
        taskFragment.dismissAllowingStateLoss();

        if (!error) {

            GoogleAnalyticsHelper.onEvent(
                    new HitBuilders.EventBuilder()
                            .setCategory(activity.getString(R.string.ga_category_sign_up))
                            .setAction(activity.getString(R.string.ga_action_validation))
                            .setLabel(activity.getString(R.string.ga_label_approved)));

            // The saved email is read from the field, not from the returned profile, so it is
            // exactly what the user typed.
            SharedPreferences settings = activity
                    .getSharedPreferences("user_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREFERENCE_LAST_LOGIN_EMAIL, editText_email.getText().toString());
            editor.apply();

            // Hands the returned profile to UserData before the activity is told about the login.
            UserData.getInstance().performLogin(result);
            // Uses the application context, which stays valid even if the fragment is already
            // detached.
            Toast.makeText(App.getInstance(), R.string.sign_up_successfully, Toast.LENGTH_SHORT)
                    .show();
            // The cast assumes the host activity implements ILoginableActivity. The isAdded check
            // skips the callback when there is no attached activity.
            if (isAdded()) {
                ((ILoginableActivity) getActivity()).onLogin(true);
            }

        } else {
            // Errors shown while detached are dropped silently, because there is no activity to
            // show the dialog on.
            if (isAdded()) {
                DialogHelper.buildOkDialog(getActivity(),
                        activity.getString(R.string.error_sign_up_failed), errorMessage).show();
            }
        }

    }

    @Override
    public String getGAScreenName() {
        return activity.getString(R.string.ga_screen_sign_up);
    }



    private void signUp() {

        // Validate all fields
        if (isValid()) {

            // When offline, no progress dialog is added and no request is made, so onResult is not
            // expected on this path.
            if (NetworkHelper.isOnline()) {

                // Hides an offline view left visible by an earlier failed attempt.
                viewOffline.setVisibility(View.GONE);

                getActivity().getSupportFragmentManager().beginTransaction().add(taskFragment,
                        "ProgressSignUp").commitAllowingStateLoss();

                // Taken before the delay and captured as final, so edits made during the 200 ms
                // wait do not change the request.
                final ProfileModel mUser = getModelFromView();

                // Referral id read from the "utm_content" preference. It is null when that
                // preference was never stored.
                final String refId = SharedPreferenceHelper.getString("utm_content", null);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment is passed twice to WebLogic.signUp, once as the fragment
                        // argument and once as the OnResultWithErrorMessageListener.
                        WebLogic.getInstance()
                                .signUp(mUser, refId, SignUpFragment.this, SignUpFragment.this);
                    }
                }, 200L);

            } else  {
                viewOffline.setVisibility(View.VISIBLE);
                // Logs a screen hit for the offline screen each time it is shown by a failed
                // attempt.
                GoogleAnalyticsHelper.onScreenHit(OfflineFragment.class);
            }

        }
    }

}
