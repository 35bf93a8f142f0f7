/*
 * Shows the user's wallet balances and lets them redeem a chosen amount, then switches the same
 * view to a screen showing the returned redemption code. onCreateView binds the views, picks the
 * screen from isRedemptionCodeScreen, shows cached credits and asks WebLogic for fresh ones, and
 * fetches redeemable amounts once the picker has been laid out. Those amounts become two-decimal
 * labels in a PickerView that fades and scales in after a short delay. A redeem click parses the
 * selected label, calls redeemCoins, and on success clears three cached URLs before reloading
 * credits and amounts. Back events return from the code screen to the wallet screen, or pop the
 * fragment toward the screen recorded in the "last" argument.
 */
package com.renronor.browser.app.fragments.club;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppIndexingConstants;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.CacheManager;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.ProgressDialogFragment;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.club.history.WalletTransactionsFragment;
import com.renronor.browser.app.models.CreditsModel;
import com.renronor.browser.app.models.purchaseHistory.RedeemDataModel;
import com.renronor.browser.app.support.events.OnAddFragment;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnNumberPicked;
import com.renronor.browser.app.support.events.OnOpenUrl;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.helpers.CacheController;
import com.renronor.browser.app.support.helpers.DialogHelper;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.MathHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.views.PickerView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Passes itself to every WebLogic call as the INetworkClient, and receives the credits reply
 * through onResult(CreditsModel, boolean).
 */
public class WalletFragment extends BaseMainFragment implements View.OnClickListener, OnResultListener<CreditsModel>, WebLogic.INetworkClient {


    /**
     * Records which screen opened the wallet; onHamArrowButtonClicked pops to the menu for MENU
     * and to the dashboard for any other value, including null.
     */
    public enum LastScreen {
        MENU, DASHBOARD
    }

    private LinearLayout redemptionCodeLayout;
    private TextView tvPendingCoins, tvConfirmedCoins, tvDonatedCoins, tvRedemptionCode, tvDescription, tvMoreInfo;
    private TextView textViewEmpty, tvRedeemTitle, congratulationsTitle;
    private Spinner spinnerRedemptionAmount;
    private ScrollView scroll;
    private RelativeLayout content;
    private Button buttonClubStore, buttonCopyCode;
    private Button bTransactions;
    private Button bRedeem;
    private ProgressBar progressBar;
    private ProgressDialogFragment taskFragment;
    /**
     * Read back from the "last" argument in onCreateView.
     */
    private LastScreen last;
    private PickerView picker;
    private AnimatorSet animEnter;
    /**
     * Last credits shown; initCoins loads it from CacheController only while it is null, and each
     * successful credits reply replaces it.
     */
    private CreditsModel storedCredits;
    /**
     * Set from the redeem reply; goRedemptionCodeScreen shows it, or an empty string while it is
     * null.
     */
    private String redemptionCode;
    private View viewRedeem;
    /**
     * Fields outlive the view, so if this instance builds its view again after a redemption,
     * onCreateView reopens the code screen instead of the wallet.
     */
    private boolean isRedemptionCodeScreen = false;

    // New instance
    public static WalletFragment newInstance(LastScreen last) {
        WalletFragment fragment = new WalletFragment();
        Bundle bundle = new Bundle();
        // The key must match the one onCreateView reads; a fragment made without this bundle has
        // no arguments and onCreateView would fail on getArguments().
        bundle.putSerializable("last", last);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Binds every view before choosing a screen, because goWalletScreen and goRedemptionCodeScreen
     * set visibility on those fields. The progress bar is left showing; only the redemption
     * amounts reply hides it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);

        Timber.v("onCreateView");

