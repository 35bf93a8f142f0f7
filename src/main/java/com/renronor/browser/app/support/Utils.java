/*
 * Static helpers for screens in the app. They choose a grid span count by orientation and produce
 * a current-time value. They pad a winners list with placeholder entries and test a view's runtime
 * type. They validate sign-in and sign-up forms, showing a dialog for the first rule that fails.
 * They also collect email-like account names from the device and read the current user's id,
 * falling back to an empty string. The methods share no state; the two pattern constants are only
 * declared here.
 */
package com.renronor.browser.app.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.models.Winner;
import com.renronor.browser.app.support.helpers.DialogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import timber.log.Timber;

public class Utils {

    public static final String GOOGLE_SEARCH_MASK = ".*\\.google\\..*/search.*";
    public static final String GOOGLE_SEARCH_MASK_1 = "(http|https)?(://)?(www\\.)?google\\.[\\.a-z]+(/webhp)?/?\\?.*";

    /**
     * Portrait gives 1 column; every other orientation value, including landscape and undefined,
     * gives 2.
     */
    public static int getSpanCount(Context context){
        int spanCount;
        switch (context.getResources().getConfiguration().orientation){
            case Configuration.ORIENTATION_PORTRAIT:
                spanCount = 1;
                break;
            default:
                spanCount = 2;
        }
        return spanCount;
    }

    /**
     * Formats now as UTC wall-clock text, then parses that text with the default time zone,
     * because sdfParse has no zone set. On a device at UTC+3, 12:00 UTC (15:00 local) becomes
     * "12:00:00", which is read as 12:00 local. The result is 3 hours less than the real epoch
     * time. Milliseconds are dropped.
     */
    public static long getNowTimeInUTC() {
        SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String textDate = sdfUtc.format(new Date());
        Date date = null;
        try {
            date = sdfParse.parse(textDate);
        } catch (ParseException e) {
            Timber.v("parse bad bad parse");
        }
        // A parse failure leaves date null, and 0 is returned.
        if (date == null) {
            return 0;
        } else {
            return date.getTime();
        }
    }

    /**
     * Pads lists of 1 to 8 entries up to exactly 9. One shared stub Winner is inserted alternately
     * at the front and the back, starting with the front. Example: size 5 gets front, back, front,
     * back, leaving the originals at indices 2 to 6. Empty lists and lists over 8 are returned
     * unchanged. The passed list is modified in place and returned, so it must support add.
     */
    public static List<Winner> getAddedWinners(List<Winner> winners){
        if (winners.size() <= 8){
            // The same instance fills every padded slot, so all stub positions refer to one object
            // marked by the "stub" image URL.
            Winner stubWinner = new Winner();
            stubWinner.setImageUrl("stub");
            if (winners.size() == 8){
                winners.add(0, stubWinner);
            }else if (winners.size() == 7){
                winners.add(0, stubWinner);
                winners.add(stubWinner);
            }else if (winners.size() == 6){
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
            }else if (winners.size() == 5){
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
            }else if (winners.size() == 4){
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
            }else if (winners.size() == 3){
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
            }else if (winners.size() == 2){
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
            }else if (winners.size() == 1){
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
                winners.add(0, stubWinner);
                winners.add(stubWinner);
            }
        }
        return winners;
    }

    /**
     * Any non-null view whose runtime type is AdView or a subclass yields true. Other views throw
     * ClassCastException, which is caught and gives false. Null gives false.
     */
    public static boolean isGoogleAdView(View view){
        boolean isGoogleAd = false;
        try {
            if (view != null){
                AdView adView = (AdView) view;
                isGoogleAd = true;
            }
        } catch (ClassCastException ccE){
            isGoogleAd = false;
        }
        return isGoogleAd;
    }

    /**
     * Any non-null LinearLayout, or a subclass of it, yields true; other views and null yield
     * false.
     */
    public static boolean isPubMaticAdView(View view){
        boolean isPubMaticAd = false;
        try {
            if (view != null){
                LinearLayout pubmaticAdView = (LinearLayout) view;
                isPubMaticAd = true;
            }
        } catch (ClassCastException ccE){
            isPubMaticAd = false;
        }
        return isPubMaticAd;
    }

