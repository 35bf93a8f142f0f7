/*
 * Shows the club news feed in a grid. The RSS feed whose URL comes from the club_news string is
 * downloaded and parsed on a background task, and the resulting items are kept in the news field.
 * The list survives re-creation through the saved instance state, so onActivityCreated either
 * rebuilds the adapter from existing items or starts a fresh load through refreshNews. Three view
 * stubs (progress, unknown error and network error) show the state of a load. Item clicks arrive
 * as bus events and open the article in the browser after a short delay.
 */
package com.renronor.browser.app.fragments.club;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppIndexingConstants;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.club.adapters.NewsAdapter;
import com.renronor.browser.app.support.Utils;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnNewsClicked;
import com.renronor.browser.app.support.events.OnOpenUrl;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.squareup.otto.Subscribe;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import timber.log.Timber;

public class NewsFragment extends BaseFragment {
    /**
     * Saved-state key for the parsed items, which are stored as a Parcelable list.
     */
    private final String BUNDLE_NEWS="news";
    private ViewStub progress, unknownError, networkError;
    private RecyclerView recycler;
    private NewsAdapter adapter;
    /**
     * Null until a load succeeds or saved items are restored; a non-null value means no reload is
     * needed.
     */
    private ArrayList<RssItem> news;
    /**
     * Handle to the running load, kept so onDestroyView can cancel it.
     */
    private AsyncTask rssLoading;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        progress = (ViewStub) view.findViewById(R.id.progress);
        unknownError = (ViewStub) view.findViewById(R.id.unknown_error);
        networkError = (ViewStub) view.findViewById(R.id.network_error);

        // The column count comes from Utils.getSpanCount for the current activity.
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), Utils.getSpanCount(getActivity())));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores items saved by onSaveInstanceState. If news is still set because only the view
        // was re-created, the existing items are reused; if there are no items, a network load
        // starts.
        if(savedInstanceState!=null){
            news=savedInstanceState.getParcelableArrayList(BUNDLE_NEWS);
        }
        if(news!=null){
            adapter=new NewsAdapter(getActivity(),news);
            recycler.setAdapter(adapter);
        } else{
            refreshNews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a load has succeeded, so a re-created fragment loads the feed
        // again.
        if(news!=null){
            outState.putParcelableArrayList(BUNDLE_NEWS, news);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host must be a MainActivity or the cast fails; news indexing starts here and stops
        // in onStop.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.startIndexingView(AppIndexingConstants.Type.NEWS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.stopIndexingView(AppIndexingConstants.Type.NEWS);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running would fill views that are gone; a new view loads the feed again.
        if (rssLoading != null) {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
            // onPostExecute, so the stubs and recycler are not touched afterwards.
            rssLoading.cancel(true);
        }
    }

    private void refreshNews() {
        // Offline: only the network error shows and no task starts. Online: the progress stub
        // shows and both error stubs are hidden before the load; a ViewStub inflates its layout
        // the first time it becomes VISIBLE.
        if (!NetworkHelper.isOnline()) {
            networkError.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.VISIBLE);
            networkError.setVisibility(View.GONE);
            unknownError.setVisibility(View.GONE);
            rssLoading = new GetRssFeed().execute(getString(R.string.club_news));
        }
    }

    @Subscribe
    public void onNewsClicked(final OnNewsClicked event) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The screen may have been left during the delay.
                if (!isAdded()) {
                    return;
                }
                // An empty link opens nothing, but the click is still reported to analytics with
                // the item's title as label.
                final String articleUrl = event.getItem().getLink();
                if (!TextUtils.isEmpty(articleUrl)) {
                    getBrowserParent().onOpenUrl(new OnOpenUrl(articleUrl));
                }
                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                        .setCategory(getActivity().getString(R.string.ga_category_news))
                        .setAction(getActivity().getString(R.string.ga_action_click))
                        .setLabel(event.getItem().getTitle()));
            }
        }, 250);
    }

    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        // The hamburger/arrow button returns from news to the menu.
        getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "News", OnPopFragment.PopType.POP_DEFAULT_TO_MENU));
    }

    /**
     * The Boolean result is an error flag: true means the download or parsing failed and false
     * means success. Items are collected in the task's own list and only handed to news in
     * onPostExecute.
     */
    private class GetRssFeed extends AsyncTask<String, Void, Boolean> {
        private final ArrayList<RssItem> items = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String imageUrl;
                String description;
                // splits a description starting with an <img> tag into the image url and the remaining text
                Pattern imgPattern = Pattern.compile("^<img src=\"(.*?)\".*?/>(.*)<.*$");
                // Reads and parses the whole feed from the URL passed to execute; any exception,
                // such as a malformed URL or a network failure, ends the task with the error flag
                // set.
                RssFeed rssReader = RssReader.read(new URL(params[0]));

                for (RssItem item : rssReader.getRssItems()) {
                    Timber.v("1");
                    if (item.getDescription() != null) {
                        // Example: <img src="a.jpg" width="9"/>Hello<br/> gives image url a.jpg
                        // and description Hello, because the greedy second group stops at the last
                        // '<'. A description with no leading img tag, no later '<', or a line
                        // break does not match and stays unchanged. Because of ^ and $, the loop
                        // runs at most once.
                        Matcher m = imgPattern.matcher(item.getDescription());
                        while (m.find()) {
                            imageUrl = m.group(1);
                            description = m.group(2);
                            item.setDescription(description);
                            item.setImageUrl(imageUrl);
                        }
                    }
                    Timber.v("2");
                    // Items whose description gave no image fall back to getContentA20 for the
                    // picture.
                    if (TextUtils.isEmpty(item.getImageUrl())) {
                        item.setImageUrl(item.getContentA20());
                    }
                    Timber.v("3");
                    items.add(item);
                }
            } catch (Exception e) {
                Timber.v("Error Parsing Data " + e);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean error) {
            super.onPostExecute(error);
            // On success the new list replaces news and a new adapter is set. On failure, the
            // connectivity at that moment decides which error stub shows. The progress stub is
            // hidden in every case.
            if (!error) {
                news = items;
                recycler.setAdapter(new NewsAdapter(getActivity(), news));
            } else if (NetworkHelper.isOnline()) {
                unknownError.setVisibility(View.VISIBLE);
                networkError.setVisibility(View.GONE);
            } else {
                unknownError.setVisibility(View.GONE);
                networkError.setVisibility(View.VISIBLE);
            }
            progress.setVisibility(View.GONE);
        }
    }
}
