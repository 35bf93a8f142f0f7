/*
 * Runs one browser tab: a WebView with an address bar, progress, a find bar and a menu, plus a
 * left drawer whose club screens are child fragments. The tab model arrives in the arguments. Each
 * finished page writes its URL, title and screenshot back into the tab, saves it through AppData,
 * adds it to history outside incognito, and broadcasts it so tab lists can redraw. URLs asked for
 * before the fragment is resumed wait in pendingUrl and load in onResume. Bus events carrying a
 * tab id are acted on only when the id is this tab's.
 */
package com.renronor.browser.app.fragments.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.Constants;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.database.ArchiveDb;
import com.renronor.browser.app.data.database.AsyncTaskDatabaseExecutor;
import com.renronor.browser.app.data.database.GeoDb;
import com.renronor.browser.app.data.database.HistoryDb;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.club.BaseMainFragment;
import com.renronor.browser.app.fragments.club.DashboardFragment;
import com.renronor.browser.app.fragments.listeners.OnCreateArchivePageListener;
import com.renronor.browser.app.models.ArchivePageModel;
import com.renronor.browser.app.models.PageModel;
import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.models.TabModel;
import com.renronor.browser.app.models.UrlGeoModel;
import com.renronor.browser.app.support.CustomClipboardManager;
import com.renronor.browser.app.support.events.OnAddFragment;
import com.renronor.browser.app.support.events.OnDisableLeftDrawer;
import com.renronor.browser.app.support.events.OnDrawerHasOpened;
import com.renronor.browser.app.support.events.OnEnableLeftDrawer;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnOpenUrl;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.events.OnProfileClick;
import com.renronor.browser.app.support.events.TopBarAnimationDone;
import com.renronor.browser.app.support.events.dashboard.OnDrawerHasClosed;
import com.renronor.browser.app.support.helpers.AffiliateHelper;
import com.renronor.browser.app.support.helpers.FileHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.helpers.TabWidgetHelper;
import com.renronor.browser.app.support.webView.AssetIncludeWorkaroundWebViewClient;
import com.renronor.browser.app.views.ExtendedWebView;
import com.renronor.browser.app.views.FindListenerSupport;
import com.renronor.browser.app.views.ISuggestionsWatcher;
import com.renronor.browser.app.views.SearchSuggestionsAutocomplete;
import com.renronor.browser.app.views.TabLinearLayout;
import com.squareup.otto.Subscribe;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One browser tab: the tab strip, the address bar, the page, and the club in a left drawer whose
 * screens are child fragments.
 */
