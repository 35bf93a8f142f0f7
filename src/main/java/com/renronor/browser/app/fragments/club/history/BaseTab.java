/*
 * Base list fragment for the purchase history tabs. The parent screen pushes data and loading
 * state through IHistoryCallback, and the tab may be detached or have no view when that happens.
 * setData stores the items and error flag and builds an adapter only while attached; onAttach
 * replays the stored data. setLoading stores the flag and toggles the progress view only while a
 * view exists, and onViewCreated applies the stored flag. onStart installs an empty-list message
 * chosen by the error flag and restyles the scroll bar. Subclasses supply the title, the adapter
 * and the empty-list text.
 */
package com.renronor.browser.app.fragments.club.history;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.IHaveTitle;
import com.renronor.browser.app.support.helpers.ViewHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BaseTab<T> extends ListFragment implements IHaveTitle, WalletTransactionsFragment.IHistoryCallback<T> {
    /**
     * Starts true so a new tab shows the progress view until the parent reports loading finished.
     */
    private boolean isLoading = true;
    /**
     * setListShown needs the list view, so it is called only between onViewCreated and
     * onDestroyView.
     */
    private boolean isViewCreated;
    /**
     * Null until the parent delivers data, or when it reports an error; getAdapter must accept
     * null.
     */
    @Nullable
    private List<T> items;
    /**
     * Chooses the empty-view text in onStart: the load error message when true, the subclass text
     * otherwise.
     */
    private boolean isError;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setData(items, isError); // update data if it was changed while fragment was detached
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // update loading state
        setListShown(!isLoading);
        // Set after applying the stored state, so later setLoading calls update the view directly.
        isViewCreated = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The empty view's text is chosen from isError at this moment. A later change of the flag
        // only shows up after the next onStart, which replaces the empty view of the one before.
        if (getListView().getEmptyView() != null) {
            ((ViewGroup) getListView().getParent()).removeView(getListView().getEmptyView());
        }
        getListView().setEmptyView(noItems(isError ? getString(R.string.error_cannot_load_data) : getEmptyListText()));

        // Thumb thickness is 2 dp converted to pixels for the current screen density.
        getListView().setScrollBarSize(ViewHelper.dpToPx(getActivity(), 2));

        getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

        // replace the scrollbar thumb drawable through the hidden scroll cache
        try {
            // Reaches private View fields by reflection to swap the vertical thumb drawable; any
            // failure is caught and printed, and the list keeps its default thumb.
            Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
            mScrollCacheField.setAccessible(true);
            Object mScrollCache = mScrollCacheField.get(getListView());
            Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
            Object scrollBar = scrollBarField.get(mScrollCache);
            Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            method.setAccessible(true);
            method.invoke(scrollBar, getResources().getDrawable(R.drawable.scroll_bar_style));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here setLoading only records the flag; the next onViewCreated applies it.
        isViewCreated = false;
    }

    @Override
    public String getTitle() {
        // Delegates to the subclass.
        return getTitleImpl();
    }

    @NotNull
    public abstract String getTitleImpl();

    /**
     * Called with null before data arrives or on error; implementations must return an adapter
     * anyway.
     */
    @NotNull
    public abstract BaseAdapter getAdapter(@Nullable List<T> items);

    @NotNull
    public abstract String getEmptyListText();

    @Override
    public void setData(@Nullable List<T> items, boolean isError) {
        this.items = items;
        this.isError = isError;
        // Before attach only the fields change; onAttach later builds the adapter from them.
        if (getActivity() != null) {
            setListAdapter(getAdapter(this.items));
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        // Without a view the flag is kept and applied in onViewCreated.
        if (isViewCreated) {
            setListShown(!isLoading);
        }
    }

    /**
     * Builds a full-size, centred text view and adds it to the list view's parent so the ListView
     * can show it when the adapter is empty.
     */
    private TextView noItems(String text) {
        TextView tvEmptyList = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tvEmptyList.setLayoutParams(params);
        tvEmptyList.setTextColor(getResources().getColor(R.color.white));
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/helveticaneue-condensedbold.ttf");
        tvEmptyList.setTypeface(type);
        tvEmptyList.setText(text);
        tvEmptyList.setTextSize(18);
        // Starts hidden; the ListView switches it visible only when there are no items.
        tvEmptyList.setVisibility(View.GONE);
        tvEmptyList.setGravity(Gravity.CENTER);
        ((ViewGroup) getListView().getParent()).addView(tvEmptyList);
        return tvEmptyList;
    }
}
