/*
 * Shows purchase history as three tabs kept in step with a ViewPager of child list fragments.
 * History data first comes from CacheController and then from WebLogic. updateFragments hands each
 * child its slice of the result and clears its loading state. A network receiver refetches after a
 * failed load once the connection returns, and a "coinsUpdated" broadcast starts a fresh fetch.
 * Both receivers are created with the view and registered only between onResume and onPause, so
 * onCreateView must run before onResume.
 */
package com.renronor.browser.app.fragments.club.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.NetworkConnectionChangeReceiver;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.adapters.SimpleLoopPagerAdapter;
import com.renronor.browser.app.fragments.club.BaseMainFragment;
import com.renronor.browser.app.models.purchaseHistory.PurchaseHistoryContainerModel;
import com.renronor.browser.app.support.events.OnDisableLeftDrawer;
import com.renronor.browser.app.support.events.OnEnableLeftDrawer;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.helpers.CacheController;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class WalletTransactionsFragment extends BaseMainFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        TabHost.OnTabChangeListener, OnResultListener<PurchaseHistoryContainerModel> {

    /**
     * Selects the starting tab: PENDING is tab 0, CONFIRMED tab 1 and DONATED tab 2.
     */
    public enum PurchaseScreen {
        PENDING,
        CONFIRMED,
        DONATED;
    }
    public static final String BUNDLE_SCREEN_TO_OPEN = "openScreen";
    public static final String BUNDLE_GA_SCREEN_NAME = "gaName";


    /**
     * Latest history from the cache or the network; null until one of them delivers.
     */
    private PurchaseHistoryContainerModel purchaseHistoryModel;

    private TabHost mTabHost;
    private TextView tvMissingPurchases;
    private ViewPager mViewPager;
    /**
     * Child pages in pager order; they are also the targets that updateCoins and updateFragments
     * walk.
     */
    private List<Fragment> fragments;

    /**
     * Set by every network result; while true, a returning connection triggers a refetch.
     */
    private boolean isNetworkError;
    /**
     * Once true, a late cache read no longer overwrites the tabs.
     */
    private boolean isNetworkDataLoaded;

    /**
     * Created in onCreateView and registered in onResume, so it exists before registration.
     */
    private BroadcastReceiver networkConnectionReceiver;

    public static WalletTransactionsFragment newInstance(String gaName, PurchaseScreen purchaseScreen) {
        WalletTransactionsFragment fragment = new WalletTransactionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_GA_SCREEN_NAME, gaName);
        bundle.putSerializable(BUNDLE_SCREEN_TO_OPEN, purchaseScreen);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static WalletTransactionsFragment newInstance(String gaName) {
        // Opens on the pending tab.
        return newInstance(gaName, PurchaseScreen.PENDING);
    }

    @Override
    public String getTitle() {
        return getString(R.string.purchase_history);
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(onCoinsUpdatedReceiver, new IntentFilter("coinsUpdated"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(onCoinsUpdatedReceiver, new IntentFilter("coinsUpdated"));
        }
        getActivity().registerReceiver(networkConnectionReceiver, NetworkConnectionChangeReceiver.getFilter());

        // Keeps the left drawer disabled while this screen is shown; onHamArrowButtonClicked
        // enables it again.
        getBrowserParent().onDisableLeftDrawer(new OnDisableLeftDrawer(getArguments().getLong("id")));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so neither receiver fires while the fragment
        // is paused.
        getActivity().unregisterReceiver(networkConnectionReceiver);
        getActivity().unregisterReceiver(onCoinsUpdatedReceiver);
    }

    /**
     * Maps the requested screen to a tab index. The tab listener then moves the pager, and a new
     * fetch starts.
     */
    public void changeScreen(PurchaseScreen purchaseScreen) {
        switch (purchaseScreen) {
            case PENDING:
                mTabHost.setCurrentTab(0);
                break;
            case CONFIRMED:
                mTabHost.setCurrentTab(1);
                break;
            case DONATED:
                mTabHost.setCurrentTab(2);
                break;
            default:
                mTabHost.setCurrentTab(0);
                break;
        }

        updateCoins();
    }

    /**
     * Starts a network load and marks every child as loading; onResult later calls
     * updateFragments, which clears that state. It relies on fragments having been built in
     * onCreateView.
     */
    public void updateCoins() {
        WebLogic.getInstance().getPurchaseHistory(this, this);
        for (Fragment fragment : fragments) {
            if (fragment instanceof IHistoryCallback) {
                ((IHistoryCallback) fragment).setLoading(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_transactions, container, false);
        mViewPager = (ViewPager) mainView.findViewById(R.id.viewPager);
        mTabHost = (TabHost) mainView.findViewById(android.R.id.tabhost);

        View layMissingPurchases = mainView.findViewById(R.id.lay_missing_purchases);
        tvMissingPurchases = (TextView) mainView.findViewById(R.id.text_missing_purchases);
        tvMissingPurchases.setText(Html.fromHtml(getString(R.string.question_missing_purchases)));
        layMissingPurchases.setOnClickListener(this);

        // Holds five pages, with RedemptionCodesTab and PendingTab each appearing twice; every one
        // of them receives data in updateFragments.
        fragments = new ArrayList<>();
        fragments.add(new RedemptionCodesTab());
        fragments.add(new PendingTab());
        fragments.add(new ConfirmedTab());
        fragments.add(new RedemptionCodesTab());
        fragments.add(new PendingTab());

        PagerAdapter pagerAdapter = new SimpleLoopPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        // TabHost requires setup before tabs can be added when it is not hosted by a TabActivity.
        mTabHost.setup();

        // Tab order gives the indices used by changeScreen and matched against pager positions:
        // pending 0, confirmed 1, redeemed 2.
        addTab(newTab(getString(R.string.pending)));
        addTab(newTab(getString(R.string.confirmed)));
        addTab(newTab(getString(R.string.redeemed)));

        // Registered before changeScreen, so the initial tab selection also moves the pager.
        mTabHost.setOnTabChangedListener(this);

        PurchaseScreen selectedScreen = (PurchaseScreen) getArguments().get(BUNDLE_SCREEN_TO_OPEN);
        changeScreen(selectedScreen);

        // Cache is read only on first creation. Its result is applied only while no network data
        // has arrived, so a cached copy never replaces fresher data.
        if(savedInstanceState==null) {
            CacheController.getInstance().retriveHistoryCreditsModel(new CacheController.OnRetriveListener<PurchaseHistoryContainerModel>() {
                @Override
                public void onRetrive(PurchaseHistoryContainerModel model) {
                    purchaseHistoryModel = model;
                    if ((purchaseHistoryModel != null) && !isNetworkDataLoaded) {
                        updateFragments(true);
                    }
                }
            });
        }

        // Refetches only when a previous load failed and the connection has come back; a normal
        // connectivity change is ignored.
        networkConnectionReceiver = new NetworkConnectionChangeReceiver() {
            @Override
            public void onNetworkConnectionStateChanged(boolean isConnectionEnabled) {
                if (isNetworkError && isConnectionEnabled) {
                    // reload data only if network was enabled and there was an
                    // error during data downloading
                    WebLogic.getInstance().getPurchaseHistory(WalletTransactionsFragment.this, WalletTransactionsFragment.this);
                }
            }
        };

        return mainView;
    }

    /**
     * The tab widget is styled once the view is in its window.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the divider and the strip drawables so only the custom tab indicators are drawn.
        mTabHost.getTabWidget().setDividerDrawable(null);

        mTabHost.getTabWidget().setStripEnabled(false);
        mTabHost.getTabWidget().setLeftStripDrawable(null);
        mTabHost.getTabWidget().setRightStripDrawable(null);
    }

    @Override
    public void onClick(View v) {
        // A tap on the missing-purchases row opens an email chooser addressed to the partner
        // address, with subject and body filled in, and logs an analytics event.
        int id = v.getId();

        if (id == R.id.lay_missing_purchases) {
            // ACTION_SENDTO with a mailto address limits the chooser to email apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, // it's not ACTION_SEND
                    Uri.fromParts("mailto", getString(R.string.partner_email_live), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.purchase_history));
            emailIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.email_purchases_text));
            startActivity(Intent.createChooser(emailIntent, this.getString(R.string.send_email)));
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(activity.getString(R.string.ga_category_purchase_history))
                    .setAction(activity.getString(R.string.ga_action_contact)));
        }
    }

    /**
     * With a model present and either no network error or data from the cache, each tab gets its
     * own slice with no error. With no model and a network error, every tab shows the error state.
     * In every case each tab's loading is cleared. Example: cached data loads, then the network
     * fails; the model is kept and isFromCache is false, so neither branch runs and the tabs keep
     * the cached lists.
     */
    private void updateFragments(boolean isFromCache) {
        for (Fragment fragment : fragments) {
            if (purchaseHistoryModel != null && (!isNetworkError || isFromCache)) {
                if (fragment instanceof PendingTab) {
                    ((PendingTab) fragment).setData(purchaseHistoryModel.getPendingCoins(), false);
                } else if (fragment instanceof ConfirmedTab) {
                    ((ConfirmedTab) fragment).setData(purchaseHistoryModel.getConfirmedCoins(), false);
                } else if (fragment instanceof RedemptionCodesTab) {
                    ((RedemptionCodesTab) fragment).setData(purchaseHistoryModel.getRedeemCodes(), false);
                }
            } else if (purchaseHistoryModel == null && isNetworkError) {
                ((BaseTab) fragment).setData(null, true);
            }
            if (fragment instanceof IHistoryCallback) {
                ((IHistoryCallback) fragment).setLoading(false);
            }
        }
    }

    /**
     * Tab content is a placeholder from TabFactory, because the pages themselves live in the
     * ViewPager.
     */
    private void addTab(TabHost.TabSpec tabSpec) {
        tabSpec.setContent(new TabFactory(getActivity()));
        mTabHost.addTab(tabSpec);
    }

    private TabHost.TabSpec newTab(String title) {
        // Inflated without a parent because the TabHost attaches the indicator itself.
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_payment, null);
        TextView tvTitle = (TextView) tabIndicator.findViewById(R.id.tabtext);
        tvTitle.setText(title);
        // The title also serves as the tab tag.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(title);
        tabSpec.setIndicator(tabIndicator);
        return tabSpec;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab strip on the same index as the swiped page.
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        int pos = mTabHost.getCurrentTab();
        // Moves the pager to the tab the user picked; together with onPageSelected this keeps both
        // widgets on one index.
        mViewPager.setCurrentItem(pos);
    }

    @Override
    public void onResult(PurchaseHistoryContainerModel result, boolean isError) {
        // Results arriving after the fragment is removed are dropped.
        if (isAdded()) {
            this.isNetworkError = isError;
            // On failure the previous model is kept, and updateFragments decides whether to show
            // an error.
            if (!isNetworkError) {
                purchaseHistoryModel = result;
                isNetworkDataLoaded = true;
                // Caches each successful result so the next screen opening can show it before the
                // network answers.
                CacheController.getInstance().cacheHistoryCreditsModel(result);
            }
            updateFragments(false);
        }
    }

    @Override
    public String getGAScreenName() {
        // Analytics screen name supplied by newInstance.
        return getArguments().getString(BUNDLE_GA_SCREEN_NAME);
    }

    /**
     * Delivered through an Otto bus subscription; it re-enables the left drawer and asks the
     * parent to pop this screen.
     */
    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        getBrowserParent().onEnableLeftDrawer(new OnEnableLeftDrawer(getArguments().getLong("id")));
        getBrowserParent().onPopFragment(
                new OnPopFragment(getArguments().getLong("id"),
                        "Wallet Transactions",
                        OnPopFragment.PopType.POP_WALLET_TRANSACTIONS));
    }

    /**
     * Lets this screen push data and loading state to child tabs without knowing their concrete
     * types.
     */
    public interface IHistoryCallback<T> {

        void setData(@Nullable List<T> items, boolean isError);

        void setLoading(boolean isLoading);
    }

    /**
     * Produces zero-size placeholder views, because the TabHost requires content for each tab.
     */
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    /**
     * Any "coinsUpdated" broadcast received while resumed triggers a new history fetch.
     */
    private BroadcastReceiver onCoinsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCoins();
        }
    };
}
