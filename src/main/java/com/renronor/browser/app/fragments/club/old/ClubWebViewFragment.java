/*
 * Shows one URL, passed in its arguments, inside a WebView with a progress bar and an offline
 * overlay. onCreateView wires the WebView: its page client attaches the JavaScript bridge before
 * each navigation and toggles the bar, its chrome client drives the bar and injects scripts once a
 * page reaches 100%, and its touch listener disables the left drawer during a gesture. Loading
 * starts only when NetworkHelper reports online, and the didStartUrlLoading flag then tells the
 * refresh and retry buttons whether to reload or make the first load. The title argument picks
 * which app-indexing type onStart begins and onStop ends, and the navigation name picks where the
 * hamburger/arrow event pops back to.
 */
package com.renronor.browser.app.fragments.club.old;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppIndexingConstants;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.browser.OfflineFragment;
import com.renronor.browser.app.support.events.OnDisableLeftDrawer;
import com.renronor.browser.app.support.events.OnEnableLeftDrawer;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.webView.AppSpecificWebViewClient;
import com.renronor.browser.app.support.webView.BaseJavaScriptInterface;
import com.renronor.browser.app.views.ExtendedWebView;
import com.squareup.otto.Subscribe;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Must be created with newInstance, since the lifecycle methods read the arguments bundle it
 * attaches; onStart and onStop cast the host to MainActivity.
 */
