/*
 * Supplies a tab pager with its fragments and page titles. The page count and titles come from a
 * string-array resource, and position 0 gets a HistoryTab while position 1 gets a MostVisitedTab.
 */
package com.renronor.browser.app.fragments.browser.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.HistoryTab;
import com.renronor.browser.app.activities.MostVisitedTab;

import java.util.Arrays;
import java.util.List;

public class HistoryViewPagerAdapter extends FragmentPagerAdapter {

    private List<String> categories;

    public HistoryViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The array's length sets getCount, so it should hold one title per case in getItem.
        categories = Arrays.asList(context.getResources().getStringArray(R.array.tabs_invites));

    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        Fragment frag = null;


        // Any position other than 0 or 1 leaves frag null, and null is returned with no arguments
        // set.
        switch (position) {
            case 0:

                frag = new HistoryTab();
                break;
            case 1:

                frag = new MostVisitedTab();
                break;


        }

        // Each fragment gets an empty Bundle as its arguments.
        Bundle args = new Bundle();
        if(frag != null)
            frag.setArguments(args);


        return frag;

    }

    @Override
    public int getCount() {
        return categories.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position);

    }

}
