/*
 * Gives the browser's own screens their host, cast to MainActivity once in onCreate; subclasses
 * use it from then on, and a host of any other type fails the cast.
 */
package com.renronor.browser.app.fragments.browser;

import android.os.Bundle;

import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.BaseFragment;

/**
 * Base of the browser's own screens (tabs, bookmarks, history, saved pages), which MainActivity
 * hosts above the current tab.
 */
public abstract class BaseBrowserFragment extends BaseFragment {

    protected MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }
}
