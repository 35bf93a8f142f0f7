/*
 * Club screens keep their host as MainActivity and close through their own back-arrow handler,
 * which each subclass implements and which popBackStack routes to.
 */
package com.renronor.browser.app.fragments.club;

import android.content.Context;

import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.IHaveTitle;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;

/**
 * Base of the club screens shown inside a BrowserFragment: each has a title, runs in MainActivity
 * and leaves through its back-arrow handler.
 */
public abstract class BaseMainFragment extends BaseFragment implements IHaveTitle {

    protected MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when attached to any other activity, so these screens
        // work only inside MainActivity; activity stays null until onAttach runs.
        activity = (MainActivity) context;
    }

    /**
     * The screen's back arrow: asks the browser parent to pop this screen.
     */
    public abstract void onHamArrowButtonClicked(OnHamArrowButtonClicked event);

    /**
     * A club screen lives in its BrowserFragment, not in the activity's back stack, so closing
     * itself takes the same way as its back arrow.
     */
    @Override
    public void popBackStack() {
        onHamArrowButtonClicked(new OnHamArrowButtonClicked());
    }
}
