/*
 * Shared base for the app's activities: it defers fragment transactions once the activity's state
 * is saved, forwards lifecycle changes to WebLogic and the App event bus, and routes Back through
 * the visible fragment. The isActive flag drives this. It is set in onCreate and onResumeFragments
 * and cleared in onSaveInstanceState. While it is false, commitTransaction and popBackStack hand
 * their work to PendingTransactionManager, which onResumeFragments asks to execute. The add and
 * replace helpers default to R.id.lay_fragments and all end in commitTransaction.
 */
package com.renronor.browser.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.support.PendingTransactionManager;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity implements WebLogic.INetworkClient {

    /**
     * True while transactions may be committed directly. It is false from onSaveInstanceState
     * until the next onResumeFragments, when a support-library commit would throw
     * IllegalStateException.
     */
    private boolean isActive;

    public enum FragmentAnimation {
        FROM_TOP,
        FROM_RIGHT
    }

    /**
     * Swallows the exceptions Android raises for a receiver that is not registered, so callers may
     * unregister without tracking whether registration happened.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalStateException e) {
            // Receiver was already unregistered
        } catch (IllegalArgumentException e) {
            // Receiver was already unregistered (same as above)
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Queued transactions are removed only when finishing, because onResumeFragments will not
        // run again to execute them; a plain pause keeps the queue.
        if (isFinishing()) {
            PendingTransactionManager.getInstance().removeActivityTransactions(this);
        }

        // Passes this activity, as a WebLogic.INetworkClient, to the WebLogic pause, resume and
        // stop calls matching onPause, onResume and onStop.
        WebLogic.getInstance().pauseClient(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        WebLogic.getInstance().resumeClient(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        WebLogic.getInstance().stopClient(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Set before the queue is replayed, so commitTransaction and popBackStack act at once from
        // this point on.
        isActive = true;

        PendingTransactionManager.getInstance().executePendingTransations(this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isActive = true;

        // Paired with the unregister in onDestroy, so subclass subscribers get bus events between
        // creation and destruction.
        App.getBus().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // From here until onResumeFragments, commitTransaction and popBackStack defer to
        // PendingTransactionManager.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        App.getBus().unregister(this);
    }



    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry synchronously. This call is never
     * deferred, so use it only while the state is not saved.
     */
    public void flushBackStack() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops or queues the pop of the top entry first, so the new fragment takes the place of the
     * current entry instead of stacking on it.
     */
    public void replaceFragmentInBackStack(Fragment fragment ,boolean allowBack) {
        popBackStack();

        replaceFragment(fragment, allowBack);
    }

    @SuppressWarnings("unchecked")
    public void commitTransaction(FragmentTransaction transaction) {
        if (isActive) {
            transaction.commit();
        }
        else {
            PendingTransactionManager.getInstance().addPendingTransaction(this, transaction);
        }
    }

    public void popBackStack() {
        if (isActive) {
            getSupportFragmentManager().popBackStack();
        }
        else {
            PendingTransactionManager.getInstance().popBackStackPending(this);
        }
    }

    /**
     * Removes the fragment in R.id.lay_fragments and adds the new one to the given container in
     * one transaction. With allowBack, pressing Back reverses both steps.
     */
    public void replaceFragment(Fragment fragment,int fragmentsContainerId, String tag, boolean allowBack) {
        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.lay_fragments);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFrag != null) {
            transaction.remove(currentFrag);
        }

        transaction.add(fragmentsContainerId, fragment, tag);

        if (allowBack) {
            transaction.addToBackStack(null);
        }

        commitTransaction(transaction);
    }

    public void replaceFragment(Fragment fragment, String tag, boolean allowBack) {
        replaceFragment(fragment,
                R.id.lay_fragments, tag, allowBack);
    }

    public void replaceFragment(Fragment fragment, int container, boolean allowBack) {
        replaceFragment(fragment, container, null, allowBack);
    }

    public void replaceFragment(Fragment fragment, boolean allowBack) {
        replaceFragment(fragment, null, allowBack);
    }

    public void addFragmentWithAnimation(Fragment fragment, boolean allowBack, FragmentAnimation animation) {
        // Blocks every touch on the window; the flag stays set until cleared with clearFlags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // setCustomAnimations takes enter, exit, popEnter and popExit, so popping the entry
        // replays the same pair.
        switch (animation) {
            case FROM_TOP:
                transaction.setCustomAnimations(R.anim.slide_down_fromtop_anim, R.anim.slide_up_totop_anim, R.anim.slide_down_fromtop_anim, R.anim.slide_up_totop_anim);
                break;
            case FROM_RIGHT:
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }

        if (allowBack) {
            transaction.addToBackStack(null);
        }

        // add leaves the current fragment underneath; replaceFragmentWithAnimation uses replace,
        // which removes it.
        transaction.add(R.id.lay_fragments, fragment);

        commitTransaction(transaction);
    }

    public void replaceFragmentWithAnimation(Fragment fragment, boolean allowBack, FragmentAnimation animation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (animation) {
            case FROM_TOP:
                transaction.setCustomAnimations(R.anim.slide_down_fromtop_anim, R.anim.slide_up_totop_anim, R.anim.slide_down_fromtop_anim, R.anim.slide_up_totop_anim);
                break;
            case FROM_RIGHT:
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }

        if (allowBack) {
            transaction.addToBackStack(null);
        }

        transaction.replace(R.id.lay_fragments, fragment);

        commitTransaction(transaction);
    }

    public void addFragment(Fragment fragment, String tag, boolean allowBack) {
        addFragment(fragment,
                R.id.lay_fragments, tag, allowBack);
    }

    public void addFragment(Fragment fragment,int containerId, String tag, boolean allowBack) {
        addFragment(fragment,containerId, tag, allowBack , null );
    }

    public void addFragment(Fragment fragment, String tag, boolean allowBack , String tagStack) {
        addFragment(fragment,
                R.id.lay_fragments, tag, allowBack , tagStack);
    }

    /**
     * tagStack names the back-stack entry so popBackStack can later target it by name. It is used
     * only when allowBack is true.
     */
    public void addFragment(Fragment fragment,int containerId, String tag, boolean allowBack , String tagStack) {
        Timber.wtf("BaseActivity addFragment cd." );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (allowBack) {
            transaction.addToBackStack(tagStack);
        }

        transaction.add(containerId, fragment, tag);

        commitTransaction(transaction);
    }

    public void addFragment(Fragment fragment, int containerId, boolean allowBack) {
        addFragment(fragment, containerId, null, allowBack);
    }

    public void addFragment(Fragment fragment, boolean allowBack) {
        Timber.wtf("BaseActivity addFragment");
        addFragment(fragment, null, allowBack);
    }

    /**
     * Commits directly rather than through commitTransaction, so call it, and hideFragment, only
     * before state is saved.
     */
    public void showFragment( Fragment f ){
        getSupportFragmentManager().beginTransaction()
                .show(f)
                .commit();
    }

    public void hideFragment( Fragment f ){
         getSupportFragmentManager().beginTransaction()
                .hide(f)
                .commit();
    }

    @Override
    public void onBackPressed() {

        // The fragment in R.id.lay_fragments must be a BaseFragment, or the cast throws. For a
        // BrowserFragment, Back goes to MainActivity's current browser fragment, which needs this
        // activity to be a MainActivity.
        BaseFragment currentFragment = (BaseFragment)(getSupportFragmentManager().findFragmentById(R.id.lay_fragments));

        if (currentFragment instanceof BrowserFragment) {
            currentFragment = ((MainActivity)this).getCurrentBrowserFragment();
        }

        // A fragment consumes Back by returning true. Otherwise, or with no fragment, the default
        // pops the back stack or finishes.
        if (currentFragment == null || !currentFragment.onBackPressed()) {
            super.onBackPressed();
        }


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public App getApp() {
        return (App) getApplication();
    }
}