public class ClubWebViewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument keys written by newInstance and setTitleColor and read back through getArguments().
     */
    public static final String BUNDLE_URL = "url";
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_NAVIGATION_NAME = "name";
    public static final String BUNDLE_GA_SCREEN_NAME = "gaName";
    public static final String BUNDLE_TITLE_COLOR = "titleColor";

    /**
     * Elements
     */
    private WebView webView;
    /**
     * Created once per view and handed to BaseJavaScriptInterface.setFor before every load.
     */
    private BaseJavaScriptInterface bridge;
    /**
     * Container the OfflineFragment is added to; its visibility alone shows or hides the offline
     * overlay.
     */
    private View viewOffline;
    private ProgressBar progressBar;

    /**
     * Variables
     */
    private boolean didStartUrlLoading;

    /**
     * Title and URL are required; name and gaScreenName may be null, in which case the hamburger
     * handler does nothing and getGAScreenName returns null.
     */
    public static ClubWebViewFragment newInstance(@NotNull String url, @NotNull String title,
                                                  @Nullable String name, @Nullable String gaScreenName) {
        ClubWebViewFragment fragment = new ClubWebViewFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_URL, url);
        args.putString(BUNDLE_TITLE, title);
        args.putString(BUNDLE_GA_SCREEN_NAME, gaScreenName);
        args.putString(BUNDLE_NAVIGATION_NAME, name);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only valid on an instance from newInstance, since it writes into the bundle set there; it
     * returns this so it can be chained after newInstance.
     */
    public ClubWebViewFragment setTitleColor(int titleColor) {
        getArguments().putInt(BUNDLE_TITLE_COLOR, titleColor);
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        String title = getArguments().getString(BUNDLE_TITLE);

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            // The title is matched against string resources: news, store or draw each start their
            // own indexing type, and any other title starts none; onStop mirrors these branches so
            // the same type is stopped.
            if (getString(R.string.news).equals(title)) {
                activity.startIndexingView(AppIndexingConstants.Type.NEWS);

            } else if (getString(R.string.club_store_title).equals(title)) {
                activity.startIndexingView(AppIndexingConstants.Type.STORE);

            } else if (getString(R.string.draw).equals(title)) {
                activity.startIndexingView(AppIndexingConstants.Type.DRAW);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        String title = getArguments().getString(BUNDLE_TITLE);

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            if (getString(R.string.news).equals(title)) {
                activity.stopIndexingView(AppIndexingConstants.Type.NEWS);

            } else if (getString(R.string.club_store_title).equals(title)) {
                activity.stopIndexingView(AppIndexingConstants.Type.STORE);

            } else if (getString(R.string.draw).equals(title)) {
                activity.stopIndexingView(AppIndexingConstants.Type.DRAW);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view builds its own WebView, so this one is released with its view.
        webView.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Timber.wtf("url: " + webView.getUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View mainView = inflater.inflate(R.layout.fragment_store, container, false);

        // The layout's webView must be an ExtendedWebView, since the chrome client casts it when
        // injecting scripts.
        webView = (WebView) mainView.findViewById(R.id.webView);

        viewOffline = mainView.findViewById(R.id.fragment_offline);

        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        // SRC_IN keeps the progress drawable's shape but paints it in the silver color.
        progressBar.getProgressDrawable().setColorFilter(
                getActivity().getResources().getColor(R.color.silver_light_main), PorterDuff.Mode.SRC_IN);
        viewOffline = mainView.findViewById(R.id.fragment_offline);

        NetworkHelper.setBrowserWebViewSettings(webView);

        // Page JavaScript reaches this object as the global INTERFACE on club pages;
        // BaseJavaScriptInterface.setFor adds or removes it before each load. Renaming it breaks any page script that calls it.
        bridge = new BaseJavaScriptInterface();

        // App cache files go in a cache folder under the app's private files directory.
        webView.getSettings().setAppCachePath(getActivity().getFilesDir().getPath() + "/cache");
        webView.getSettings().setAppCacheEnabled(true);

        // Fix to handle focus in WebView on older API levels.
        if (Build.VERSION.SDK_INT <= 15) {
            webView.clearFocus();
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
        }

        webView.setWebViewClient(new AppSpecificWebViewClient(getActivity()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Attaches or removes the bridge for the destination URL before the base client
                // decides whether to override the navigation.
                BaseJavaScriptInterface.setFor(webView, bridge, url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Shown for each new page and hidden again in onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only rechecks connectivity, showing the offline overlay if the
                // device is offline; the page is left as it is.
                checkNetworkAvailability();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Sets the progress bar to at least 10% while loading,
                // so that it is visible on the top of the screen from the start.
                if (newProgress <= 10) {
                    progressBar.setProgress(10);
                } else {
                    // Values above 10 pass through unchanged, so 55 shows 55 while 4 showed 10.
                    progressBar.setProgress(newProgress);
                }

                // Above 60% every progress callback rechecks connectivity, so the overlay is
                // hidden once a mostly loaded page shows the device is online.
                if (newProgress > 60) {
                    checkNetworkAvailability();
                }

                if (newProgress == 100) {
                    ExtendedWebView mainWebView = (ExtendedWebView) webView;

                    // Injection is skipped if the fragment is no longer attached when loading
                    // finishes.
                    if (ClubWebViewFragment.this.isAdded()) {
                        // Inject page scripts depending on the loaded url
                        if (mainWebView.getUrl() != null) {
                            String mPageUrlLowerCase = mainWebView.getUrl().toLowerCase();

                            // The lowercased URL is tested against URL_PRIZE as a prefix and
                            // against the lowercased URL_SERVER as a substring; both checks run,
                            // so one page can receive both scripts.
                            if (mPageUrlLowerCase.startsWith(WebLogic.URL_PRIZE)) {
                                mainWebView.injectJavascriptFile("insertMeta.js");
                            }
                            if (mPageUrlLowerCase.contains(WebLogic.URL_SERVER.toLowerCase())) {
                                mainWebView.injectJavascriptFile("signUp&Login.js");
                            }
                        }
                    }
                }
            }

        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The left drawer is disabled for the length of a touch so page gestures are not
                // taken by the drawer; each event carries the "id" argument, which newInstance
                // does not store, read with Bundle.getLong, which yields 0 when the key is absent.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        App.getBus().post(new OnDisableLeftDrawer(ClubWebViewFragment.this.getArguments().getLong("id")));
                        break;

                    case MotionEvent.ACTION_UP:
                        // Each tap ends with the WebView focused, in step with the focus setup for
                        // older API levels above.
                        if (!webView.hasFocus()) {
                            webView.requestFocus();
                        }

                        App.getBus().post(new OnEnableLeftDrawer(ClubWebViewFragment.this.getArguments().getLong("id")));
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture has no up event, so the drawer is enabled here.
                        App.getBus().post(new OnEnableLeftDrawer(ClubWebViewFragment.this.getArguments().getLong("id")));
                        break;
                }

                // Returning false leaves the event unconsumed, so the WebView still handles
                // scrolling and clicks.
                return false;
            }
        });

        // The offline UI goes into the fragment_offline container before the first load and the
        // first connectivity check.
        OfflineFragment.addOfflineFragment(this, R.id.fragment_offline);

        // Loads only if online; the check after it then shows or hides the overlay to match.
        startUrlLoadingIfOnline();

        checkNetworkAvailability();

        return mainView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both buttons recheck connectivity first; if a load already started the page is
            // reloaded, otherwise the first load is attempted, which still does nothing while
            // offline.
            case R.id.button_refresh:
            case R.id.button_retry:
                checkNetworkAvailability();

                if (didStartUrlLoading) {
                    webView.reload();
                } else {
                    startUrlLoadingIfOnline();
                }
                break;

        }
    }

    @Override
    public String getGAScreenName() {
        // May be null when newInstance got no gaScreenName.
        return getArguments().getString(BUNDLE_GA_SCREEN_NAME);
    }

    private void checkNetworkAvailability() {
        // When offline, the overlay is shown and a screen hit for OfflineFragment is recorded, so
        // every check made while offline logs another hit; when online, the overlay is hidden.
        if (!NetworkHelper.isOnline()) {
            viewOffline.setVisibility(View.VISIBLE);
            GoogleAnalyticsHelper.onScreenHit(OfflineFragment.class);
        } else {
            viewOffline.setVisibility(View.GONE);
        }
    }

    public String getTitle() {
        return getArguments().getString(BUNDLE_TITLE);
    }

    private void startUrlLoadingIfOnline() {
        if (NetworkHelper.isOnline()) {
            // setFor runs here as well because loads started with loadUrl do not pass through
            // shouldOverrideUrlLoading.
            BaseJavaScriptInterface.setFor(webView, bridge, getArguments().getString(BUNDLE_URL));
            webView.loadUrl(getArguments().getString(BUNDLE_URL));
            // The flag records whether the URL was ever requested; onClick uses it to choose a
            // reload over a first load.
            didStartUrlLoading = true;
        } else {
            didStartUrlLoading = false;
        }
    }

    /**
     * Hamburger/ Arrow button click listener
     *
     * @param event the button click event
     */
    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        // The navigation name picks the pop target case-insensitively: NewsItem pops with
        // POP_TO_NEWS, RetailersItem with POP_TO_RETAILERS, and null or any other name leaves the
        // back stack alone.
        final String navigationPoint = getArguments().getString(BUNDLE_NAVIGATION_NAME);

        Timber.v("WebView name: " + navigationPoint);

        if (navigationPoint != null) {
            if (navigationPoint.equalsIgnoreCase("NewsItem")) {
                // The pop is called directly on getBrowserParent() rather than posted on the bus.
                getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"),
                        "NewsItem", OnPopFragment.PopType.POP_TO_NEWS));
            } else if (navigationPoint.equalsIgnoreCase("RetailersItem")) {
                getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"),
                        "RetailersItem", OnPopFragment.PopType.POP_TO_RETAILERS));
            }
        }
    }
}
