/*
 * Shows and edits the signed-in user's profile: name, birth date, gender, e-mail and push
 * notification switches, and avatar. onCreateView binds the views, fills them from UserData's
 * current user and wires the listeners, and onResume then sets the push switch from Play Services
 * availability and the saved setting. Save validates the name, clones curUser by serialization,
 * copies the form into the copy, shows a progress dialog and sends the copy through
 * WebLogic.updateUser 200 ms later; the answer comes back in onResult. A new avatar goes from
 * photoPicker's dialog through onActivityResult to onPhotoPicked, which uploads it and refreshes
 * the image in onProfileImageUploadedListener.
 */
package com.renronor.browser.app.fragments.club;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppIndexingConstants;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.CacheManager;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.ProgressDialogFragment;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.support.DatePickerFragment;
import com.renronor.browser.app.support.ImageLoadingWithProgressListener;
import com.renronor.browser.app.support.PhotoPickerController;
import com.renronor.browser.app.support.events.OnAddFragment;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.helpers.DialogHelper;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.helpers.SerializeHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Serves as the click listener for the date field and the change-password button, as the result
 * listener for WebLogic.updateUser, and as the receiver of picked photos from photoPicker.
 */
public class ProfileFragment extends BaseMainFragment implements OnClickListener, OnResultWithErrorMessageListener<ProfileModel>,
    PhotoPickerController.OnPhotoPickedListener {

    private RelativeLayout lProfile;
    private Button bSignOut;
    private EditText et_username, et_dateOfbirth;
    private Button bMale;
    private Button bFemale;
    private Button bSave;
    private SwitchCompat checkBoxNotifyCommission;
    /**
     * Set by setMale and setFemale; updateProfile takes the saved gender from the two buttons'
     * clickable state, not from this field.
     */
    private boolean isMale;
    private SwitchCompat checkBoxPushesEnabled;
    private ImageView ivProfile;
    /**
     * Snapshot of the cached user taken in onCreateView; updateProfile edits a serialized copy, so
     * this object is not changed by the form, and onResume reads its push setting.
     */
    private ProfileModel curUser;
    /**
     * Created in each onCreateView, shown by updateProfile and dismissed in onResult.
     */
    ProgressDialogFragment taskFragment;
    /**
     * Built with the fragment, so the same controller shows the picker dialog and later handles
     * the activity result in onActivityResult.
     */
    private PhotoPickerController photoPicker = new PhotoPickerController();
    private ProgressBar progressBarPhoto;
    private SwitchCompat checkBoxNotifyDrawTickets;

    /**
     * Upload result for the avatar: success stores the returned profile, hides the spinner, drops
     * the cached URL_GET_USER response so the next user fetch is not served from cache, and
     * reloads the image.
     */
    private Callback<ProfileModel> onProfileImageUploadedListener = new Callback<ProfileModel>() {

        @Override
        public void success(ProfileModel profileModel, Response response) {
            Timber.v("Success Photo Pick");

            UserData.getInstance().updateProfile(profileModel);
            progressBarPhoto.setVisibility(View.GONE);
            CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_USER);
            updateUserImage();
        }

        @Override
        public void failure(RetrofitError error) {
            // Chooses the message by connectivity: offline gets the check-connection text, online
            // gets the generic image error.
            if (NetworkHelper.isOnline()) {
                Toast.makeText(getActivity(), activity.getString(R.string.error_updating_image), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), activity.getString(R.string.you_are_offline_please_check_connection), Toast.LENGTH_SHORT).show();
            }
            progressBarPhoto.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment's returned view is attached by the fragment
        // manager.
        View view = inflater.inflate(R.layout.fragment_profile_redesign, container, false);
        et_username = (EditText) view.findViewById(R.id.et_username);
        et_dateOfbirth = (EditText) view.findViewById(R.id.et_dateOfBirth);
        ivProfile = (ImageView) view.findViewById(R.id.profile_image);
        lProfile = (RelativeLayout) view.findViewById(R.id.profile_image_layout);
        bSave = (Button) view.findViewById(R.id.button_save);
        progressBarPhoto = (ProgressBar) view.findViewById(R.id.progressBar_profilePhoto);

        checkBoxNotifyCommission = (SwitchCompat) view.findViewById(R.id.switch_notify_email);
        Button button_change_password = (Button) view.findViewById(R.id.button_change_password);
        checkBoxPushesEnabled = (SwitchCompat) view.findViewById(R.id.switch_notify_push);
        checkBoxNotifyDrawTickets = (SwitchCompat) view.findViewById(R.id.switch_notify_draw);

        // Clicks on the date field and the password button both go to this class's onClick, which
        // switches on the view id.
        et_dateOfbirth.setOnClickListener(this);
        button_change_password.setOnClickListener(this);

        bSignOut = (Button) view.findViewById(R.id.button_sign_out);
        bMale = (Button) view.findViewById(R.id.button_male);
        bFemale = (Button) view.findViewById(R.id.button_female);

        bMale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMale();
            }
        });

        bFemale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFemale();
            }
        });

        bSignOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignOut();
            }
        });

        bSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving does nothing unless a user is logged in.
                if (UserData.getInstance().isLogged()) {
                    onSave();
                }
            }
        });

        taskFragment = new ProgressDialogFragment();

        checkBoxPushesEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switching on is checked; switching off needs no Play Services.
                if(isChecked) {
                    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                    if (errorCode != ConnectionResult.SUCCESS) {
                        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                            // A recoverable error shows Play Services' own fix dialog with request
                            // code 1.
                            GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 1).show();
                            // In non-release builds the toast adds the error code and the required
                            // and installed Play Services versions.
                            if (isDebugOrTesting()) {
                                Toast.makeText(getActivity(), "Error code: " + errorCode + " required version: "
                                    + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE + ", installed " + getGMSVersion(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.your_device_dont_support_pushes), Toast.LENGTH_LONG).show();
                        }
                        // The listener is detached so that setChecked(false) does not re-enter
                        // this callback, then reattached; inside this anonymous class, this is the
                        // listener itself.
                        checkBoxPushesEnabled.setOnCheckedChangeListener(null);
                        checkBoxPushesEnabled.setChecked(false);
                        checkBoxPushesEnabled.setOnCheckedChangeListener(this);
                    }
                }
            }
        });

        lProfile.setOnClickListener(new OnClickListener() {

            @Override public void onClick(View v) {
                if (UserData.getInstance().isLogged()) {
                    photoPicker.showPhotoPickerDialog(getBrowserParent());
                }
            }
        });

        // While focused the field shows black text on the selected background; otherwise white
        // text on the unselected background.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                et_username.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                et_username.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });

        et_dateOfbirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                et_dateOfbirth.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                et_dateOfbirth.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });

        // With no cached user the fields keep their layout defaults and no gender button is
        // selected.
        curUser = UserData.getInstance().getCurrentUser();
        if (curUser != null) {
            if (curUser.getBirthday() != null) {
                // Pattern "yyyy MMMM dd" in English turns 2 March 1990 into "1990 March 02";
                // updateProfile parses with the same pattern, so the text round-trips.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMMM dd", Locale.ENGLISH);
                et_dateOfbirth.setText(sdf.format(curUser.getBirthday()));
            }
            // A cached user may exist without a login; the name is only filled in when logged in.
            if(UserData.getInstance().isLogged()) {
                et_username.setText(curUser.getName());
            }
            checkBoxNotifyCommission.setChecked(curUser.getNotificationSettings().isEmailNotifyCommission());
            checkBoxNotifyDrawTickets.setChecked(curUser.getNotificationSettings().isEmailNotifyDrawTickets());
            Timber.v("curUser.isMale() " + curUser.isMale());
            // isMale is a nullable Boolean; null selects neither button, so both stay clickable
            // and updateProfile keeps the stored gender.
            if (curUser.isMale() != null) {
                if (curUser.isMale()) {
                    setMale();
                } else {
                    setFemale();
                }
            }
        }
        // Runs even without a user, because updateUserImage also tells the parent to refresh its
        // photo.
        updateUserImage();
        return view;
    }

    private void onSave() {
        // The analytics event is sent whether or not validation passed.
        if (isValid()) {
            updateProfile();
        }

        GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
            .setCategory(getActivity().getString(R.string.ga_edit_settings))
            .setAction(getActivity().getString(R.string.ga_action_update)));
    }

    /**
     * The toast is shown before sign-out, then the login screen is started and this one finished.
     */
    private void onSignOut() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.sign_out_successfully),
                Toast.LENGTH_SHORT).show();
        }
        UserData.getInstance().performSignOut();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The chosen button becomes unclickable and styled as pressed while the other is restored;
     * that unclickable state is what updateProfile reads as the selected gender.
     */
    private void setMale() {
        isMale = true;
        bMale.setClickable(false);
        bMale.setBackgroundColor(getResources().getColor(R.color.read_more_button_clicked));
        bMale.setTextColor(getResources().getColor(R.color.white_disabled));
        bFemale.setClickable(true);
        bFemale.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_dark_profile));
        bFemale.setTextColor(getResources().getColor(R.color.white));
    }

    private void setFemale() {
        isMale = false;
        bFemale.setClickable(false);
        bFemale.setBackgroundColor(getResources().getColor(R.color.read_more_button_clicked));
        bFemale.setTextColor(getResources().getColor(R.color.white_disabled));
        bMale.setClickable(true);
        bMale.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_dark_profile));
        bMale.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts indexing for both PROFILE and SETTINGS; onStop stops them in reverse order.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.startIndexingView(AppIndexingConstants.Type.PROFILE);
            activity.startIndexingView(AppIndexingConstants.Type.SETTINGS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume: checked only when Play Services reports SUCCESS, curUser is
        // non-null and its saved setting has pushes on, so an unsaved toggle is replaced by the
        // stored value.
        checkBoxPushesEnabled.setChecked(
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS
                && curUser != null && curUser.getNotificationSettings().isPushesEnabled()
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.stopIndexingView(AppIndexingConstants.Type.SETTINGS);
            activity.stopIndexingView(AppIndexingConstants.Type.PROFILE);
        }
    }

    /**
     * The name must be non-empty and at most 20 characters; a 21-character name shows the
     * error_name_long dialog and returns false. TextUtils.isEmpty only checks for length 0, so a
     * name of spaces passes.
     */
    private boolean isValid() {
        boolean valid = false;
        if (TextUtils.isEmpty(et_username.getText())) {
            DialogHelper.buildOkDialog(getActivity(), getString(R.string.error_please_provide_more_information),
                getString(R.string.error_username_empty)).show();
        } else {
            if (et_username.getText().toString().length() > 20) {
                DialogHelper.buildOkDialog(getActivity(),
                        activity.getString(R.string.error_please_provide_more_information),
                        activity.getString(R.string.error_name_long)).show();
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private void updateProfile() {
        try {
            // Edits go to a serialized copy, so the shared cached user changes only when onResult
            // stores the server's answer; if cloning throws, the catch below logs it and nothing
            // is sent or shown.
            final ProfileModel changedProfile = SerializeHelper.cloneThroughSerialize(curUser);
            changedProfile.setName(et_username.getText().toString());
            // An empty date field, or text that fails to parse, leaves the copy's birthday as it
            // was.
            if (!TextUtils.isEmpty(et_dateOfbirth.getText())) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMMM dd", Locale.ENGLISH);
                try {
                    changedProfile.setBirthday(sdf.parse(et_dateOfbirth.getText().toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // The unclickable button is the selected one; if both are clickable the copy keeps its
            // gender.
            if (!bMale.isClickable()) {
                changedProfile.setMale(true);
            } else if (!bFemale.isClickable()) {
                changedProfile.setMale(false);
            }
            changedProfile.getNotificationSettings().setEmailCommissionNotifying(checkBoxNotifyCommission.isChecked());
            changedProfile.getNotificationSettings().setPushesEnabled(checkBoxPushesEnabled.isChecked());
            changedProfile.getNotificationSettings().setEmailDrawTicketsNotifying(checkBoxNotifyDrawTickets.isChecked());

            // The dialog is shown through the parent's fragment manager under the tag
            // "ProgressProfile".
            taskFragment.setText(getString(R.string.updating));
            taskFragment.show(getBrowserParent().getFragmentManager(), "ProgressProfile");

            // The request goes out 200 ms after the dialog is shown, on the thread that created
            // the Handler; this fragment receives both result and error callbacks.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override public void run() {
                    WebLogic.getInstance().updateUser(changedProfile, ProfileFragment.this, ProfileFragment.this);

                }
            }, 200);

        } catch (final ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The date field hands itself to a DatePickerFragment shown over this one; the password button
     * adds a PasswordFragment, which needs an "id" long in this fragment's arguments.
     */
    @Override public void onClick(View v) {

        switch (v.getId()) {
        case R.id.et_dateOfBirth:
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            datePickerFragment.setTextView(et_dateOfbirth).show(getFragmentManager(), null);
            break;
        case R.id.button_change_password:
            if (UserData.getInstance().isLogged()) {
                getBrowserParent().onAddFragment(
                    new OnAddFragment(getArguments().getLong("id"), "Profile", "Password",
                        new PasswordFragment(), OnAddFragment.AddType.ADD_PASSWORD));
            }
            break;
        }
    }

    @Override public String getTitle() {
        return getActivity().getString(R.string.title_settings);
    }

    /**
     * The progress dialog is dismissed first in both outcomes. Success stores the result,
     * confirms, pops this screen and drops the cached URL_GET_USER response; failure shows the
     * server message when online, else the offline message.
     */
    @Override
    public void onResult(ProfileModel result, boolean error, String errorMessage) {
        if (taskFragment != null) {
            taskFragment.dismiss();
        }
        if (!error) {
            UserData.getInstance().updateProfile(result);
            Toast.makeText(getActivity(), getString(R.string.success_profile_updated), Toast.LENGTH_SHORT).show();
            popBackStack();
            CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_USER);
        } else {
            if (NetworkHelper.isOnline()) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.you_are_offline_please_check_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public String getGAScreenName() {
        return getActivity().getString(R.string.ga_screen_edit_settings);
    }

    /**
     * Returns the installed Play Services versionCode as text, or "n/a" if the package lookup
     * throws.
     */
    private String getGMSVersion() {
        String version = "n/a";
        try {
            final PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
            version = String.valueOf(pi.versionCode);
        } catch (final Exception e) {

        }
        return version;
    }

    /**
     * True when the app's versionName does not end with "RELEASE"; any exception, including a null
     * versionName, leaves it false.
     */
    private boolean isDebugOrTesting() {
        boolean debug = false;
        try {
            final PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            if (!pi.versionName.endsWith("RELEASE")) {
                debug = true;
            }
        } catch (final Exception e) {

        }
        return debug;
    }

    /**
     * Loads the avatar only when logged in and a photo URL exists, with a listener tied to
     * progressBarPhoto; the parent's photo refresh is called in every case.
     */
    private void updateUserImage() {
        Timber.v("update user image PROFILE");
        if (UserData.getInstance().isLogged()) {
            String photoUrl = UserData.getInstance().getCurrentUser().getPhotoUrl();
            if (photoUrl != null) {
                ImageLoader.getInstance().displayImage(photoUrl, ivProfile,
                    App.getInstance().getPhotoDisplayImageOptions(),
                    new ImageLoadingWithProgressListener(progressBarPhoto));
            }
        }
        getBrowserParent().updateUserPhoto();
    }

    /**
     * Called through the Otto bus for the hamburger/arrow button; pops this screen using the "id"
     * and "pop" entries of the arguments.
     */
    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"),
            "Profile", (OnPopFragment.PopType) getArguments().getSerializable("pop")));
    }

    /**
     * Picker results are passed to photoPicker, which calls back onPhotoPicked or onPhotoPickError
     * on this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.v("onActivityResult");
        photoPicker.dispatchActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onPhotoPicked(File pickedPhoto, String mimeType) {
        Timber.v("onPhotoPicked");
        // The upload starts only once the view exists, since its spinner is needed and success
        // hides it again.
        if (progressBarPhoto != null) {
            progressBarPhoto.setVisibility(View.VISIBLE);
            WebLogic.getInstance().uploadUserAvatar(pickedPhoto, mimeType, onProfileImageUploadedListener);
        }
    }

    @Override
    public void onPhotoPickError() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.error_getting_photo_gallery), Toast.LENGTH_SHORT).show();
    }

}