        last = (LastScreen) getArguments().getSerializable("last");
        redemptionCodeLayout = (LinearLayout) view.findViewById(R.id.redemption_code_layout);
        congratulationsTitle = (TextView) view.findViewById(R.id.congratulations_title);
        scroll = (ScrollView) view.findViewById(R.id.info_scroll);
        content = (RelativeLayout) view.findViewById(R.id.content);
        tvPendingCoins = (TextView) view.findViewById(R.id.textView_pendingCoins);
        tvConfirmedCoins = (TextView) view.findViewById(R.id.textView_confirmedCoins);
        tvDonatedCoins = (TextView) view.findViewById(R.id.textView_donatedCoins);
        tvRedemptionCode = (TextView) view.findViewById(R.id.textView_redemption_code);
        tvDescription = (TextView) view.findViewById(R.id.textView_description);
        // This hint is overwritten with the success text when the code screen is shown.
        tvDescription.setText(getString(R.string.redeem_hint, getString(R.string.club_name), getString(R.string.club_store_url)));
        spinnerRedemptionAmount = (Spinner) view.findViewById(R.id.spinner_redemption_amount);
        textViewEmpty = (TextView) view.findViewById(R.id.view_empty);
        viewRedeem = view.findViewById(R.id.lay_redeem);
        bRedeem = (Button) view.findViewById(R.id.button_redeem);
        bTransactions = (Button) view.findViewById(R.id.button_purchase_history);
        buttonCopyCode = (Button) view.findViewById(R.id.button_copyCode);
        buttonClubStore = (Button) view.findViewById(R.id.button_visitClubStore);
        buttonClubStore.setText(getString(R.string.visit_club_store, getString(R.string.club_name)));
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvMoreInfo = (TextView) view.findViewById(R.id.textView_moreInformation);
        // The string resource holds HTML markup, so it is rendered as styled text rather than
        // shown raw.
        tvMoreInfo.setText(Html.fromHtml(getString(R.string.more_info_on_redeeming)));
        tvRedeemTitle = (TextView) view.findViewById(R.id.textView_redeem_title);
        picker = (PickerView) view.findViewById(R.id.picker);

        // Amounts are requested only after the picker has its first layout, so the picker has a
        // size when it is filled. The listener removes itself, so each new view triggers one
        // request rather than one per layout pass.
        picker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Timber.v(" picker.getViewTreeObserver().addOnGlobalLayoutListener");
                getRedemptionAmounts();

