/*
 * Shows the club menu, a list of rows that push another screen through the browser parent, start
 * login, or hand off to email and share apps. The fragment registers with UserData in onCreate and
 * unregisters in onDestroy. Login, logout and profile-update events all lead to invalidateLabel,
 * which switches the profile row between sign-in and profile text. onCreateView wires every row to
 * onClick and plays an entry animation over five rows. A shared blockOnClick flag, driven by the
 * click animation's listener, makes onClick ignore taps while a row is bouncing.
 */
package com.renronor.browser.app.fragments.club;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.YoYo;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.support.events.OnAddFragment;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.events.OnProfileUpdated;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Acts as the click listener for all eight rows and as a UserData.LoginCallback, so it can refresh
 * the profile label when the login state changes.
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener, UserData.LoginCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment instance; when only the view is re-created, just onCreateView
        // runs and no new hit is sent.
        GoogleAnalyticsHelper.onScreenHit(getGAScreenName());
        // Registration is paired with removeListener in onDestroy, so callbacks can arrive while
        // no view exists, which is why invalidateLabel checks etProfile and isAdded.
        UserData.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserData.getInstance().removeListener(this);
    }

    /**
     * Row containers from the menu layout; lProfile is the row with id title, and etProfile inside
     * it shows the sign-in or profile text.
     */
    private RelativeLayout lWallet, lProfile, lEITC, lRetailers, lNews, lContactUs, lShare, lFAQ;
    private TextView etProfile;
    /**
     * Rows that play the entry animation: only wallet, profile, EITC, retailers and news are
     * added, so contact, share and FAQ appear without it.
     */
    private List<View> animatedViews;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        lWallet = (RelativeLayout) view.findViewById(R.id.wallet);
        lProfile = (RelativeLayout) view.findViewById(R.id.title);
        etProfile = (TextView) view.findViewById(R.id.title_text);
        lEITC = (RelativeLayout) view.findViewById(R.id.eitc);
        lRetailers = (RelativeLayout) view.findViewById(R.id.retailers);
        lNews = (RelativeLayout) view.findViewById(R.id.news);
        lContactUs = (RelativeLayout) view.findViewById(R.id.contact_us);
        lShare = (RelativeLayout) view.findViewById(R.id.share);
        lFAQ = (RelativeLayout) view.findViewById(R.id.faq);

        lWallet.setOnClickListener(this);
        lProfile.setOnClickListener(this);
        lEITC.setOnClickListener(this);
        lRetailers.setOnClickListener(this);
        lNews.setOnClickListener(this);
        lContactUs.setOnClickListener(this);
        lShare.setOnClickListener(this);
        lFAQ.setOnClickListener(this);

        animatedViews = new ArrayList<>();
        animatedViews.add(lWallet);
        animatedViews.add(lProfile);
        animatedViews.add(lEITC);
        animatedViews.add(lRetailers);
        animatedViews.add(lNews);

        // A new view starts with taps enabled, whatever state the flag was left in by an earlier
        // view's click animation.
        blockOnClick = false;
        // Sets the label from the current login state before the entry animation starts.
        invalidateLabel();
        enterAnimation();

        return view;
    }

    private void invalidateLabel() {
        if (etProfile == null || !isAdded()) {
            return;
        }
        // A null current user means signed out, so the row offers sign-in; otherwise it opens the
        // profile.
        etProfile.setText(UserData.getInstance().getCurrentUser() == null ? getString(R.string.sign_in) : getString(R.string.profile));
    }


    /**
     * True while a click animation runs; it is set and cleared by the listener in clickAnimation
     * and reset in onCreateView.
     */
    private boolean blockOnClick;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps on any row are dropped while the flag is set, so a second tap during the 300 ms
        // bounce does not push a second screen.
        if (blockOnClick) {
            //do nothing
        } else if (id == R.id.wallet) {
            // Signed out: LoginActivity starts now, and 250 ms later the menu pops back to the
            // dashboard. The posted runnable checks getBrowserParent again because the fragment
            // may be detached by then. No click animation runs on this path, so the block flag
            // stays clear.
            if (UserData.getInstance().getCurrentUser() == null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getBrowserParent() != null) {
                            getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "Menu", OnPopFragment.PopType.POP_MENU_TO_DASHBOARD));
                        }
                    }
                }, 250);
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(i);
                }
            } else {
                // Signed in: push the wallet screen, told it was opened from the menu, then bounce
                // the row. getArguments() is dereferenced without a check, so the fragment must
                // have been given arguments.
                getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"), "Menu", "Wallet", WalletFragment.newInstance(WalletFragment.LastScreen.MENU), OnAddFragment.AddType.ADD_WALLET_FROM_MENU));
                clickAnimation(lWallet).start();
            }
        } else if (id == R.id.title) {
            // Same signed-out and signed-in handling as the wallet row, pushing the profile screen
            // instead.
            if (UserData.getInstance().getCurrentUser() == null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getBrowserParent() != null) {
                            getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "Menu", OnPopFragment.PopType.POP_MENU_TO_DASHBOARD));
                        }
                    }
                }, 250);
                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(i);
                }
            } else {
                getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"), "Menu", "Profile", new ProfileFragment(), OnAddFragment.AddType.ADD_PROFILE_FROM_MENU));
                clickAnimation(lProfile).start();
            }
        } else if (id == R.id.eitc) {
            // For the remaining rows the bounce starts before the screen is pushed; each passes
            // the menu's "id" argument and a screen name to the browser parent.
            clickAnimation(lEITC).start();
            getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"), "Menu", "Charities", new CharitiesFragment(), OnAddFragment.AddType.ADD_CHARITIES));
        } else if (id == R.id.retailers) {
            clickAnimation(lRetailers).start();
            getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"), "Menu", "Retailers", new RetailersFragment(), OnAddFragment.AddType.ADD_RETAILERS));
        } else if (id == R.id.news) {
            clickAnimation(lNews).start();
            getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"), "Menu", "News", new NewsFragment(), OnAddFragment.AddType.ADD_NEWS));
        } else if (id == R.id.contact_us) {
            clickAnimation(lContactUs).start();

            // A mailto: URI for the address in partner_email_live limits ACTION_SENDTO to email
            // apps, and the chooser lets the user pick one.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.partner_email_live), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_menu_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_menu_text));
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));

        } else if (id == R.id.share) {
            clickAnimation(lShare).start();
            // Plain-text share with the text from share_menu_text, started directly without a
            // chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_menu_text));
            startActivity(shareIntent);
        } else if (id == R.id.faq) {
            clickAnimation(lFAQ).start();
            getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"), "Menu", "FAQ", new FAQFragment(), OnAddFragment.AddType.ADD_FAQ));
        }
    }

    private AnimatorSet animCustom;
    private AnimatorSet animEnter;
    private YoYo.YoYoString animTitle;

    /**
     * Builds the bounce but does not start it; callers call start(). A previous bounce that is
     * still running is cancelled first, and its cancel callback clears blockOnClick before the new
     * one sets it again on start.
     */
    private AnimatorSet clickAnimation(View v) {
        if (animCustom != null && animCustom.isRunning()) {
            animCustom.cancel();
        }

        // Each axis goes 1 → 0.75 → 1 over 300 ms, so the row shrinks to three quarters of its
        // size and comes back, decelerating across the whole run.
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 0.75f, 1f);
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.75f, 1f);

        animScaleY.setInterpolator(new DecelerateInterpolator());
        animScaleX.setInterpolator(new DecelerateInterpolator());
        animScaleY.setDuration(300);
        animScaleX.setDuration(300);

        // Kept in a field so the next call can find and cancel it.
        animCustom = new AnimatorSet();
        animCustom.playTogether(animScaleY, animScaleX);

        // clicks are ignored while the click animation runs
        animCustom.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                blockOnClick = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                blockOnClick = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                blockOnClick = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return animCustom;
    }

    /**
     * Grows every row in animatedViews from 10% scale and 40% opacity to full size and opacity
     * over 500 ms; an entry animation that is still running is cancelled first.
     */
    private void enterAnimation() {
        if (animEnter != null && animEnter.isRunning()) {
            animEnter.cancel();
        }

        List<AnimatorSet> elements = new ArrayList<>();
        int duration = 500;
        int delay = 50;
        for (View v : animatedViews) {
            ObjectAnimator animScaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.1f, 1f);
            ObjectAnimator animScaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.1f, 1f);
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(v, View.ALPHA, 0.4f, 1f);

            animScaleY.setInterpolator(new AccelerateDecelerateInterpolator());
            animScaleX.setInterpolator(new AccelerateDecelerateInterpolator());
            animAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
            animScaleY.setDuration(duration);
            animScaleX.setDuration(duration);
            animAlpha.setDuration(duration);


            AnimatorSet a = new AnimatorSet();
            a.playTogether(animScaleY, animScaleX, animAlpha);
            elements.add(a);

            delay += 50;
        }

        // Every per-row set is passed to playTogether, so all rows grow at the same time rather
        // than one after another.
        animEnter = new AnimatorSet();
        for (AnimatorSet s : elements) {
            animEnter.playTogether(s);
        }

        animEnter.start();
    }

    @Override
    public String getGAScreenName() {
        // Reads the activity field inherited from BaseFragment; onCreate calls this after
        // super.onCreate.
        return activity.getString(R.string.ga_screen_menu);
    }

    /**
     * Otto bus handler: the hamburger/arrow button closes the menu and returns to the dashboard.
     */
    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "Menu", OnPopFragment.PopType.POP_MENU_TO_DASHBOARD));
    }

    @Subscribe
    public void onProfileUpdated(OnProfileUpdated event) {
        Timber.v("onProfileUpdated received");
        invalidateLabel();
    }

    @Override
    public void onLogout() {
        Timber.v("onLogout received");
        invalidateLabel();
    }

    @Override
    public void onLogin() {
        Timber.v("onLogin received");
        invalidateLabel();
    }
}
