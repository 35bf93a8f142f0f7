/*
 * Shows one web page in a retained fragment: newInstance stores the start URL in the arguments,
 * and onCreateView inflates the layout, configures the ExtendedWebView, loads that URL and wires
 * clients that drive the URL label, progress bar, refresh and stop buttons and the offline panel.
 * The WebViewClient re-attaches the JavaScript bridge before each navigation and injects scripts
 * on auth and server pages when loading finishes. The WebChromeClient routes page file pickers
 * through startActivityForResult with request code 1, keeping the pending callback in
 * mUploadMessage until onActivityResult delivers the chosen Uri. Offline state is rechecked on
 * load errors and when loading is well along.
 */
package com.renronor.browser.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.browser.OfflineFragment;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.webView.AssetIncludeWorkaroundWebViewClient;
import com.renronor.browser.app.support.webView.BaseJavaScriptInterface;
import com.renronor.browser.app.views.ExtendedWebView;

public class WebViewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the URL that onCreateView loads first.
     */
    public static final String BUNDLE_START_URL = "url";

    //fields
    private ExtendedWebView webView;
    private TextView textView_url;
    private ProgressBar progressBar;
    private View viewOffline;
    private Button button_refresh, button_stop_loading;
    /**
     * The pending file-chooser callback; both chooser paths set it before launching the picker,
     * and onActivityResult answers and clears it, so a second chooser opened before a result
     * replaces the first.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Creates new instance of the fragment
     *
     * @param startUrl the url to load first
     * @return the new fragment
     */
    public static Fragment newInstance(String startUrl) {
        Fragment fragment = new WebViewFragment();
        Bundle b = new Bundle();
        b.putString(BUNDLE_START_URL, startUrl);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one both chooser paths use with startActivityForResult.
        if (requestCode == 1) {
            if (null == mUploadMessage) return;
            // A cancelled picker, a failed result or a missing intent all deliver null, telling
            // the page nothing was chosen; clearing the field afterwards makes sure the callback
            // is answered only once.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment object and its fields across configuration changes; onCreateView
        // still runs again for the new activity, rebuilding the WebView and reloading the start
        // URL from the arguments.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = (ExtendedWebView) view.findViewById(R.id.webView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        textView_url = (TextView) view.findViewById(R.id.textView_url);
        button_refresh = (Button) view.findViewById(R.id.button_refresh);
        button_stop_loading = (Button) view.findViewById(R.id.button_stop_loading);
        viewOffline = view.findViewById(R.id.fragment_offline);

        button_refresh.setOnClickListener(this);
        button_stop_loading.setOnClickListener(this);

        // apply the browser WebView settings
        NetworkHelper.setBrowserWebViewSettings(webView);

        //init
        webView.getSettings().setAppCachePath(getActivity().getFilesDir().getPath() + "/cache");
        // The app cache path, a cache folder under the app's private files directory, is set just
        // before the cache is enabled.
        webView.getSettings().setAppCacheEnabled(true);

        // The start URL comes only from the arguments, and the label shows it before any page has
        // started loading.
        String startUrl = getArguments().getString(BUNDLE_START_URL);
        textView_url.setText(startUrl);
        webView.loadUrl(startUrl);
        // Page JavaScript reaches this object as the global INTERFACE on club pages only.
        final BaseJavaScriptInterface bridge = new BaseJavaScriptInterface();
        webView.setWebViewClient(new AssetIncludeWorkaroundWebViewClient(getActivity()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bridge is set for the URL about to load before the parent client decides on
                // the navigation, so it matches the destination page rather than the previous one.
                BaseJavaScriptInterface.setFor(webView, bridge, url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // update ui
                showRefreshButton(false);
                textView_url.setText(url);
                progressBar.setVisibility(ProgressBar.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // update ui
                showRefreshButton(true);
                progressBar.setVisibility(ProgressBar.GONE);

                // Both checks are case-insensitive substring tests on the finished URL, so a page
                // that matches both gets both scripts, auth script first.
                if (url.toLowerCase().contains(NetworkHelper.removeProtocol(WebLogic.URL_USER_AUTH.toLowerCase()))) {
                    webView.injectJavascriptFile("signUp&Login.js");
                }

                if (url.toLowerCase().contains(WebLogic.URL_SERVER.toLowerCase())) {
                    webView.injectJavascriptFile("anonymousCoins.js");
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only triggers the offline check; the failed page itself is left as
                // the WebView shows it.
                checkNetworkAvailability();
            }

        });

        // set web chrome client
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress is floored at 10 so the bar is visible from the start: 3 shows as 10,
                // while 45 shows as 45.
                if (newProgress <= 10) {
                    progressBar.setProgress(10);
                } else {
                    progressBar.setProgress(newProgress);
                }
                // The network check runs on every callback above 60, so reports of 70, 85 and 100
                // each rerun it.
                if (newProgress > 60) {
                    checkNetworkAvailability();
                }
            }

            // Before Android 5.0 a page's file input calls this hidden method
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
                startActivityForResult(intent, 1);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The array callback is wrapped in a single-Uri callback so onActivityResult
                // handles both chooser paths alike: one picked Uri becomes a one-element array and
                // null stays null. Returning true tells the WebView the chooser is being handled.
                mUploadMessage = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri value) {
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
                    }
                };
                startActivityForResult(fileChooserParams.createIntent(), 1);
                return true;
            }

        });

        // The bridge is set for the start URL here, after both clients are in place, since
        // shouldOverrideUrlLoading does not run for the first loadUrl.
        BaseJavaScriptInterface.setFor(webView, bridge, startUrl);

        // add offline fragment
        OfflineFragment.addOfflineFragment(this, R.id.fragment_offline);
        return view;
    }

    private void checkNetworkAvailability() {
        // When offline, the panel is shown and a screen hit is recorded for OfflineFragment; when
        // online, the panel is hidden.
        if (!NetworkHelper.isOnline()) {
            viewOffline.setVisibility(View.VISIBLE);
            GoogleAnalyticsHelper.onScreenHit(OfflineFragment.class);
        } else {
            viewOffline.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of the two buttons is visible: true, once a page has finished, shows refresh and
     * hides stop, and false, while loading, does the reverse.
     */
    public void showRefreshButton(boolean isShow) {
        button_stop_loading.setVisibility(isShow ? View.GONE : View.VISIBLE);
        button_refresh.setVisibility(isShow ? View.VISIBLE : View.GONE);


    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // A retry click reloads the current page just as refresh does.
        if (i == R.id.button_refresh || i == R.id.button_retry) {
            webView.reload();

        } else if (i == R.id.button_stop_loading) {
            webView.stopLoading();

        }
    }
}
