/*
 * Shows the history adapter's pages in a ViewPager under a TabLayout strip, and titles the action
 * bar while the screen is resumed.
 */
package com.renronor.browser.app.fragments.browser;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.browser.adapters.HistoryViewPagerAdapter;

/**
 * The history and most visited pages side by side, each row with open and delete.
 */
public class HistoryPagerFragment extends BaseBrowserFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_pager, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager_history);
        // Using the child fragment manager nests the pages in this fragment, so they are removed
        // along with it.
        pager.setAdapter(new HistoryViewPagerAdapter(getChildFragmentManager(), getActivity()));
        ((TabLayout) view.findViewById(R.id.tabs_history)).setupWithViewPager(pager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showActionBar(getString(R.string.title_history), true);
    }
}