    /**
     * Returns true only when every rule passes; each failure shows one dialog and returns false.
     * An email equal to the last Facebook login is always rejected, with an extra hint when the
     * password is empty. Otherwise the checks run in order: email not blank, email pattern,
     * password not blank, then password length within the integer resources.
     */
    public static boolean isValidSignIn(Context context, EditText emailEditText, EditText passwordEditText){
        boolean valid = false;
        String fbEmail = App.getInstance().getLastLoggedFacebook();
        // The comparison is exact and untrimmed, so the same address with a trailing space takes
        // the normal validation path.
        if (!TextUtils.isEmpty(fbEmail) && App.getInstance().getLastLoggedFacebook().equals(emailEditText.getText().toString())){
            if (TextUtils.isEmpty(passwordEditText.getText())){
                String message = String.format("%s\n%s", context.getString(R.string
                        .error_pleaseLoginViaFacebook), context.getString(R.string
                        .error_you_can_set_facebook_password_later));
                DialogHelper.buildOkDialog(context, context.getString(R.string
                                .error_cant_sign_in),
                        message).show();
            }else {
                DialogHelper.buildOkDialog(context, context.getString(R.string
                                .error_cant_sign_in), context.getString(R.string.error_pleaseLoginViaFacebook)).show();
            }

        }else {
            // The blank checks trim, but the pattern and length checks use the raw text, so an
            // email with surrounding spaces fails the pattern.
            if (TextUtils.isEmpty(emailEditText.getText().toString().trim())){
                DialogHelper.buildOkDialog(context, context.getString(R.string
                                .error_cant_sign_in),
                        context.getString(R.string.error_signin_email_empty)).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText
                    .getText()).matches()) {
                DialogHelper.buildOkDialog(context, context.getString(R.string
                                .error_cant_sign_in),
                        context.getString(R.string.error_incorrect_email)).show();

            } else if (TextUtils.isEmpty(passwordEditText.getText().toString().trim())) {
                DialogHelper.buildOkDialog(context, context.getString(R.string
                                .error_cant_sign_in),
                        context.getString(R.string.error_empty_password)).show();
            } else if (passwordEditText.getText().toString().length() < context.getResources().getInteger(R.integer
                    .password_min_length) ||
                    passwordEditText.getText().toString().length() > context.getResources().getInteger(R
                            .integer.password_max_length)) {
                DialogHelper.buildOkDialog(context, context.getString(R.string
                                .error_cant_sign_in),
                        context.getString(R.string.error_wrong_password_size)).show();
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Uses the same order of checks as sign-in, except the Facebook branch is replaced by two name
     * rules. The name must not be blank and must be at most 20 characters. Length counts untrimmed
     * characters, so "  Bob  " counts as 7.
     */
    public static boolean isValidSignUp(Context context, EditText nameEditText, EditText emailEditText,
                                        EditText passwordEditText){
        boolean valid = false;
        if (TextUtils.isEmpty(nameEditText.getText().toString().trim())){
            DialogHelper.buildOkDialog(context, context.getString(R
                            .string.error_cant_sign_up),
                    context.getString(R.string.error_name_empty)).show();
        }else if (nameEditText.getText().toString().length() > 20){
            DialogHelper.buildOkDialog(context, context.getString(R.string.error_cant_sign_up),
                    context.getString(R.string.error_name_long)).show();
        } else if (TextUtils.isEmpty(emailEditText.getText().toString().trim())){
            DialogHelper.buildOkDialog(context, context.getString(R
                            .string.error_cant_sign_up),
                    context.getString(R.string.error_signUp_email_empty)).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText
                .getText()).matches()) {
            DialogHelper.buildOkDialog(context, context.getString(R
                            .string.error_cant_sign_up),
                    context.getString(R.string.error_incorrect_email)).show();

        } else if (TextUtils.isEmpty(passwordEditText.getText().toString().trim())) {
            DialogHelper.buildOkDialog(context, context.getString(R
                            .string.error_cant_sign_up),
                    context.getString(R.string.error_empty_password)).show();
        } else if (passwordEditText.getText().toString().length() < context.getResources().getInteger(R.integer
                .password_min_length) ||
                passwordEditText.getText().toString().length() > context.getResources().getInteger(R
                        .integer.password_max_length)) {
            DialogHelper.buildOkDialog(context, context.getString(R
                            .string.error_cant_sign_up),
                    context.getString(R.string.error_wrong_password_size)).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Keeps account names from AccountManager that match the email pattern. The set removes
     * duplicates, so one address registered under two account types appears once.
     */
    public static Set<String> getUniqueEmails(Context context){
        Set<String> uniqEmails = new HashSet<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                uniqEmails.add(account.name);
            }
        }
        return uniqEmails;
    }

    /**
     * Returns "" when there is no current user or its id is null. getCurrentUser is called up to
     * three times.
     */
    public static String getUserId(){
        return UserData.getInstance().getCurrentUser()==null ? "" :
                UserData.getInstance().getCurrentUser().getUserId() == null ? "" :
                        UserData.getInstance().getCurrentUser().getUserId();
    }
}
