package com.renronor.browser.app.fragments.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a list of fragments laid out for looping: [copy of last, page 0 ... page n-1, copy of
 * first]. The two end copies are left out, so pager position k shows page k (fragments[k + 1])
 * and positions match the tabs they go with. Always shows the given instances: a fragment left in
 * the manager under a page's tag by an earlier view is replaced.
 */
public class SimpleLoopPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments;
    private FragmentTransaction transaction;

    public SimpleLoopPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size() - 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment page = fragments.get(position + 1);
        String tag = "loop:" + container.getId() + ":" + position;
        Fragment old = fragmentManager.findFragmentByTag(tag);
        if (old != null && old != page) {
            transaction.remove(old);
        }
        if (page.isAdded()) {
            transaction.attach(page);
        } else {
            transaction.add(container.getId(), page, tag);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
