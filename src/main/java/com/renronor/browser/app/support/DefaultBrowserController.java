/*
 * Decides when to ask the user to make this app the default browser, and drives the system chooser
 * for http and then https. DialogBuilder keeps a private preferences file holding the time of the
 * last decline and the repeat interval in days. isMatchConditions also fills the static
 * isAppDefaultForHTTP and isAppDefaultForHTTPS flags, which the positive button and
 * dispatchActivityResult read later, so it must run first. The host activity must forward its
 * activity results to dispatchActivityResult for the https chooser to follow the http one.
 */
package com.renronor.browser.app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.IntentAndPackageHelper;

import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class DefaultBrowserController {
    /**
     * Preferences file used only by DialogBuilder; the two keys below live in it.
     */
    private static final String DEFAULT_APP_CHOOSE_PREFS = "defAppChoosePrefs";
    /**
     * Epoch milliseconds of the last "no thanks"; only the negative button writes it.
     */
    private static final String PREFS_KEY_LAST_SHOW_DATE = "lastShowDate";
    private static final String PREFS_KEY_REPEAT_INTERVAL = "repeatInterval";
    /**
     * The request codes tell which chooser returned. Only the HTTP code leads to a follow-up
     * chooser.
     */
    private static final int REQUEST_CODE_DEFAULT_DIALOG_HTTP = 201;
    private static final int REQUEST_CODE_DEFAULT_DIALOG_HTTPS = 202;

    /**
     * Static state shared by every DialogBuilder and by dispatchActivityResult. It is written only
     * in isMatchConditions, so it reflects the last check rather than the current defaults.
     */
    private static boolean isAppDefaultForHTTP;
    private static boolean isAppDefaultForHTTPS;

    /**
     * After the HTTP default app chooser returns, shows the HTTPS chooser if the app is not default for HTTPS.
     *
     * @param requestCode the request code the chooser was started with.
     */
    public static void dispatchActivityResult(Activity ca, int requestCode) {
        // Reads the https flag as the last isMatchConditions call left it; it is not queried again
        // after the http choice. An HTTPS result code does nothing here, which ends the flow.
        if (requestCode == REQUEST_CODE_DEFAULT_DIALOG_HTTP) {
            if (!isAppDefaultForHTTPS) {
                IntentAndPackageHelper.showDefaultAppChooser(ca, "https://www.google.co.uk/", REQUEST_CODE_DEFAULT_DIALOG_HTTPS);
                Toast.makeText(ca, ca.getString(R.string.toast_choose_club_official, ca.getString(R.string.club_name),  "HTTPS"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends exactly two events, one for http and one for https. Each event's action depends on
     * whether the app is currently the default, and its label is the client id. isDefault is
     * called four times in total: twice for the log line and once per event.
     */
    public static void sendGoogleAnalyticsReportForDefaultApp(Context context) {
        String clientId = UserData.getInstance().getClientId();
        Timber.v("Http default: " + isDefault(context, "http") + "  Https default: " + isDefault(context, "https") + " clinet: " + clientId);

        if (isDefault(context, "http")) {
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(context.getString(R.string.ga_category_default_browser))
                    .setAction(context.getString(R.string.ga_action_is_http_default))
                    .setLabel(clientId));
        }
        else {
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(context.getString(R.string.ga_category_default_browser))
                    .setAction(context.getString(R.string.ga_action_is_not_http_default))
                    .setLabel(clientId));
        }

        if (isDefault(context, "https")) {
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(context.getString(R.string.ga_category_default_browser))
                    .setAction(context.getString(R.string.ga_action_is_https_default))
                    .setLabel(clientId));
        }
        else {
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(context.getString(R.string.ga_category_default_browser))
                    .setAction(context.getString(R.string.ga_action_is_not_https_default))
                    .setLabel(clientId));
        }
    }

    public static boolean isDefault(Context context, String scheme) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://"));
        final ResolveInfo defaultResolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return context.getPackageName().equalsIgnoreCase(defaultResolveInfo.activityInfo.packageName);
    }

    public static class DialogBuilder {
        private Activity context;
        private SharedPreferences prefs;
        private AlertDialog.Builder builder;

        /**
         * Needs an Activity because both the dialog and the chooser are started from it.
         */
        public DialogBuilder(Activity context) {
            this.context = context;
            this.prefs = context.getSharedPreferences(DEFAULT_APP_CHOOSE_PREFS, Context.MODE_PRIVATE);
        }

        /**
         * Sets the repeat interval measured in number of days.
         *
         * @param countOfDays an integer value defined number of days when the dialog displays at.
         */
        public DialogBuilder setRepeatInterval(int countOfDays) {
            // The interval persists across launches. If it was never stored, isMatchConditions
            // shows the dialog on every check.
            prefs.edit().putInt(PREFS_KEY_REPEAT_INTERVAL, countOfDays).apply();
            return this;
        }

        /**
         * Shows the dialog when all conditions are occurred.
         */
        public AlertDialog showSetDefaultDialogIfMatchConditions() {
            // The dialog is always built and returned, but it is shown only when isMatchConditions
            // allows.
            final AlertDialog alert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).create();
            LayoutInflater li = context.getLayoutInflater();
            final View dialogLayout = li.inflate(R.layout.dialog_set_default_browser, null);
            final TextView title = (TextView) dialogLayout.findViewById(R.id.title);
            title.setText(context.getString(R.string.title_set_browser_as_default, context.getString(R.string.club_full_name)));
            final TextView message = (TextView) dialogLayout.findViewById(R.id.description);
            message.setText(context.getString(R.string.message_set_browser_as_default, context.getString(R.string.club_full_name)));
            final RelativeLayout negative = (RelativeLayout) dialogLayout.findViewById(R.id.negative_button);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    // A decline records the current time. The next showing becomes due that many
                    // repeat-interval days later, while accepting records nothing.
                    prefs.edit().putLong(PREFS_KEY_LAST_SHOW_DATE, new Date().getTime()).apply();
                    GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                            .setCategory(context.getString(R.string.ga_category_app_launch))
                            .setAction(context.getString(R.string.ga_action_default_everton_browser))
                            .setLabel(context.getString(R.string.ga_label_no_thanks)));
                }
            });
            final Button positive = (Button) dialogLayout.findViewById(R.id.button_ok);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    // The dialog appears only when the last check found both flags false, so the
                    // http chooser is the usual path. The https chooser follows through
                    // dispatchActivityResult with request code 201.
                    if (!isAppDefaultForHTTP) {
                        IntentAndPackageHelper.showDefaultAppChooser(context, "http://www.google.co.uk/", REQUEST_CODE_DEFAULT_DIALOG_HTTP);
                        Toast.makeText(context, context.getString(R.string.toast_choose_club_official, context.getString(R.string.club_name),  "HTTP"), Toast.LENGTH_LONG).show();
                    }
                    else {
                        IntentAndPackageHelper.showDefaultAppChooser(context, "https://www.google.co.uk/", REQUEST_CODE_DEFAULT_DIALOG_HTTPS);
                        Toast.makeText(context, context.getString(R.string.toast_choose_club_official, context.getString(R.string.club_name),  "HTTPS"), Toast.LENGTH_LONG).show();
                    }
                    GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                            .setCategory(context.getString(R.string.ga_category_app_launch))
                            .setAction(context.getString(R.string.ga_action_default_everton_browser))
                            .setLabel(context.getString(R.string.ga_label_yes)));
                }
            });

            // Not cancelable, so the user must press one of the two buttons to close it.
            alert.setCancelable(false);
            alert.setView(dialogLayout);
            if (isMatchConditions()) {
                alert.show();
                // Both animations scale the button about its center, between 1.0 and 0.95, over
                // 1000 ms each. Each end listener attaches and starts the other one, giving a
                // continuous two-second pulse while the dialog is shown.
                ScaleAnimation scaleMin = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                ScaleAnimation scaleMax = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleMax.setDuration(1000);
                scaleMax.setInterpolator(new AccelerateDecelerateInterpolator());

                scaleMin.setDuration(1000);
                scaleMin.setInterpolator(new AccelerateDecelerateInterpolator());
                positive.setAnimation(scaleMax);
                scaleMin.start();
                scaleMax.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}

                    @Override public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        positive.setAnimation(scaleMin);
                        scaleMin.start();
                    }
                });
                scaleMin.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        positive.setAnimation(scaleMax);
                        scaleMax.start();
                    }
                });
            }

            return alert;
        }

        /**
         * Returns false when the app is already the default for either scheme. It returns true
         * when no decline or no interval is stored, and otherwise true once the decline time plus
         * the interval has passed. For example, a decline on day 10 with interval 7 is due again
         * from day 17 at the same time of day.
         */
        private boolean isMatchConditions() {
            isAppDefaultForHTTP = isDefault(context, "http");
            isAppDefaultForHTTPS = isDefault(context, "https");
            if (isAppDefaultForHTTP || isAppDefaultForHTTPS) {
                return false;
            }
            if (!prefs.contains(PREFS_KEY_LAST_SHOW_DATE) || !prefs.contains(PREFS_KEY_REPEAT_INTERVAL)) {
                return true;
            }

            Calendar dueTime = Calendar.getInstance();
            dueTime.setTimeInMillis(prefs.getLong(PREFS_KEY_LAST_SHOW_DATE, 0));
            // Adding to DAY_OF_YEAR rolls over month and year ends, so an interval never overflows
            // into a wrong date.
            dueTime.add(Calendar.DAY_OF_YEAR, prefs.getInt(PREFS_KEY_REPEAT_INTERVAL, 0));
            // after is strict, so a due time equal to now counts as due.
            if (dueTime.after(Calendar.getInstance())) return false;

            return true;
        }
    }
}