                ViewTreeObserver obs = picker.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });


        bTransactions.setOnClickListener(this);
        bRedeem.setOnClickListener(this);
        tvMoreInfo.setOnClickListener(this);
        buttonClubStore.setOnClickListener(this);
        buttonCopyCode.setOnClickListener(this);

        // Reused as the "Updating" dialog for every redeem request from this view.
        taskFragment = new ProgressDialogFragment();


        if (isRedemptionCodeScreen) {
            goRedemptionCodeScreen();
        } else {
            goWalletScreen();
        }

        // Runs after the screen is chosen; balances are set even while the code screen hides them.
        initCoins();

        showProgress(true);
        return view;
    }

    /**
     * Every reply is ignored once the fragment is detached. On success the amounts are cached and
     * handed to onRedemptionAmountsLoaded; on failure the picker is hidden and the empty view
     * shows why.
     */
    private void getRedemptionAmounts() {
        WebLogic.getInstance().getRedemptionAmounts(new OnResultWithErrorMessageListener<List<Float>>() {
            @Override
            public void onResult(List<Float> result, boolean error, String message) {
                Timber.v("onResult");
                if (isAdded()) {
                    showProgress(false);
                    if (!error) {
                        textViewEmpty.setVisibility(View.GONE);
                        CacheController.getInstance().cacheRedeemAmounts(result);
                        onRedemptionAmountsLoaded(result);

                        // A successful but empty list still hides the picker and shows the empty
                        // view, with whatever text it already holds.
                        if (result != null && result.isEmpty()) {
                            picker.setVisibility(View.INVISIBLE);
                            textViewEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The error text depends on connectivity at reply time: online shows the
                        // server message, offline shows the offline string.
                        picker.setVisibility(View.INVISIBLE);
                        textViewEmpty.setVisibility(View.VISIBLE);
                        if (NetworkHelper.isOnline()) {
                            if (error) {
                                textViewEmpty.setText(message);
                            }
                        } else {
                            textViewEmpty.setText(getString(R.string.you_are_offline_please_check_connection));
                        }

                    }
                }
            }
        }, this);
    }

    /**
     * Starts indexing for both redeem and wallet while visible; onStop ends them in reverse order.
     * The null check covers a fragment with no activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null) {
            mainActivity.startIndexingView(AppIndexingConstants.Type.REDEEM);
            mainActivity.startIndexingView(AppIndexingConstants.Type.WALLET);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (mainActivity != null) {
            mainActivity.stopIndexingView(AppIndexingConstants.Type.WALLET);
            mainActivity.stopIndexingView(AppIndexingConstants.Type.REDEEM);
        }
    }

    /**
     * Cached credits are shown first so balances appear at once; fresh credits are requested only
     * when online and arrive in onResult. Offline with no cache, the layout's own text stays.
     */
    private void initCoins() {
        if (storedCredits == null) {
            storedCredits = CacheController.getInstance().retriveCreditsModel();
        }

        if (storedCredits != null) {
            setCoins(storedCredits);
        }

        if (NetworkHelper.isOnline()) {
            WebLogic.getInstance().getWallet(this, this);
        }
    }

    /**
     * Each amount is formatted with the value_pounds pattern under Locale.US, so the number
     * formatting does not follow the device locale; a null model shows "£0.00" in all three
     * fields.
     */
    private void setCoins(CreditsModel creditsModel) {
        // The credits reply can arrive after the fragment is detached, and getString would then
        // throw.
        if (!isAdded()) {
            return;
        }
        tvPendingCoins.setText(
                creditsModel == null ? "£0.00" : String.format(Locale.US, getString(R.string.value_pounds), creditsModel.getCreditsPending()));
        tvDonatedCoins.setText(
                creditsModel == null ? "£0.00" : String.format(Locale.US, getString(R.string.value_pounds), creditsModel.getFoundationDonations()));
        tvConfirmedCoins.setText(
                creditsModel == null ? "£0.00" : String.format(Locale.US, getString(R.string.value_pounds), creditsModel.getCreditsAvailable()));
    }

    /**
     * Shown at creation and after a successful redeem; hidden only by the redemption amounts
     * reply.
     */
    public void showProgress(boolean isShow) {
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View view) {

        int i = view.getId();
        if (i == R.id.button_redeem) {
            Timber.v("GET SELECTED TO REDEEM: " + picker.getSelected());

            // With no selected label nothing happens: no dialog, no request and no analytics
            // event.
            if (!TextUtils.isEmpty(picker.getSelected())) {
                taskFragment.setText(getString(R.string.updating));
                taskFragment.show(getBrowserParent().getFragmentManager(), "ProgressWallet");

                // The label goes back to a number, for example "7.99" parses to 7.99f, then
                // MathHelper.round with 2 is applied before it is sent.
                Float coins = MathHelper.round(Float.parseFloat(picker.getSelected()), 2);
                WebLogic.getInstance().redeemCoins(coins, new OnResultWithErrorMessageListener<RedeemDataModel>() {
                    @Override
                    public void onResult(RedeemDataModel data, boolean error, String message) {
                        // Dismissed before branching so the dialog closes on both success and
                        // error.
                        if (taskFragment != null) {
                            taskFragment.dismiss();
                        }
                        // Hiding the code leaves no stale code from an earlier redemption visible
                        // after a failure.
                        if (error) {
                            tvRedemptionCode.setVisibility(View.INVISIBLE);
                            if (NetworkHelper.isOnline()) {
                                DialogHelper.buildOkDialog(getActivity(), getString(R.string.error_redeem_failed), message).show();
                            } else {
                                DialogHelper.buildOkDialog(getActivity(), getString(R.string.error_redeem_failed),
                                        getString(R.string.you_are_offline_please_check_connection)).show();
                            }

                        } else {
                            onRedeemActionSuccess(data);
                        }
                    }
                }, this);
                // The event is logged when the request is sent, whatever its outcome.
                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder().setCategory(activity.getString(R.string.ga_category_redemption))
                        .setAction(activity.getString(R.string.ga_action_redeem)));

            }
        } else if (i == R.id.textView_moreInformation) {
            // No action for the "more information" text
        } else if (i == R.id.button_copyCode) {

            // Copies the text currently displayed, which is the stored code or an empty string.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Redemption code", tvRedemptionCode.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), R.string.code_copied, Toast.LENGTH_LONG).show();

        } else if (i == R.id.button_visitClubStore) {

            // Opens the store address in the browser fragment that is current in the activity.
            BrowserFragment browserFragment = activity.getCurrentBrowserFragment();
            browserFragment.onOpenUrl(new OnOpenUrl(getString(R.string.club_store_url)));

        } else if (i == R.id.textView_description) {

            // Description clicks only arrive after goRedemptionCodeScreen attaches this listener.
            BrowserFragment browserFragment = activity.getCurrentBrowserFragment();
            browserFragment.onOpenUrl(new OnOpenUrl(getString(R.string.club_store_url)));

        } else if (i == R.id.button_purchase_history) {

            // Pushes the transaction history, reusing this fragment's "id" argument; getLong gives
            // 0 when that key is absent.
            getBrowserParent().onAddFragment(
                    new OnAddFragment(getArguments().getLong("id"), "Wallet", "Wallet Transactions",
                            WalletTransactionsFragment.newInstance(getString(R.string.ga_screen_purchase_history)),
                            OnAddFragment.AddType.ADD_WALLET_TRANSACTIONS));

        }
    }

    /**
     * Clears the cached credits, history and amounts before reloading the balances and amounts.
     * Without that order the reload would return the cached values from before the redemption.
     */
    private void onRedeemActionSuccess(RedeemDataModel redeemData) {
        // Stored before the screen switch because goRedemptionCodeScreen reads this field to fill
        // the code view.
        redemptionCode = redeemData.getCode();
        goRedemptionCodeScreen();
        CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_USER_CREDITS);
        CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_PURCHASE_HISTORY);
        CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_REDEEM_AMOUNTS);
        // The credits reply updates the balances through onResult; the progress bar shown next is
        // hidden when the amounts reply arrives.
        WebLogic.getInstance().getWallet(this, this);
        showProgress(true);
        getRedemptionAmounts();
    }


    /**
     * Called with the credits reply. On error nothing changes, so cached or earlier balances stay;
     * on success the shared UserData, storedCredits and the three views are all updated.
     */
    @Override
    public void onResult(CreditsModel result, boolean error) {
        if (!error) {
            UserData.getInstance().setUserCredits(result);
            storedCredits = result;
            setCoins(result);
        }
    }

    @Override
    public String getGAScreenName() {
        // Uses the inherited activity field, so this needs the fragment to be attached.
        return activity.getString(R.string.ga_screen_redemption);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.title_redemption);
    }

    /**
     * The picker's existing selected index is reapplied to its list so the visible row matches the
     * selection after new data. The picker appears 250 ms later with its entry animation; an empty
     * list leaves it invisible.
     */
    private void onRedemptionAmountsLoaded(List<Float> amounts) {
        Timber.v("onRedemptionAmountsLoaded");
        if (!amounts.isEmpty()) {
            //Setting data to pickerView
            final ArrayList<String> strings = new ArrayList<>();
            for (Float amount : amounts) {
                // Turns each amount into a label with two decimals: 10.0 becomes "10.00" and 7.99
                // stays "7.99". The redeem click parses this label back into a number.
                strings.add(String.format(Locale.US, "%.2f", amount));
            }
            picker.init(strings);

            Timber.v("BEFORE selected index: " + picker.getSelectedIndex() + " value: " + picker.getSelected() + " count: " + picker.getCount());

            if (!strings.isEmpty()) {
                // Scrolls the list to the picker's selected index; without it the list could show
                // a row other than the selected value.
                picker.getListView().setSelection(picker.getSelectedIndex());
            }
            Timber.v("AFTER selected index: " + picker.getSelectedIndex() + " value: " + picker.getSelected() + " count: " + picker.getCount());

            // Show the picker after a short delay
            Handler handlerTimer = new Handler();
            // Posted on a Handler made on the current thread, so visibility and animation run
            // there after 250 ms.
            handlerTimer.postDelayed(new Runnable() {
                public void run() {
                    picker.setVisibility(View.VISIBLE);

                    //Animation on show picker
                    pickerAnimation();
                }
            }, 250);

        } else {
            // Hides the picker for an empty list; the caller shows the empty text.
            picker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Skipped while an entry animation is still running, so repeated loads don't stack animations.
     * Scale on both axes grows from 0.1 to 1 and alpha from 0.4 to 1, all together over 500 ms
     * with accelerate-decelerate easing.
     */
    private void pickerAnimation() {
        if (animEnter == null || !animEnter.isRunning()) {
            if (picker != null) {
                List<AnimatorSet> arrayListAnimations;
                arrayListAnimations = new ArrayList<>();
                ObjectAnimator yAnim = ObjectAnimator.ofFloat(picker, "scaleY", 0.1f, 1f);
                ObjectAnimator xAnim = ObjectAnimator.ofFloat(picker, "scaleX", 0.1f, 1f);
                ObjectAnimator a = ObjectAnimator.ofFloat(picker, View.ALPHA, 0.4f, 1f);
                yAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                xAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                a.setInterpolator(new AccelerateDecelerateInterpolator());
                yAnim.setDuration(500);
                xAnim.setDuration(500);
                a.setDuration(500);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(yAnim, xAnim, a);
                arrayListAnimations.add(animatorSet);

                // Each run builds a new set and replaces the previous one, which the running check
                // above then tests.
                animEnter = new AnimatorSet();

                for (AnimatorSet animator : arrayListAnimations) {
                    animEnter.playTogether(animator);
                }

                animEnter.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The animation can end after the fragment is detached, when getString
                        // would throw. The button reads the redeem string, a space, then the
                        // selected label, for example ending in "10.00".
                        if (isAdded()) {
                            bRedeem.setText(getString(R.string.redeem) + " " + picker.getSelected());

                            picker.logAll();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animEnter.start();
            }
        }
    }

    /**
     * Sets the flag first so back events and a rebuilt view see the code screen. Hides the wallet
     * content, the scroll area and the more-information link, shows the code, copy and store
     * controls, and renames the title.
     */
    private void goRedemptionCodeScreen() {
        isRedemptionCodeScreen = true;

        content.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        redemptionCodeLayout.setVisibility(View.VISIBLE);
        tvMoreInfo.setVisibility(View.INVISIBLE);
        congratulationsTitle.setVisibility(View.VISIBLE);
        buttonCopyCode.setVisibility(View.VISIBLE);
        buttonClubStore.setVisibility(View.VISIBLE);
        tvDescription.setVisibility(View.VISIBLE);
        tvRedemptionCode.setVisibility(View.VISIBLE);
        tvDescription.setText(Html
                .fromHtml(getString(R.string.description_redeem_success, getString(R.string.club_name), getString(R.string.club_store_url))));
        // Only this screen makes the description clickable; it then opens the store address
        // through onClick.
        tvDescription.setOnClickListener(this);
        // An empty string is shown when no code is stored.
        tvRedemptionCode.setText(redemptionCode != null ? redemptionCode : "");
        getBrowserParent().setTitleManually("Redemption");
    }

    /**
     * Reverses goRedemptionCodeScreen's visibility changes; the stored code and description
     * listener are kept but their views are hidden.
     */
    private void goWalletScreen() {
        isRedemptionCodeScreen = false;
        content.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.VISIBLE);
        tvMoreInfo.setVisibility(View.VISIBLE);
        redemptionCodeLayout.setVisibility(View.GONE);
        congratulationsTitle.setVisibility(View.GONE);
        buttonCopyCode.setVisibility(View.GONE);
        buttonClubStore.setVisibility(View.GONE);
        tvDescription.setVisibility(View.GONE);
        tvRedemptionCode.setVisibility(View.GONE);
        tvDescription.setVisibility(View.GONE);
        getBrowserParent().setTitleManually("Wallet");
    }

    /**
     * From the code screen the back event only returns to the wallet screen and the fragment
     * stays. From the wallet screen it pops toward the screen recorded in last.
     */
    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        if (!isRedemptionCodeScreen) {
            if (last == LastScreen.MENU) {
                getBrowserParent().onPopFragment(
                        new OnPopFragment(getArguments().getLong("id"), "Wallet", OnPopFragment.PopType.POP_DEFAULT_TO_MENU));
            } else {
                getBrowserParent().onPopFragment(
                        new OnPopFragment(getArguments().getLong("id"), "Wallet", OnPopFragment.PopType.POP_WALLET_TO_DASHBOARD));
            }
        } else {
            goWalletScreen();
        }
    }

    /**
     * Keeps the redeem button label in step with the picked value; the guard skips events that
     * arrive while detached or before the button is bound.
     */
    @Subscribe
    public void onNumberPicked(OnNumberPicked event) {
        Timber.v("selected index: " + picker.getSelectedIndex() + " value: " + event.getSelected() + " count: " + picker.getCount());
        if (isAdded() && bRedeem != null) {
            bRedeem.setText(getString(R.string.redeem) + " " + event.getSelected());
        }
    }

}
