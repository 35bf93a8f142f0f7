/*
 * Loads a saved page file into a WebView and names the action bar after the page. newInstance
 * wraps the model into the arguments with Parceler, and onCreateView unwraps it, so the fragment
 * must be built through newInstance.
 */
package com.renronor.browser.app.fragments.browser;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renronor.browser.app.R;
import com.renronor.browser.app.models.ArchivePageModel;

import org.parceler.Parcels;

import java.io.File;

/**
 * Shows a saved (offline) page from its file, with the page title in the action bar.
 */
public class ArchivePageFragment extends BaseBrowserFragment {

    private static final String ARG_ARCHIVE_PAGE = "archive_page";
    private ArchivePageModel page;
    private WebView webView;

    public static Fragment newInstance(ArchivePageModel model) {
        ArchivePageFragment fragment = new ArchivePageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ARCHIVE_PAGE, Parcels.wrap(model));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        page = Parcels.unwrap(getArguments().getParcelable(ARG_ARCHIVE_PAGE));
        webView = (WebView) inflater.inflate(R.layout.fragment_archive_page, container, false);
        // File access must stay on, because the page is loaded from a file URI built from its
        // stored path on the device.
        webView.getSettings().setAllowFileAccess(true);
        // Links in the saved page open in this view, not in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Uri.fromFile(new File(page.getPathToFile())).toString());
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // activity is set by BaseBrowserFragment.onCreate, which has already run by this point.
        activity.showActionBar(page.getTitle(), true);
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed together with its view, so its resources are freed on every
        // teardown; onCreateView builds a new one.
        webView.destroy();
        super.onDestroyView();
    }
}
