/*
 * Shared base for the app's fragments: it ties each fragment's lifecycle to the WebLogic network
 * client registry and the App event bus, and forwards navigation calls to the hosting
 * BaseActivity. onAttach caches the activity, which onPause, hideKeyboard and all the add, replace
 * and pop helpers rely on, so those helpers only work while the fragment is attached. Bus
 * registration runs from onStart to onStop, and the WebLogic client is resumed in onResume, paused
 * in onPause and stopped in onDestroy. onViewCreated records a screen hit under the name a
 * subclass returns from getGAScreenName, unless setNotRegisterScreenHit(true) was called
 * beforehand.
 */
package com.renronor.browser.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.renronor.browser.app.App;
import com.renronor.browser.app.activities.BaseActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.support.appRate.AppRate;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;

import timber.log.Timber;

/**
 * Base Fragment for all of app's fragments
 * Used for logic that repeats for all fragments
 */
public abstract class BaseFragment extends Fragment implements WebLogic.INetworkClient {

    protected BaseActivity activity;
    /**
     * When true, onViewCreated skips both the analytics screen hit and the AppRate event, so it
     * must be set before the view is created to have any effect.
     */
    private boolean isNotRegisterScreenHit;

    public void setNotRegisterScreenHit(boolean isNotRegisterScreenHit) {
        this.isNotRegisterScreenHit = isNotRegisterScreenHit;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set our use of {@link com.renronor.browser.app.activities.BaseActivity}; a retained
        // fragment is attached again to each new activity, so it never keeps a destroyed one
        activity = (BaseActivity) getActivity();
    }

    /**
     * For a non-zero nextAnim the animation is loaded from that resource, and when it ends the
     * window's FLAG_NOT_TOUCHABLE is cleared, so touches blocked for a fragment transition come
     * back only once the animation has finished; with nextAnim 0 the default animation is used and
     * no flag is cleared.
     */
    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;
        if (nextAnim == 0) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        else {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The activity is looked up when the animation ends, not when it was created,
                    // so the flag is cleared on whichever activity holds the fragment at that
                    // moment.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });

        }

        return animation;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden and the WebLogic client paused only after onAttach has set
        // activity.
        if (activity != null) {
            hideKeyboard();
            // pauseClient pairs with resumeClient in onResume, and stopClient in onDestroy ends
            // the client for good.
            WebLogic.getInstance().pauseClient(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        WebLogic.getInstance().resumeClient(this);

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // A retained fragment skips onDestroy during configuration changes, so its WebLogic client
        // is only stopped when the fragment is really going away.
        WebLogic.getInstance().stopClient(this);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits bus events to the time the
        // fragment is started, and keeps every register matched by one unregister.
        App.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getBus().unregister(this);
    }

    /**
     * Hides the soft keyboard for the window of whichever view currently has focus in the
     * activity; if nothing has focus it does nothing.
     */
    public void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            keyboard.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable root consumes touches, so taps on empty areas do not reach views of
        // fragments stacked beneath this one in the same container.
        view.setClickable(true);
        if (!isNotRegisterScreenHit) {
            String screenName = getGAScreenName();
            // The base getGAScreenName returns an empty string, so no hit is sent unless a
            // subclass overrides it with a real name.
            if (!TextUtils.isEmpty(screenName)) {
                GoogleAnalyticsHelper.onScreenHit(screenName);
                Timber.d("Browser - GA Screen name = " + screenName);
            }
            // AppRate only counts screens shown inside MainActivity.
            if (getActivity() instanceof MainActivity) {
                AppRate.passSignificantEventAndConditions(getActivity());
            }
        }
    }

    public String getGAScreenName() {
        return "";
    }

    /**
     * The base returns false; subclasses override it to report whether they handled the back press
     * themselves.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * This and the helpers below all delegate to the cached activity, so they need onAttach to
     * have run.
     */
    public void commitTransaction(FragmentTransaction transaction) {
        activity.commitTransaction(transaction);
    }

    public void replaceFragment(Fragment newFragment, String tag, boolean addToBackStack) {
        activity.replaceFragment(newFragment, tag, addToBackStack);
    }

    public void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        activity.replaceFragment(newFragment, addToBackStack);
    }

    public void replaceFragment(Fragment newFragment, int mainContainerId, boolean addToBackStack) {
        activity.replaceFragment(newFragment, mainContainerId, addToBackStack);
    }

    public void replaceFragmentInBackStack(Fragment newFragment, boolean addToBackStack) {
        activity.replaceFragmentInBackStack(newFragment, addToBackStack);
    }


    public void addFragment(Fragment newFragment, String tag, boolean addToBackStack) {
        activity.addFragment(newFragment, tag, addToBackStack);
    }

    public void addFragment(Fragment newFragment, int mainContainerId, String tag, boolean addToBackStack) {
        activity.addFragment(newFragment, mainContainerId, tag, addToBackStack);
    }

    /**
     * Uses the child fragment manager, so the child lives inside this fragment's own container
     * mainContainerId and is removed along with it; the back stack entry has no name, and the
     * commit goes through the activity's commitTransaction.
     */
    public void addChildFragment(Fragment childFragment, int mainContainerId, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.add(mainContainerId, childFragment, tag);

        commitTransaction(transaction);
    }

    public void addFragment(Fragment newFragment, boolean addToBackStack) {
        activity.addFragment(newFragment, addToBackStack);
    }

    public void addFragment(Fragment newFragment, int mainContainerId, boolean addToBackStack) {
        activity.addFragment(newFragment, mainContainerId, addToBackStack);
    }

    public void addFragmentWithAnimation(Fragment newFragment, boolean addToBackStack, final BaseActivity.FragmentAnimation fragmentAnimation) {
        activity.addFragmentWithAnimation(newFragment, addToBackStack, fragmentAnimation);
    }

    public void replaceFragmentWithAnimation(Fragment newFragment, boolean addToBackStack, final BaseActivity.FragmentAnimation fragmentAnimation) {
        activity.replaceFragmentWithAnimation(newFragment, addToBackStack, fragmentAnimation);
    }

    public void popBackStack() {
        activity.popBackStack();
    }

    protected void finish() {
        activity.finish();
    }

    public void flushBackStack() {
        activity.flushBackStack();
    }

    /**
     * The cast only holds when this fragment is nested inside a BrowserFragment; with no parent it
     * returns null, and any other parent type throws ClassCastException.
     */
    public BrowserFragment getBrowserParent() {
        return (BrowserFragment) getParentFragment();
    }


}