public class BrowserFragment extends BaseFragment implements ExtendedWebView.ContextMenuDelegate,
        FindListenerSupport, ISuggestionsWatcher, View.OnClickListener {

    /**
     * These are the broadcast actions sent by sendTabUpdated: the first after a title or page
     * change, the second after a favicon has been saved.
     */
    public static final String ACTION_SCREEN_UPDATED = "action_screen_updated";
    public static final String ACTION_SCREEN_ICON_UPDATED = "action_screen_icon_updated";
    private static final String BUNDLE_TAB = "tab";
    /**
     * Input that is not an address is URL-encoded and appended here.
     */
    private static final String SEARCH_URL = Constants.GOOGLE_HTTPS_URL + "search?q=";

    private TabModel tab;
    /**
     * Held as a plain long from the arguments; it tags every club screen and filters drawer bus
     * events down to this tab.
     */
    private long tabId;
    /**
     * Holds a URL waiting for the fragment to be resumed. It starts as the tab's own URL and is
     * cleared once loaded.
     */
    private String pendingUrl;
    /**
     * Lives only in this field, so every new instance of the fragment starts in mobile mode.
     */
    private boolean isDesktopMode;

    private DrawerLayout drawer;
    private ExtendedWebView webView;
    private SearchSuggestionsAutocomplete addressBar;
    private ProgressBar progressBar;
    private ImageView buttonRefresh;
    private TabLinearLayout tabLayout;
    private View newTabButton;
    private TextView clubTitle;
    private ImageView clubPhoto;
    private View findBar;
    private TextView findCount;

    public static BrowserFragment newInstance(TabModel tab) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_TAB, Parcels.wrap(tab));
        // The id is stored twice, inside the wrapped tab and as a long, and onCreate reads back
        // both.
        args.putLong("id", tab.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tab = Parcels.unwrap(getArguments().getParcelable(BUNDLE_TAB));
        tabId = getArguments().getLong("id");
        // There is no WebView yet, so the tab's last URL is parked here and loaded in onResume.
        pendingUrl = tab.getUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        drawer = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        webView = (ExtendedWebView) view.findViewById(R.id.webView);
        addressBar = (SearchSuggestionsAutocomplete) view.findViewById(R.id.address_bar);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        buttonRefresh = (ImageView) view.findViewById(R.id.button_refresh);
        tabLayout = (TabLinearLayout) view.findViewById(R.id.lay_tabs);
        newTabButton = view.findViewById(R.id.button_new_tab);
        clubTitle = (TextView) view.findViewById(R.id.club_title);
        clubPhoto = (ImageView) view.findViewById(R.id.club_photo);
        findBar = view.findViewById(R.id.lay_find);
        findCount = (TextView) view.findViewById(R.id.find_count);

        // onClick handles all of these buttons, branching on the view id.
        for (int id : new int[]{R.id.button_refresh, R.id.button_menu, R.id.button_club, R.id.button_ham_arrow,
                R.id.club_photo, R.id.button_find_next, R.id.button_find_previous, R.id.button_find_close}) {
            view.findViewById(id).setOnClickListener(this);
        }
        // The views must be found first, because every setUp step reads the fields above.
        setUpWebView();
        setUpAddressBar();
        setUpFind((EditText) view.findViewById(R.id.find_text));
        setUpClub();
        return view;
    }

    private void setUpWebView() {
        // Geolocation being on is what routes page requests to onGeolocationPermissionsShowPrompt
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setContextMenuDelegate(this);
        webView.setFindListener(this);
        webView.setWebViewClient(new AssetIncludeWorkaroundWebViewClient(getActivity()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The address bar follows every navigation, including redirects the page starts
                // itself. The partner check runs on each start, so a redirect it issues passes
                // through here again.
                setLoading(true);
                addressBar.setText(url);
                addressBar.dismissDropDown();
                goThroughPartner(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setLoading(false);
                // view.getTitle() may be empty; onPageLoaded then falls back to the URL.
                onPageLoaded(url, view.getTitle());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The title is only broadcast here; it is saved through AppData when the page
                // finishes, in onPageLoaded.
                tab.setTitle(title);
                sendTabUpdated(ACTION_SCREEN_UPDATED);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                // The icon is written under the tab's icon file name, and listeners are told only
                // when that write worked.
                if (saveBitmap(icon, tab.getIconFileName()) != null) {
                    sendTabUpdated(ACTION_SCREEN_ICON_UPDATED);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The stored answer for this origin is looked up asynchronously, and a known
                // origin is answered from it without asking.
                GeoDb.getInstance().getUrlExistAsync(origin, new AsyncTaskDatabaseExecutor.OnResultListener<UrlGeoModel>() {
                    @Override
                    public void onResult(UrlGeoModel known) {
                        if (known != null) {
                            // Passing false stops WebView from remembering the answer, so the next
                            // request from this origin consults GeoDb again.
                            callback.invoke(origin, known.isGeoAllowed(), false);
                        } else if (isAdded()) {
                            askForLocation(origin, callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * On a partner's site the tab goes through the partner's affiliate link, or tells that the
     * visit earns rewards, as AffiliateHelper decides from the page the tab was on. A domain told
     * of is picked, so it is neither told of nor redirected again for a day.
     */
    private void goThroughPartner(WebView view, String url) {
        PartnerModel partner = AffiliateHelper.getAppropriatePartner(NetworkHelper.getDomain(url));
        // tab.getUrl() still holds the previous page here, because onPageLoaded updates it only
        // when a load finishes.
        AffiliateHelper.RedirectState state = AffiliateHelper.shouldRedirect(partner, tab.getUrl(), null);
        if (state == AffiliateHelper.RedirectState.NOT_REDIRECT) {
            return;
        }
        // REDIRECT_NO_DIALOG only redirects, SHOW_DIALOG_NOT_REDIRECT only tells the user, and any
        // other state except NOT_REDIRECT does both.
        if (state != AffiliateHelper.RedirectState.REDIRECT_NO_DIALOG) {
            // The partner's own domain is recorded as picked, not the domain of the page being
            // opened.
            AppData.getInstance().addPickedDomain(NetworkHelper.getDomain(partner.getUrl()));
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.partner_rewards_on, partner.getName()))
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        if (state != AffiliateHelper.RedirectState.SHOW_DIALOG_NOT_REDIRECT) {
            String trackingId = UserData.getInstance().getTrackingId();
            String affiliateUrl = AffiliateHelper.buildPartnersUrl(partner, trackingId, url);
            // Reloading only when the address changes avoids stopping a page just to load the same
            // URL again. A page already at its affiliate address loads as it is.
            if (!affiliateUrl.equals(url)) {
                view.stopLoading();
                // stopLoading first drops the page that triggered the redirect, and the partner's
                // headers go with the new request only.
                view.loadUrl(affiliateUrl, AffiliateHelper.getPartnerHttpHeaders(partner, trackingId, url));
            }
        }
    }

    private void askForLocation(final String origin, final GeolocationPermissions.Callback callback) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog has only two buttons, so anything but the positive one is a denial.
                boolean allowed = which == DialogInterface.BUTTON_POSITIVE;
                // The answer is stored per origin before the page is told, so later prompts for
                // that origin skip the dialog.
                GeoDb.getInstance().insertUrl(new UrlGeoModel(origin, allowed));
                callback.invoke(origin, allowed, false);
            }
        };
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.geo_permission_question, origin))
                .setPositiveButton(R.string.allow, answer)
                .setNegativeButton(R.string.deny, answer)
                .setCancelable(false)
                .show();
    }

    private void setUpAddressBar() {
        addressBar.setSuggestionsWatcher(this);
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the keyboard's Go action and a hardware Enter key count. Checking
                // ACTION_DOWN keeps one key press from loading twice, once on down and once on up.
                if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    loadUrl(addressBar.getText().toString());
                    return true;
                }
                // Returning false leaves any other editor action to the default handling.
                return false;
            }
        });
        addressBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A chosen suggestion loads the URL behind it, not the text shown in the list.
                loadUrl(addressBar.getSuggestionUrl(position));
            }
        });
    }

    private void setUpFind(final EditText findText) {
        findText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action runs the search; matches are reported asynchronously to
                // onFind.
                webView.findAllAsync(findText.getText().toString());
                return true;
            }
        });
    }

    private void setUpClub() {
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The drawer's open and closed states go out on the app bus for other listeners.
                App.getBus().post(new OnDrawerHasOpened());
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                App.getBus().post(new OnDrawerHasClosed());
            }
        });
        final FragmentManager children = getChildFragmentManager();
        children.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // After every push or pop, the title follows the screen now on top: its own title
                // if it is a BaseMainFragment, otherwise the club name.
                Fragment top = children.findFragmentById(R.id.lay_club);
                clubTitle.setText(top instanceof BaseMainFragment ? ((BaseMainFragment) top).getTitle() : getString(R.string.club_name));
                App.getBus().post(new TopBarAnimationDone());
            }
        });
        // Child fragments are restored along with this fragment, so the dashboard is added only
        // when the container is empty; this avoids a second copy after recreation.
        if (children.findFragmentById(R.id.lay_club) == null) {
            Fragment dashboard = DashboardFragment.newInstance();
            // The dashboard is added without going on the back stack, so it stays as the root and
            // popping never removes it.
            dashboard.getArguments().putLong("id", tabId);
            children.beginTransaction().add(R.id.lay_club, dashboard).commit();
        }
        clubTitle.setText(R.string.club_name);
        updateUserPhoto();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab strip and its icons are rebuilt each time this tab comes to the front, since
        // other tabs may have changed in the meantime.
        TabWidgetHelper.addAllTabs((MainActivity) getActivity(), this);
        TabWidgetHelper.updateIconsForAllTabs(getActivity());
        if (pendingUrl != null) {
            // pendingUrl is cleared before loading, so the URL loads only once; loadUrl parks it
            // again if the fragment still cannot load.
            String url = pendingUrl;
            pendingUrl = null;
            loadUrl(url);
        }
    }

    /**
     * Loads an address, or searches for words that are not one. Before the page exists the
     * address is kept and loaded when it does.
     */
    public void loadUrl(String url) {
        url = url == null ? null : url.trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Input that already has a scheme, and about: and javascript: URLs, pass through
        // unchanged.
        if (!url.contains("://") && !url.startsWith("about:") && !url.startsWith("javascript:")) {
            url = Patterns.WEB_URL.matcher(url).matches() ? "http://" + url : SEARCH_URL + Uri.encode(url);
        }
        // The resolved URL is kept, so onResume loads it without resolving again. A newer call
        // overwrites an older pending one.
        if (webView == null || !isResumed()) {
            pendingUrl = url;
            return;
        }
        hideKeyboard();
        // The address bar is set at once, before onPageStarted repeats it.
        addressBar.setText(url);
        addressBar.dismissDropDown();
        webView.loadUrl(url);
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The refresh button's selected state doubles as the loading flag, and onClick reads it to
        // choose between stop and reload.
        buttonRefresh.setImageResource(loading ? R.drawable.ic_stop : R.drawable.ic_refresh);
        buttonRefresh.setSelected(loading);
    }

    /**
     * A finished page updates its tab and, outside incognito, goes into the history.
     */
    private void onPageLoaded(String url, String title) {
        // javascript: URLs are not pages, so they change neither the tab nor the history.
        if (url == null || url.startsWith("javascript:")) {
            return;
        }
        tab.setUrl(url);
        // A page without a title is named by its URL, both in the tab and in the history entry.
        tab.setTitle(TextUtils.isEmpty(title) ? url : title);
        if (!tab.isIncognito()) {
            PageModel visit = new PageModel();
            visit.setUrl(url);
            visit.setTitle(tab.getTitle());
            visit.setDate(new Date());
            HistoryDb.getInstance().createHistory(visit);
        }
        // The file name depends only on the tab id, so each load overwrites the tab's previous
        // screenshot. A failed capture leaves the old path in place.
        File screen = saveBitmap(screenshot(), "screen" + tab.getId() + ".png");
        if (screen != null) {
            tab.setImgPath(screen.getAbsolutePath());
        }
        // All changes to the tab are saved first, then broadcast with the new state.
        AppData.getInstance().updateTab(tab);
        sendTabUpdated(ACTION_SCREEN_UPDATED);
    }

    private Bitmap screenshot() {
        // Before layout the view has zero size and createBitmap would throw, so no screenshot is
        // taken.
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return null;
        }
        // RGB_565 uses two bytes per pixel, so a 1080 by 1920 view takes about 4 MB instead of
        // about 8 MB with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGB_565);
        webView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private File saveBitmap(Bitmap bitmap, String name) {
        if (bitmap == null) {
            return null;
        }
        // Favicons and screenshots share the cache's temp folder, and a name used again overwrites
        // the earlier file.
        File file = new File(FileHelper.getCacheDir(), "temp/" + name);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            return file;
        } catch (IOException e) {
            // On any write failure the caller gets null and treats it as not saved.
            return null;
        }
    }

    private void sendTabUpdated(String action) {
        if (getActivity() != null) {
            // Receivers get the whole tab under "starting_page", wrapped with Parceler. A detached
            // fragment sends nothing.
            getActivity().sendBroadcast(new Intent(action).putExtra("starting_page", Parcels.wrap(tab)));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_refresh) {
            // The button is selected while a page loads, as set by setLoading.
            if (v.isSelected()) {
                webView.stopLoading();
                // The button goes back to refresh at once.
                setLoading(false);
            } else {
                webView.reload();
            }
        } else if (id == R.id.button_menu) {
            showMenu(v);
        } else if (id == R.id.button_club) {
            openDrawer();
        } else if (id == R.id.button_ham_arrow) {
            App.getBus().post(new OnHamArrowButtonClicked());
        } else if (id == R.id.club_photo) {
            App.getBus().post(new OnProfileClick());
        } else if (id == R.id.button_find_next || id == R.id.button_find_previous) {
            // true steps forward and false steps backward through the matches of the last
            // findAllAsync.
            webView.findNext(id == R.id.button_find_next);
        } else if (id == R.id.button_find_close) {
            // Highlights are cleared and the bar is hidden, but the text in the find field stays.
            webView.clearMatches();
            findBar.setVisibility(View.GONE);
        }
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        menu.inflate(R.menu.browser);
        // The menu is rebuilt every time it opens, so the check mark shows the current mode.
        menu.getMenu().findItem(R.id.item_desktop).setChecked(isDesktopMode);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItem(item.getItemId());
            }
        });
        menu.show();
    }

    private boolean onMenuItem(int id) {
        MainActivity main = (MainActivity) getActivity();
        if (id == R.id.item_new_tab || id == R.id.item_incognito) {
            // Both items open a new tab; only the incognito item makes it incognito.
            main.createNewTabFragment(id == R.id.item_incognito);
        } else if (id == R.id.item_tabs) {
            main.openTabList();
        } else if (id == R.id.item_tab_panel) {
            main.showScreen(TabFragment.newInstance(tab));
        } else if (id == R.id.item_bookmarks) {
            main.openBookmarks();
        } else if (id == R.id.item_bookmarks_grid) {
            main.showScreen(new BookmarksFragment());
        } else if (id == R.id.item_add_bookmark) {
            // The new bookmark is prefilled with the tab's current URL and title.
            PageModel page = new PageModel();
            page.setUrl(tab.getUrl());
            page.setTitle(tab.getTitle());
            main.showScreen(AddBookmarkFragment.newInstance(page, false));
        } else if (id == R.id.item_history) {
            main.showScreen(new HistoryFragment());
        } else if (id == R.id.item_history_pager) {
            main.showScreen(new HistoryPagerFragment());
        } else if (id == R.id.item_archive) {
            main.showScreen(new ArchiveFragment());
        } else if (id == R.id.item_save_page) {
            savePage(new OnCreateArchivePageListener() {
                @Override
                public void onArchivePageCreated(boolean success) {
                    // The result may arrive after the fragment has left its activity, in which
                    // case no toast is shown.
                    if (getActivity() != null) {
                        // Any result other than true shows page_save_updated instead of
                        // page_saved.
                        Toast.makeText(getActivity(), success ? R.string.page_saved : R.string.page_save_updated, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (id == R.id.item_find) {
            findBar.setVisibility(View.VISIBLE);
        } else if (id == R.id.item_desktop) {
            // The flag flips, and the reload applies the new mode to the current page.
            isDesktopMode = !isDesktopMode;
            webView.setUpDesktopMode(isDesktopMode);
            webView.reload();
        } else {
            // Items not handled here return false, leaving them unhandled by this menu.
            return false;
        }
        return true;
    }

    /**
     * Keeps the current page as a web archive for offline reading.
     */
    public void savePage(final OnCreateArchivePageListener listener) {
        final ArchivePageModel page = new ArchivePageModel();
        page.setUrl(tab.getUrl());
        page.setTitle(tab.getTitle());
        page.setImgPath(tab.getImgPath());
        // The creation date is stored as text: day, month and year, with two digits each for day
        // and month, in the UK locale.
        page.setCreationTime(new SimpleDateFormat("dd-MM-yyyy", Locale.UK).format(new Date()));
        // The millisecond timestamp gives each save its own file under the app's private
        // files/archive folder; ArchivePageFragment later opens this path.
        File file = new File(getActivity().getFilesDir(), "archive/page" + System.currentTimeMillis() + ".mht");
        file.getParentFile().mkdirs();
        page.setPathToFile(file.getAbsolutePath());
        // The web archive is written separately from the database record, and the listener's
        // result reflects only the record.
        webView.saveWebArchive(file.getAbsolutePath());
        ArchiveDb.getInstance().createArchivePage(page, new AsyncTaskDatabaseExecutor.OnResultListener<Boolean>() {
            @Override
            public void onResult(Boolean created) {
                // A null result counts as failure.
                listener.onArchivePageCreated(created != null && created);
            }
        });
    }

    @Override
    public void onFind(int activeMatchOrdinal, int numberOfMatches) {
        // activeMatchOrdinal counts from zero, so the first of three matches shows "1/3", and no
        // matches shows "0/0".
        findCount.setText(numberOfMatches == 0 ? "0/0" : (activeMatchOrdinal + 1) + "/" + numberOfMatches);
    }

    @Override
    public boolean canShowSuggestion() {
        // Suggestions are allowed only while this tab is resumed and the address bar has focus.
        return isResumed() && addressBar.hasFocus();
    }

    @Override
    public void menuOpenImage(String url) {
        // An image opens in this tab like any other address.
        loadUrl(url);
    }

    @Override
    public void menuOpenInNewTab(String url, boolean isIncognito) {
        ((MainActivity) getActivity()).createTab(url, isIncognito);
    }

    @Override
    public void menuCopyToClipboard(String url) {
        new CustomClipboardManager().copyToClipboard(getActivity(), url);
    }

    @Override
    public void menuDownload(String url, boolean isImage) {
        // The download is named after the URL's last path segment. Images go to the public
        // Pictures folder and everything else to Downloads.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS,
                Uri.parse(url).getLastPathSegment());
        ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(getActivity(), R.string.download_started, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onBackPressed() {
        // Back unwinds in this order: a club screen or the open drawer, then the find bar, then
        // page history. Returning false leaves the key to the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                drawer.closeDrawer(GravityCompat.START);
            }
            return true;
        }
        if (findBar.getVisibility() == View.VISIBLE) {
            // Closing goes through onClick, so matches are cleared exactly as the close button
            // would clear them.
            onClick(findBar.findViewById(R.id.button_find_close));
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Results of activities that club screens start through this fragment reach those screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only to the club screen currently on top.
        Fragment top = getChildFragmentManager().findFragmentById(R.id.lay_club);
        if (top != null) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    public TabLinearLayout getTabLayout() {
        return tabLayout;
    }

    public View getNewTabButton() {
        return newTabButton;
    }

    public boolean isCurrentTab(TabModel other) {
        return tab.equals(other);
    }

    public void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    public boolean isDrawerOpened() {
        // drawer is null before onCreateView, so callers get false until then.
        return drawer != null && drawer.isDrawerOpen(GravityCompat.START);
    }

    public void openClubScreen(Fragment fragment, OnAddFragment.AddType type) {
        // The drawer opens first, so the screen is in view as soon as it is committed.
        openDrawer();
        onAddFragment(new OnAddFragment(tabId, null, null, fragment, type));
    }

    /**
     * Shows a club screen above the current one; only the top screen stays started, so only it
     * gets the bus events.
     */
    public void onAddFragment(OnAddFragment event) {
        Fragment fragment = event.getFrag();
        // A screen made without arguments gets an empty Bundle, so the tab id can be added to it.
        if (fragment.getArguments() == null) {
            fragment.setArguments(new Bundle());
        }
        fragment.getArguments().putLong("id", tabId);
        // Profile screens also get a "pop" type that records how they were opened: from the menu
        // or from the dashboard.
        if (event.getType() == OnAddFragment.AddType.ADD_PROFILE_FROM_MENU) {
            fragment.getArguments().putSerializable("pop", OnPopFragment.PopType.POP_DEFAULT_TO_MENU);
        } else if (event.getType() == OnAddFragment.AddType.ADD_PROFILE_FROM_DASHBOARD) {
            fragment.getArguments().putSerializable("pop", OnPopFragment.PopType.POP_MENU_TO_DASHBOARD);
        }
        // replace swaps the visible screen, while addToBackStack keeps the old one to return to
        // under the name from event.getNext(). The back-stack listener then updates the title.
        commitTransaction(getChildFragmentManager().beginTransaction()
                .replace(R.id.lay_club, fragment)
                .addToBackStack(event.getNext()));
    }

    /**
     * Goes back one club screen; a screen that closes the club's first screen leaves the drawer.
     */
    public void onPopFragment(OnPopFragment event) {
        // The root dashboard is not on the back stack, so once no entries are left the drawer
        // closes instead of the container being emptied.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        } else {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    public void onOpenUrl(OnOpenUrl event) {
        // The drawer closes first, so the page is in view while it loads.
        drawer.closeDrawer(GravityCompat.START);
        loadUrl(event.getUrl());
    }

    @Subscribe
    public void onDisableLeftDrawer(OnDisableLeftDrawer event) {
        // Every tab's fragment may receive this event, so only the one whose id matches acts.
        // drawer is null until the view exists.
        if (event.getId() == tabId && drawer != null) {
            // While locked open, the drawer cannot be closed by gestures until onEnableLeftDrawer
            // unlocks it.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }
    }

    @Subscribe
    public void onEnableLeftDrawer(OnEnableLeftDrawer event) {
        if (event.getId() == tabId && drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void setTitleManually(String title) {
        clubTitle.setText(title);
    }

    public void updateUserPhoto() {
        // Logged-out users give a null photo URL, and the app's photo display options decide what
        // the image view shows.
        String photo = UserData.getInstance().isLogged() ? UserData.getInstance().getCurrentUser().getPhotoUrl() : null;
        ImageLoader.getInstance().displayImage(photo, clubPhoto, App.getInstance().getPhotoDisplayImageOptions());
    }
}
