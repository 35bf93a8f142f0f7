/*
 * Shows a screen where the signed-in user sets a password, or changes an existing one, and sends
 * it to the server. onCreateView reads from the current user whether a password already exists,
 * and that flag decides if the old-password field is shown, checked and sent. The update button
 * and the last field's keyboard action both call update(). update() runs isValid(), shows a
 * progress dialog and, after a short delay, calls WebLogic.changePassword with this fragment as
 * the listener. onResult closes the dialog and then either leaves the screen and refreshes the
 * profile, or shows an error dialog.
 */
package com.renronor.browser.app.fragments.club;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.CacheManager;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.ProgressDialogFragment;
import com.renronor.browser.app.models.ChangePasswordModel;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.helpers.DialogHelper;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.squareup.otto.Subscribe;

/**
 * The fragment passes itself twice to WebLogic.changePassword, so the server reply comes back to
 * onResult below.
 */
public class PasswordFragment extends BaseMainFragment implements View.OnClickListener, OnResultWithErrorMessageListener<Void> {
    private EditText editText_oldPassword, editText_newPassword, editText_confirmPassword;
    private View oldLine, newLine, confirmLine;
    private TextView tvError;
    /**
     * Set once in onCreateView. It decides whether the old-password field is shown, whether
     * isValid checks it, and whether a real old password or null goes into ChangePasswordModel.
     */
    private boolean isUserHasPassword;
    /**
     * A new dialog is made each time the view is created. update shows it and onResult dismisses
     * it. The null check there guards against onResult arriving when no dialog was made.
     */
    ProgressDialogFragment taskFragment;


    @Override
    public String getTitle() {
        return getString(R.string.update_password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_change_password, container, false);
        editText_oldPassword = (EditText) mainView.findViewById(R.id.editText_old_password);
        editText_newPassword = (EditText) mainView.findViewById(R.id.editText_new_password);
        editText_confirmPassword = (EditText) mainView.findViewById(R.id.editText_confirm_new_password);
        oldLine = mainView.findViewById(R.id.old_password_line);
        newLine = mainView.findViewById(R.id.new_password_line);
        confirmLine = mainView.findViewById(R.id.confirm_password_line);
        tvError = (TextView) mainView.findViewById(R.id.tv_error);
        Button buttonUpdate = (Button) mainView.findViewById(R.id.button_update);
        // Each of the three fields gets the same focus styling: black text on the selected
        // background while focused, and white text on the unselected background otherwise.
        editText_oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editText_oldPassword.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                editText_oldPassword.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        editText_newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editText_newPassword.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                editText_newPassword.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        editText_confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editText_confirmPassword.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                editText_confirmPassword.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        // Next, Done and Go all move focus down the chain: old to new, then new to confirm. The
        // handler returns true for every action id, even ones it ignores, so each action counts as
        // handled.
        editText_oldPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    editText_newPassword.requestFocus();
                }
                return true;
            }
        });
        editText_newPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    editText_confirmPassword.requestFocus();
                }
                return true;
            }
        });
        // On the last field, the same keyboard actions submit the form, just as the update button
        // does.
        editText_confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    update();
                }
                return true;
            }
        });
        taskFragment = new ProgressDialogFragment();
        // This assumes a current user is present when the view is built. The flag is not read
        // again later, so a change on the server during this screen is not seen.
        isUserHasPassword = UserData.getInstance().getCurrentUser().isUserHasPassword();
        // A user with no password sees only the new and confirm fields, and the old field's
        // underline is hidden too.
        editText_oldPassword.setVisibility(isUserHasPassword ? View.VISIBLE : View.GONE);
        if(!isUserHasPassword){
            oldLine.setVisibility(View.GONE);
        }
        buttonUpdate.setOnClickListener(this);
        return mainView;
    }

    /**
     * Checks the fields in order: old, then new, then confirm. At the first group that fails, it
     * writes the message to tvError, turns that field's underline red and skips the later groups.
     * For example, with an existing password and an empty old field, only the old line turns red
     * and the new and confirm fields are not looked at. It returns true only when every check
     * passes.
     */
    public boolean isValid() {
        boolean result = false;
        boolean isValid = true;
        // All underlines are reset first, so a red mark from an earlier attempt does not stay once
        // that field is fixed.
        setLinesWhite();
        // Emptiness is tested on trimmed text, but the length limits use the raw text. A value of
        // only spaces counts as empty, while leading or trailing spaces count toward the length.
        if (isUserHasPassword && TextUtils.isEmpty(editText_oldPassword.getText().toString().trim())) {
            tvError.setText(getString(R.string.error_old_password_empty));
            isValid = false;
        } else if ((isUserHasPassword && editText_oldPassword.getText().toString().length() < getResources().getInteger(R.integer.password_min_length)) || (editText_oldPassword.getText().toString().length() > getResources().getInteger(R.integer.password_max_length))) {
            tvError.setText(getString(R.string.error_wrong_password_size));
            editText_oldPassword.setText("");
            isValid = false;
        }
        if (!isValid)
            oldLine.setBackgroundColor(getResources().getColor(R.color.red));
        else {
            if (TextUtils.isEmpty(editText_newPassword.getText().toString().trim())) {
                tvError.setText(getString(R.string.error_empty_password));
                isValid = false;
            } else if (editText_newPassword.getText().toString().length() < getResources().getInteger(R.integer.password_min_length) || (editText_newPassword.getText().toString().length() > getResources().getInteger(R.integer.password_max_length))) {
                tvError.setText(getString(R.string.error_wrong_password_size));
                // A new password of the wrong size clears both the new and confirm fields, so the
                // pair is typed again together.
                editText_confirmPassword.setText("");
                editText_newPassword.setText("");
                isValid = false;
            }
            if (!isValid)
                newLine.setBackgroundColor(getResources().getColor(R.color.red));
            else {
                if (TextUtils.isEmpty(editText_confirmPassword.getText().toString().trim())) {
                    tvError.setText(getString(R.string.error_empty_password));
                    isValid = false;
                } else if (editText_confirmPassword.getText().toString().length() < getResources().getInteger(R.integer.password_min_length) || (editText_confirmPassword.getText().toString().length() > getResources().getInteger(R.integer.password_max_length))) {
                    tvError.setText(getString(R.string.error_wrong_password_size));
                    editText_confirmPassword.setText("");
                    editText_newPassword.setText("");
                    isValid = false;
                } else if (!editText_newPassword.getText().toString().equals(editText_confirmPassword.getText().toString())) {
                    tvError.setText(getString(R.string.error_passwords_dont_match));
                    editText_confirmPassword.setText("");
                    editText_newPassword.setText("");
                    isValid = false;
                } else if (isUserHasPassword && editText_oldPassword.getText().toString().equals(editText_newPassword.getText().toString())) {
                    tvError.setText(getString(R.string.error_old_new_passwords_equal));
                    editText_confirmPassword.setText("");
                    editText_newPassword.setText("");
                    isValid = false;
                }
                if (!isValid)
                    confirmLine.setBackgroundColor(getResources().getColor(R.color.red));
                else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Sets all three underlines back to their neutral white.
     */
    private void setLinesWhite() {
        oldLine.setBackgroundColor(getResources().getColor(R.color.white));
        newLine.setBackgroundColor(getResources().getColor(R.color.white));
        confirmLine.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Does nothing with the network unless isValid passes. The analytics event at the end is still
     * sent on every call.
     */
    private void update() {
        if (isValid()) {
            taskFragment.setText(getString(R.string.updating));
            // The dialog is shown on the parent's fragment manager under a fixed tag.
            taskFragment.show(getBrowserParent().getFragmentManager(), "ProgressPass");
            // The request is posted 200 ms later on the calling thread's looper. The field text is
            // read when the Runnable runs, not when the button is pressed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the user has no password, the model carries null for the old password
                    // and only the new one is sent.
                    WebLogic.getInstance().changePassword(new ChangePasswordModel(isUserHasPassword ? editText_oldPassword.getText().toString() : null, editText_newPassword.getText().toString()), PasswordFragment.this, PasswordFragment.this);
                }
            }, 200L);
        }
        // Logged for every attempt, including ones that fail validation.
        GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                .setCategory(activity.getString(R.string.ga_category_change_password))
                .setAction(getString(R.string.ga_action_update)));
    }

    @Override
    public void onClick(View view) {
        // Only the update button is handled. Clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.button_update:
                update();
                break;
        }
    }

    @Override
    public String getGAScreenName() {
        return activity.getString(R.string.ga_screen_change_password);
    }

    @Override
    public void onResult(Void result, boolean error, String errorMessage) {
        if (taskFragment != null) {
            taskFragment.dismiss();
        }
        if (!error) {
            // Leaves this screen before showing the success toast.
            popBackStack();
            Toast.makeText(getActivity(), activity.getString(R.string.success_change_password), Toast.LENGTH_SHORT).show();
            // After a successful change the stored last Facebook login is removed, and the cached
            // user response is invalidated so that the profile fetched next says the member has a
            // password.
            App.getInstance().removeLastLoggedFacebook();
            CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_USER);
            // The profile is fetched again after the cache is cleared, so the fresh answer comes
            // from the network.
            WebLogic.getInstance().getUser(new OnResultListener<ProfileModel>() {
                @Override
                public void onResult(ProfileModel result, boolean error) {
                    if (!error) {
                        // The profile is replaced only when the fetch succeeds. On failure the old
                        // profile stays.
                        UserData.getInstance().updateProfile(result);
                    }
                }
            }, App.getInstance());
        } else {
            // On failure only the old-password field is cleared, so the user must type it again
            // while the new and confirm fields keep their text.
            editText_oldPassword.setText("");
            // When the device is offline, a fixed offline message is shown in place of the
            // server's errorMessage.
            if (NetworkHelper.isOnline()) {
                DialogHelper.buildOkDialog(getActivity(), getString(R.string.error_password_change_failed), errorMessage).show();
            } else {
                DialogHelper.buildOkDialog(getActivity(), getString(R.string.error_password_change_failed), getString(R.string.you_are_offline_please_check_connection)).show();
            }
        }
    }

    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        // Builds the pop event from the fragment arguments "id" and "pop". These must be set when
        // the fragment is created, or this handler fails.
        getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "Password", (OnPopFragment.PopType) getArguments().getSerializable("pop")));
    }
}
