/*
 * Runs the club prize-draw dashboard. It loads the active draw, the previous draw, the previous
 * winners and the wallet credits through WebLogic callbacks, and setState shows one overlay screen
 * for each State value. onCreateView finds the views, wires their listeners, and replays any draw
 * data and state the fragment still holds when its view is rebuilt. The rewards list and the timer
 * act as drawers, sized from a middle-area height stored per orientation in the default
 * SharedPreferences. Otto events deliver reward clicks, share results, timer expiry and drawer
 * changes; entering the draw and confirmed shares play startScoreAnimation. Facebook login, email
 * sign-in and sign-up all end in onDoLogin, which clears cached credits and reloads the draws.
 */
package com.renronor.browser.app.fragments.club;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.ForgotPasswordActivity;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppIndexingConstants;
import com.renronor.browser.app.data.EventManager;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.CacheManager;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.fragments.ProgressDialogFragment;
import com.renronor.browser.app.fragments.browser.OfflineFragment;
import com.renronor.browser.app.fragments.club.adapters.PreviousWinnersAdapter;
import com.renronor.browser.app.fragments.club.adapters.RewardsAdapter;
import com.renronor.browser.app.models.CreditsModel;
import com.renronor.browser.app.models.DrawModel;
import com.renronor.browser.app.models.DrawPreviousModel;
import com.renronor.browser.app.models.EnterTheDrawResponseModel;
import com.renronor.browser.app.models.FacebookProfileModel;
import com.renronor.browser.app.models.PreviousWinnersModel;
import com.renronor.browser.app.models.ProfileModel;
import com.renronor.browser.app.models.Reward;
import com.renronor.browser.app.models.RewardForFacebookShareModel;
import com.renronor.browser.app.models.RewardForTwitterShareModel;
import com.renronor.browser.app.models.SendConnectDeviceLinkModel;
import com.renronor.browser.app.models.SendDrawWinnerDetailsModel;
import com.renronor.browser.app.models.SendInviteFriendLinkModel;
import com.renronor.browser.app.models.Winner;
import com.renronor.browser.app.support.Utils;
import com.renronor.browser.app.support.events.OnAddFragment;
import com.renronor.browser.app.support.events.OnDrawerHasOpened;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.events.OnProfileClick;
import com.renronor.browser.app.support.events.dashboard.OnDrawerHasClosed;
import com.renronor.browser.app.support.events.dashboard.OnFbSuccessShare;
import com.renronor.browser.app.support.events.dashboard.OnRewardActionClicked;
import com.renronor.browser.app.support.events.dashboard.OnTimerHasZeroSeconds;
import com.renronor.browser.app.support.events.dashboard.OnUrlShortenerResponse;
import com.renronor.browser.app.support.helpers.CacheController;
import com.renronor.browser.app.support.helpers.CampaignHelper;
import com.renronor.browser.app.support.helpers.DialogHelper;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.renronor.browser.app.support.helpers.SharedPreferenceHelper;
import com.renronor.browser.app.support.helpers.ViewHelper;
import com.renronor.browser.app.support.helpers.urlshortener.GooglShortenerResult;
import com.renronor.browser.app.support.helpers.urlshortener.GoogleShortenerTask;
import com.renronor.browser.app.views.ArcTranslateAnimation;
import com.renronor.browser.app.views.CircularProgressBar;
import com.renronor.browser.app.views.HorizontalCarouselView;
import com.renronor.browser.app.views.TimerView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import pl.tajchert.sample.DotsTextView;

import timber.log.Timber;

/**
 * The implemented interfaces are the entry points for asynchronous results. UserData.LoginCallback
 * delivers onLogin and onLogout, OnResultListener<CreditsModel> receives the wallet,
 * OnResultWithErrorMessageListener<FacebookProfileModel> receives the server's answer to a
 * Facebook login, and the carousel reports its middle item. The fragment also passes itself to
 * every WebLogic request as the INetworkClient argument. The other request results go to the
 * listener fields declared further down.
 */
public class DashboardFragment extends BaseFragment implements UserData.LoginCallback,
        OnResultListener<CreditsModel>, OnResultWithErrorMessageListener<FacebookProfileModel>,
        WebLogic.INetworkClient, HorizontalCarouselView.MiddleItemComputedListener {
    /**
     * Milliseconds shared by both drawer animators and by setStateWithDelay, so a delayed state
     * change lands just as an opening drawer animation finishes. Changing it alone would put the
     * two out of step.
     */
    private static final long DRAWER_ANIMATION_DURATION = 400;
    /**
     * Request codes for the contact pickers and the tweet composer. The intents are started
     * through getBrowserParent(), and onActivityResult tells the answers apart by these numbers,
     * so each must stay distinct.
     */
    public static final int EMAIL_CONTACTS_CALLBACK = 1000;
    public static final int SMS_CONTACTS_CALLBACK = 1001;
    public static final int TWITTER_CALLBACK = 777;

    /**
     * Each value selects exactly one screen in the switch in setState. ACTIVE_DRAW_* values need a
     * loaded active draw, ONLY_PREVIOUS_DRAW_* values come from showPreviousDrawWhenNoActive, and
     * LOGIN_* values are the login, sign-in and sign-up screens. NO_PREVIOUS_DEFAULT and
     * ONLY_PREVIOUS_DRAW_NO_WINNER show the same next-draw screen.
     */
    public enum State {
        ACTIVE_DRAW_ENTER_WITH_BUTTON_SCREEN, ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN, ACTIVE_DRAW_ACTION_PC_EXTENSION_CLICK, ACTIVE_DRAW_ACTION_INVITE_FRIEND_CLICK, ACTIVE_DRAW_ACTION_SEND_SMS_CLICK,
        ONLY_PREVIOUS_DRAW_NO_WINNER, ONLY_PREVIOUS_DRAW_WINNER, ONLY_PREVIOUS_DRAW_YOU_WINNER_FORM, ONLY_PREVIOUS_DRAW_YOU_WINNER_AFTER_FORM,
        LOADING, LOGIN, LOGIN_SIGN_IN, LOGIN_SIGN_UP, NO_PREVIOUS_DEFAULT, NO_PREVIOUS_NO_NETWORK
    }

    private RelativeLayout parent;
    private RelativeLayout middleContent;
    private RelativeLayout rlMiddleContentImage;
    private ImageView ivBackground;
    private ImageView ivBackgroundOverlay;
    private TextView tvTickets;
    private TextView tvTicketsText;
    private ImageView ivTickets;
    private LinearLayout scoreLayout;
    private View shadowCarousel;
    private View rightShadow;
    private RelativeLayout clubSign;
    private LinearLayout content;
    private View timerBottom;

    /**
     * Set by storeOrFetchMiddleDimensions on the first layout pass. The drawer sizes are not read
     * from here but from SharedPreferences through getMiddleContentHeight.
     */
    int middleContentHeight = 0;

    private LinearLayout bottomBar;

    private ScrollView enterScreen;

    private TextView prizeDesc;
    private Button enterDrawButton;

    private ScrollView enteredScreen;
    private RelativeLayout rlEnteredScreen;
    private TextView prizeDescEntered;
    private RecyclerView rewardsList;
    private RelativeLayout rewardsLayout;
    private TimerView drawView;
    private RelativeLayout timerLayout;
    private RelativeLayout arrow;

    private ScrollView pcExtensionScreen;
    private Button bPcExtensionSendDetails;
    private EditText etPcExtensionBox;
    private LinearLayout lPcExtensionSlider;

    private ScrollView inviteFriendScreen;
    private Button bInviteFriendSendDetails;
    private EditText etInviteFriendBox;
    private LinearLayout lInviteFriendSlider;

    private ScrollView sendSMSScreen;
    private Button bSendSMS;
    private EditText etSendSMSBox;
    private LinearLayout lSendSMSSlider;

    private ScrollView nextDrawScreen;
    private ScrollView nextDrawWithWinnerScreen;
    private TextView tvWinnerText;
    private ImageView ivBigProfileImage;

    private ScrollView prizeWonScreen;
    private TextView prizeWonTitle;
    private Button bSendDetails;
    private EditText etAddress1;
    private EditText etAddress2;
    private EditText etCountry;
    private EditText etPostcode;

    private ScrollView weWillContactYouScreen;

    private ScrollView noInternetConnectionScreen;

    private ScrollView loadingScreen;
    private DotsTextView dots;

    private ScrollView loginScreen;
    private Button bFacebook;
    private LinearLayout signInScreen;
    private LinearLayout signUpScreen;

    private EditText etSignInEmail;
    private EditText etSignInPassword;
    private EditText etSignUpName;
    private AutoCompleteTextView etSignUpEmail;
    private EditText etSignUpPassword;

    /**
     * Progress dialogs are created anew each time the view is built. They are shown before a login
     * request and dismissed in the matching result callback.
     */
    private ProgressDialogFragment loginTask;
    private ProgressDialogFragment signInTask;
    private ProgressDialogFragment signUpTask;
    /**
     * Email taken from the Facebook Graph "me" response. It is passed to
     * App.saveLastLoggedFacebook only after the server accepts the Facebook login, and it stays
     * null when the Graph request fails.
     */
    private String lastLoggedEmail;

    /**
     * Private "user_settings" store. Its only key here is "loginEmail", written after a successful
     * sign-in or sign-up and read back to prefill the sign-in email field.
     */
    private SharedPreferences prefs;

    private RewardsAdapter adapter;
    /**
     * Reward rows built from the active draw's settings. They are kept so the share callbacks can
     * rebuild RewardsAdapter with the same list after updating the ticket's share dates.
     */
    private List<Reward> rewards = new ArrayList<>();

    /**
     * Latest active draw, or null when none was loaded or the timer reached zero. Its null state
     * decides whether the previous-draw callback may take over the screen and whether setState
     * shows the empty ticket circle.
     */
    private DrawModel draw;
    /**
     * Last previous draw returned without error. It is cleared at the start of every previous-draw
     * callback, so a failed reload leaves it null.
     */
    private DrawPreviousModel drawPrevious;
    private PreviousWinnersModel previousWinners;

    private EnterTheDrawResponseModel drawEnteredResponse;

    private TextView tvPendingCoins;
    private TextView tvDonatedCoins;
    private TextView tvConfirmedCoins;

    /**
     * Credits shown in the wallet row. They come from the last successful wallet request, or from
     * CacheController when initCoins runs before any network answer.
     */
    private CreditsModel storedCredits;

    /**
     * Created once per fragment instance, so sign-in and sign-up results reach onSignInResult and
     * onSignUpResult even when they arrive after the view was rebuilt.
     */
    private OnSignInLoginListener onSignInLoginListener = new OnSignInLoginListener();
    private OnSignUpLoginListener onSignUpLoginListener = new OnSignUpLoginListener();

    private RelativeLayout lCoins;

    private TextView tvWinnerDesc;

    /**
     * Both receivers are created in onCreate, registered only by sendSMS and unregistered in
     * onPause, so they exist for the whole fragment lifetime.
     */
    private SmsSentReceiver sentReceiver;
    private SmsDeliveredReceiver deliveredReceiver;

    /**
     * Set in onCreateView when the drawers were expanded before the view was rebuilt. The global
     * layout listener consumes it once measured sizes exist.
     */
    boolean openDrawersDelayed;
    boolean onCreateCalled;
    /**
     * Mirrors the drawer position through setExpanded. Because it is an instance field, it
     * outlives a rebuilt view and tells onCreateView whether to reopen the drawers.
     */
    boolean expanded;
    boolean activeLoaded;
    boolean previousLoaded;

    private CircularProgressBar ticketCircle;

    private HorizontalCarouselView previousWinnersList;

    /**
     * Last state applied by setState. It stays null until the first successful setState, and
     * onCreateView reapplies it when the view is recreated.
     */
    private State state;

    /**
     * Measured timer container height, recorded once in the first global layout callback.
     */
    int timerHeight = 0;
    /**
     * Vertical translation of the timer while the drawers are closed: -78 dp in pixels, so -156 px
     * at density 2. The open position adds getTimerOpenShift to it.
     */
    private int getTimerClosedOffset() {
        return ViewHelper.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? -78 : -78);
    }
    /**
     * Distance the timer slides down when the drawers open: 74 dp, so 148 px at density 2. Added
     * to the closed offset, the open translation is -4 dp, or -8 px at density 2.
     */
    private int getTimerOpenShift() {
        return  ViewHelper.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 74 : 74);
    }
    /**
     * Extra pixels added to the rewards list height when open: 5 dp in portrait and 7 dp in
     * landscape. At density 2 in portrait that is 10 px.
     */
    private int getRewardsListExtraHeight() {
        return ViewHelper.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 5 : 7);
    }
    /**
     * Downward translation of the score bar while it is off screen: 84 dp, so 168 px at density 2.
     * startScoreAnimation slides it between this value and 0.
     */
    private int getScoreBarHiddenOffset() {
        return ViewHelper.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 84 : 84);
    }
    /**
     * Vertical distance in the ticket arc formula: 100 dp in portrait and 0 in landscape, so in
     * landscape only the middle height drives the arc.
     */
    private int getMiddleTopToTicketMid() {
        return ViewHelper.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 100 : 0);
    }
    /**
     * X end value for the ticket arc, used with RELATIVE_TO_SELF. It is -10 in portrait and -30 in
     * landscape.
     */
    private int getTicketArcXDelta() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? -10 : -30;
    }
    /**
     * Amount taken off the middle-area height before computing the arc: 32 dp in portrait and 80
     * dp in landscape, so 64 px or 160 px at density 2.
     */
    private int getTicketArcMiddleInset() {
        return ViewHelper.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 32 : 80);
    }

    /**
     * An empty Bundle is attached so getArguments() is not null later. getLong("id") on it then
     * returns 0 unless a caller adds an id.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreate " + savedInstanceState);
        setNotRegisterScreenHit(true);
        onCreateCalled = true;
        sentReceiver = new SmsSentReceiver();
        deliveredReceiver = new SmsDeliveredReceiver();
        UserData.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receivers are only registered once an SMS has been sent
        if (sentReceiver != null) {
            // Because of that, a pause before any send makes unregisterReceiver throw
            // IllegalArgumentException, which is only logged. A send still in flight at pause time
            // loses its sent and delivered callbacks.
            try {
                getActivity().unregisterReceiver(sentReceiver);
            } catch (IllegalArgumentException e) {
                Timber.v("SMS sent receiver not registered");
            }
        }
        if (deliveredReceiver != null) {
            try {
                getActivity().unregisterReceiver(deliveredReceiver);
            } catch (IllegalArgumentException e) {
                Timber.v("SMS delivered receiver not registered");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the addListener call in onCreate so UserData no longer calls into a destroyed
        // fragment.
        UserData.getInstance().removeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Registers the screen for app indexing as a draw view. The null check covers a start
            // while the fragment is detached.
            activity.startIndexingView(AppIndexingConstants.Type.DRAW);
        }
    }

    @Override
    public void onResult(CreditsModel result, boolean error) {
        if (!error) {
            UserData.getInstance().setUserCredits(result);
            storedCredits = result;
            setCredits(result);
        }
    }

    @Override
    public void onResult(FacebookProfileModel result, boolean error, String errorMessage) {
        if (isAdded()) {
            if (loginTask != null) {
                loginTask.dismiss();
            }
            if (!error) {
                UserData.getInstance().performLogin(result);
                Toast.makeText(App.getInstance(), R.string.login_successfully, Toast.LENGTH_SHORT).show();
                App.getInstance().saveLastLoggedFacebook(lastLoggedEmail);
                onDoLogin();
            } else {
                LoginManager.getInstance().logOut();
                DialogHelper.buildOkDialog(getActivity(),
                        activity.getString(R.string.error_login_failed), errorMessage).show();
            }
        }
    }

    /**
     * Result of getActiveDraw. draw is cleared before branching, so after an error it stays null;
     * the previous-draw callback, if it arrives later, then shows the previous draw. Callbacks for
     * a detached fragment are dropped.
     */
    private OnResultListener<DrawModel> onActiveDrawLoaded = new OnResultListener<DrawModel>() {
        @Override
        public void onResult(DrawModel result, boolean error) {
            Timber.v("ACTIVE DRAW (error: " + error + ")");
            if (isAdded()) {
                draw = null;
                activeLoaded = true;
                if (!error) {
                    onActiveDrawLoaded(result);
                } else {
                    onActiveDrawLoadedWithError();
                }
            }
        }
    };

    /**
     * Result of getPreviousDraw. The three draw requests run independently, so this may arrive
     * before or after the active draw. It only takes over the screen while draw is null.
     */
    private OnResultWithErrorMessageListener<DrawPreviousModel> onPreviousDrawLoaded = new OnResultWithErrorMessageListener<DrawPreviousModel>() {
        @Override
        public void onResult(DrawPreviousModel result, boolean error, String errorMessage) {
            Timber.v("PREVIOUS DRAW (error: " + error + ") + message: " + errorMessage);
            if (isAdded()) {
                previousLoaded = true;
                drawPrevious = null;
                if (!error) {
                    drawPrevious = result;
                    if (draw == null) {
                        if (drawPrevious != null) {
                            showPreviousDrawWhenNoActive();
                        } else {
                            setState(State.ONLY_PREVIOUS_DRAW_NO_WINNER);
                        }
                    }
                } else {
                    // A message beginning with this server text ends the session: WebLogic drops
                    // its authorization, UserData signs out and the login activity opens. Any
                    // other error only shows a toast. Both paths finish on NO_PREVIOUS_DEFAULT.
                    if (errorMessage.startsWith("Can't decrypt authorization token")) {
                        WebLogic.getInstance().resetAuthorization();
                        UserData.getInstance().performSignOut();
                        goToLoginPage();
                        Toast.makeText(getActivity(), "Please login. " + errorMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), " No data loaded. ", Toast.LENGTH_SHORT).show();
                    }
                    setState(State.NO_PREVIOUS_DEFAULT);
                }
            }
        }
    };

    /**
     * Applies a loaded active draw. It does nothing visible while ticketCircle is null, meaning
     * before onCreateView; draw is still stored, so onCreateView replays it later.
     */
    private void onActiveDrawLoaded(DrawModel result) {
        draw = result;
        if (draw != null && ticketCircle != null) {

            setTitleSpannable(draw.getPrizeTitle());
            Picasso.with(getActivity())
                    .load(draw.getImageUrl())
                    .placeholder(new ColorDrawable(getActivity().getResources().getColor(R.color.Primary)))
                    .into(ivBackground);

            rewards = Reward.getRewards(draw.getDrawSettings());
            adapter = new RewardsAdapter(getActivity(), rewards, draw);
            rewardsList.setAdapter(adapter);
            drawView.setDrawEndTime(draw.getEndDate().getTime());
            // A draw without a ticket limit gets a maximum of 1000 on the circle.
            ticketCircle.setMax(draw.getMaxTickets() == null ? 1000 : draw.getMaxTickets());

            // The entered screen needs both a ticket on the draw and a logged-in user. Anyone else
            // sees the enter button with an empty circle and closed drawers.
            if (draw.getTicket() != null && UserData.getInstance().isLogged()) {
                    ticketCircle.setProgressForReal(draw.getTicket().getTicketsAmount());
                    setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
                // The circle's start-up animation plays here only while the browser drawer reports
                // itself open.
                if (getBrowserParent().isDrawerOpened()) {
                    ticketCircle.setInitAnimation();
                }
            } else {
                Timber.v("User not logged in or ticket null. Show Enter the Draw Button state");
                setState(State.ACTIVE_DRAW_ENTER_WITH_BUTTON_SCREEN);
                ticketCircle.showNoTickets();
                closeDrawers();
            }
        }
    }

    /**
     * With no active draw, the previous draw is shown when one is held; otherwise the plain
     * next-draw screen appears.
     */
    private void onActiveDrawLoadedWithError() {
        if (drawPrevious != null) {
            showPreviousDrawWhenNoActive();
        } else {
            setState(State.ONLY_PREVIOUS_DRAW_NO_WINNER);
        }
    }

    /**
     * Callers check that drawPrevious is not null. There are three outcomes: no winner gives the
     * next-draw screen; the logged-in user being the winner gives the address form, or the
     * next-draw screen once details were sent; anyone else winning gives a winner screen with
     * their name and image.
     */
    private void showPreviousDrawWhenNoActive() {
        if (isAdded()) {
            if (drawPrevious.getImageUrl() != null) {
                Picasso.with(getActivity())
                        .load(drawPrevious.getImageUrl())
                        .placeholder(new ColorDrawable(getActivity().getResources().getColor(R.color.Primary)))
                        .into(ivBackground);
            }
            if (drawPrevious.getWinner() == null) {
                setState(State.ONLY_PREVIOUS_DRAW_NO_WINNER);
            } else {
                setTitleSpannable(drawPrevious.getWinner().getPrizeTitle());
                // User ids are compared ignoring case, so "AB12" and "ab12" count as the same
                // winner.
                if (UserData.getInstance().isLogged() &&
                                (UserData.getInstance().getCurrentUser().getUserId()).equalsIgnoreCase(drawPrevious.getWinner().getUserId())
                        ) {
                    if (!drawPrevious.getWinnerDetailsSent()) {
                        setState(State.ONLY_PREVIOUS_DRAW_YOU_WINNER_FORM);
                        prizeWonTitle.setText(drawPrevious.getWinner().getPrizeTitle());
                    } else {
                        setState(State.ONLY_PREVIOUS_DRAW_NO_WINNER);
                    }
                } else {
                    setState(State.ONLY_PREVIOUS_DRAW_WINNER);
                    tvWinnerText.setText(drawPrevious.getWinner().getUserName() + " has won " +
                            drawPrevious.getWinner().getPrizeTitle());
                    Picasso.with(getActivity()).load(drawPrevious.getWinner().getImageUrl())
                            .placeholder(R.drawable.ic_profile_blue_512).into(ivBigProfileImage);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        parent = (RelativeLayout) inflater.inflate(R.layout.fragment_dashboard, container, false);
        Timber.v("onCreateView isLogged: " + UserData.getInstance().isLogged());
        loginTask = new ProgressDialogFragment();
        signInTask = new ProgressDialogFragment();
        signUpTask = new ProgressDialogFragment();

        bottomBar = (LinearLayout) parent.findViewById(R.id.bottom_bar);

        rlMiddleContentImage = (RelativeLayout) parent.findViewById(R.id.middle_content_image_layout);
        middleContent = (RelativeLayout) parent.findViewById(R.id.middle_content);
        vMiddleBackgroundOnly = parent.findViewById(R.id.middle_content_only_background);
        ivBackground = (ImageView) parent.findViewById(R.id.middle_content_image);
        ivBackgroundOverlay = (ImageView) parent.findViewById(R.id.middle_content_image_overlay);
        tvTickets = (TextView)parent.findViewById(R.id.ticketsNumber);

        ticketCircle = (CircularProgressBar)parent.findViewById(R.id.ticketCircle);
        // From here on the circle also drives the tickets number text, so setProgressForReal and
        // showNoTickets update both.
        ticketCircle.attachNumberView(tvTickets);

        tvTicketsText = (TextView) parent.findViewById(R.id.ticketsText);
        ivTickets = (ImageView) parent.findViewById(R.id.tickets);
        scoreLayout = (LinearLayout) parent.findViewById(R.id.score_layout);
        shadowCarousel = parent.findViewById(R.id.shadow_carousel);
        rightShadow = parent.findViewById(R.id.right_shadow);
        clubSign = (RelativeLayout) parent.findViewById(R.id.everton_sign);
        content = (LinearLayout) parent.findViewById(R.id.content);
        timerBottom = parent.findViewById(R.id.timer_bottom_shadow);
        drawView = (TimerView) parent.findViewById(R.id.timer);
        previousWinnersList = (HorizontalCarouselView) parent.findViewById(R.id.recentWinnersList);
        tvWinnerDesc = (TextView) parent.findViewById(R.id.tvWinnerDescription);

        tvPendingCoins = (TextView) parent.findViewById(R.id.textView_pendingCoins);
        tvConfirmedCoins = (TextView) parent.findViewById(R.id.textView_confirmedCoins);
        tvDonatedCoins = (TextView) parent.findViewById(R.id.textView_donatedCoins);

        lCoins = (RelativeLayout) parent.findViewById(R.id.lay_coins_inside);
        // The wallet row needs a user. Without one it switches to the login screen; otherwise
        // WalletFragment is pushed using the id from the arguments, which is 0 when newInstance
        // was used.
        lCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserData.getInstance().getCurrentUser() == null) {
                    setState(DashboardFragment.State.LOGIN);
                } else {
                    getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"),
                            "Dashboard",
                            "Wallet",
                            new WalletFragment(),
                            OnAddFragment.AddType.ADD_WALLET_FROM_DASHBOARD));
                    GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                            .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                            .setAction(getActivity().getString(R.string.ga_action_nav_to_wallet))
                            .setLabel(Utils.getUserId()));
                }
            }
        });

        // Lets the carousel keep horizontal swipes; see OnTouchStartedListener.
        previousWinnersList.setTouchStartedListener(new OnTouchStartedListener());

        enterScreen = (ScrollView) parent.findViewById(R.id.enter_screen);

        prizeDesc = (TextView)parent.findViewById(R.id.prize_description);
        enterDrawButton = (Button)parent.findViewById(R.id.enter_draw_button);
        // Label chosen from login status at creation. setEnterTheDrawButton changes it later only
        // while the enter screen is showing.
        enterDrawButton.setText(UserData.getInstance().isLogged() ? getString(R.string.enter_the_draw) : getString(R.string.enter_the_draw_sign_in));

        enterDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until an active draw is loaded. A guest is sent to the
                // login screen; a user gets the loading screen while enterTheDraw runs, with the
                // answer arriving in onEnterTheDraw.
                if (draw != null) {
                    if (UserData.getInstance().getCurrentUser() == null) {
                        setState(State.LOGIN);
                    } else {
                        setState(State.LOADING);
                        // setState(LOADING) stops any running dots, so the dots must be started
                        // after it, as here.
                        dots.start();
                        WebLogic.getInstance().enterTheDraw(onEnterTheDraw, DashboardFragment.this);
                        GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                                .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                                .setAction(activity.getString(R.string.ga_action_enter_draw_click))
                                .setLabel(Utils.getUserId()));
                    }
                }
            }
        });

        enteredScreen = (ScrollView) parent.findViewById(R.id.entered_screen);
        rlEnteredScreen = (RelativeLayout) parent.findViewById(R.id.entered_screen_content);
        prizeDescEntered = (TextView)parent.findViewById(R.id.prize_description_entered);

        rewardsList = (RecyclerView) parent.findViewById(R.id.rewards_list);
        rewardsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        rewardsLayout = (RelativeLayout) parent.findViewById(R.id.rewards_layout);

        drawView = (TimerView)parent.findViewById(R.id.timer);
        timerLayout = (RelativeLayout) parent.findViewById(R.id.timer_container);

        arrow = (RelativeLayout) parent.findViewById(R.id.arrow);
        // The arrow on the opened drawers collapses them, while the entered-screen arrow and the
        // entered screen itself expand them. The two animation methods ignore a request in the
        // wrong direction.
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawersAnimation();
            }
        });

        RelativeLayout arrowEntered = (RelativeLayout) parent.findViewById(R.id.entered_arrow);
        arrowEntered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawersAnimation();
            }
        });

        rlEnteredScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawersAnimation();
            }
        });

        pcExtensionScreen = (ScrollView) parent.findViewById(R.id.pc_extension_screen);

        bPcExtensionSendDetails = (Button) parent.findViewById(R.id.pc_extension_send_details_button);
        etPcExtensionBox = (EditText) parent.findViewById(R.id.pc_extension_email_box);
        // Focused fields turn black on the selected colour and unfocused ones white on the
        // unselected colour. The same pair of rules is repeated for every form field below.
        etPcExtensionBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etPcExtensionBox.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etPcExtensionBox.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        lPcExtensionSlider = (LinearLayout) parent.findViewById(R.id.pc_extension_slider);
        // Tapping the slider opens the drawers at once and switches back to the entered screen
        // after DRAWER_ANIMATION_DURATION, when the slide has finished.
        lPcExtensionSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawersAnimation();
                setStateWithDelay(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
            }
        });

        bPcExtensionSendDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty address is ignored without feedback. Otherwise the loading screen shows
                // until onPcExtensionLinkSent decides the next screen.
                String email = etPcExtensionBox.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    setState(State.LOADING);
                    dots.start();
                    WebLogic.getInstance().sendConnectDeviceLink(new SendConnectDeviceLinkModel(email),
                            onPcExtensionLinkSent, DashboardFragment.this);
                }
            }
        });

        inviteFriendScreen = (ScrollView) parent.findViewById(R.id.invite_friend_screen);

        bInviteFriendSendDetails = (Button) parent.findViewById(R.id.invite_friend_send_details_button);
        etInviteFriendBox = (EditText) parent.findViewById(R.id.invite_friend_email_box);
        // The field is filled by picking a contact rather than typing. The email picker's answer
        // comes back as EMAIL_CONTACTS_CALLBACK, and onActivityResult writes the address here. A
        // failure to start the picker, such as no matching activity, is only logged.
        etInviteFriendBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getBrowserParent().startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                            .setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE), EMAIL_CONTACTS_CALLBACK);
                } catch (Exception e) {
                    Timber.wtf("Error reading emails from contacts");
                }
            }
        });
        lInviteFriendSlider = (LinearLayout) parent.findViewById(R.id.invite_friend_slider);
        lInviteFriendSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawersAnimation();
                setStateWithDelay(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
            }
        });
        bInviteFriendSendDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etInviteFriendBox.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    setState(State.LOADING);
                    dots.start();
                    // The invite is sent with an empty name and only the email address.
                    WebLogic.getInstance().sendInviteFriendLink(new SendInviteFriendLinkModel("", email),
                            onInviteFriendEmailSent, DashboardFragment.this);
                }
            }
        });

        sendSMSScreen = (ScrollView) parent.findViewById(R.id.send_sms_screen);

        bSendSMS = (Button) parent.findViewById(R.id.send_sms_send_details_button);
        etSendSMSBox = (EditText) parent.findViewById(R.id.send_sms_box);
        // Same picker pattern for phone numbers, answered as SMS_CONTACTS_CALLBACK. There is no
        // try/catch here, unlike the email field.
        etSendSMSBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.v("ONCLICK");
                getBrowserParent().startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                                .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE),
                        SMS_CONTACTS_CALLBACK);
            }
        });
        lSendSMSSlider = (LinearLayout) parent.findViewById(R.id.send_sms_slider);
        lSendSMSSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawersAnimation();
                setStateWithDelay(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
            }
        });
        bSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sms = etSendSMSBox.getText().toString();
                // An empty number is ignored. Sending is two steps: prepareAndSendSMS shortens the
                // share link asynchronously, and onUrlShortenerResponse sends the text once the
                // short link arrives. Guests get no request.
                if (!TextUtils.isEmpty(sms)) {
                    setState(State.LOADING);
                    if (UserData.getInstance().isLogged()) {
                        prepareAndSendSMS(sms);
                    }
                }
            }
        });

        nextDrawScreen = (ScrollView)parent.findViewById(R.id.next_draw_screen);
        nextDrawWithWinnerScreen = (ScrollView)parent.findViewById(R.id.next_draw_screen_with_winner);
        tvWinnerText = (TextView) parent.findViewById(R.id.winner_text);
        ivBigProfileImage = (ImageView) parent.findViewById(R.id.winner_big_profile_image);

        prizeWonScreen = (ScrollView)parent.findViewById(R.id.prize_won_screen);
        prizeWonTitle = (TextView) parent.findViewById(R.id.prize_won_title);
        bSendDetails = (Button) parent.findViewById(R.id.send_details_button);
        etAddress1 = (EditText) parent.findViewById(R.id.address1);
        etAddress1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etAddress1.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etAddress1.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        etAddress2 = (EditText) parent.findViewById(R.id.address2);
        etAddress2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etAddress2.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etAddress2.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        etCountry = (EditText) parent.findViewById(R.id.country);
        etCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etCountry.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etCountry.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        etPostcode = (EditText) parent.findViewById(R.id.postcode);
        etPostcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etPostcode.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etPostcode.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });
        bSendDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only from the winner form, which showPreviousDrawWhenNoActive opens
                // while drawPrevious is set, so its draw id is available. Empty address fields are
                // sent as they are.
                SendDrawWinnerDetailsModel model = new SendDrawWinnerDetailsModel(etAddress1.getText().toString(),
                        etAddress2.getText().toString(),
                        etCountry.getText().toString(),
                        drawPrevious.getDrawId(),
                        etPostcode.getText().toString());
                setState(State.LOADING);
                dots.start();
                WebLogic.getInstance().sendDrawWinnerDetails(model, onDrawWinnerDetailsSent, DashboardFragment.this);
            }
        });

        weWillContactYouScreen = (ScrollView)parent.findViewById(R.id.we_will_contact_you_screen);

        noInternetConnectionScreen = (ScrollView)parent.findViewById(R.id.no_internet_connection_screen);

        loadingScreen = (ScrollView) parent.findViewById(R.id.loading_screen);
        dots = (DotsTextView) parent.findViewById(R.id.dots);

        loginScreen = (ScrollView) parent.findViewById(R.id.login_screen);

        final View bSignUp = parent.findViewById(R.id.button_signUp);
        final View bSkip = parent.findViewById(R.id.skip_start_browsing_layout);
        final View lSignIn = parent.findViewById(R.id.already_a_member_clickable);
        TextView tvSignIn = (TextView) parent.findViewById(R.id.text_already_a_member);
        // Html.fromHtml lets these resource strings carry inline markup.
        tvSignIn.setText(Html.fromHtml(getString(R.string.already_a_member)));
        TextView tvSkipAndBrowse = (TextView) parent.findViewById(R.id.text_skip_and_start_browsing);
        tvSkipAndBrowse.setText(Html.fromHtml(getString(R.string.not_now)));

        bSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(State.LOGIN_SIGN_UP);
            }
        });

        bSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping the login loads the draws and winners as a guest.
                setState(State.LOADING);
                callAPIForActiveAndPreviousDrawsAndPreviousWinners();
            }
        });

        lSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(State.LOGIN_SIGN_IN);
            }
        });

        bFacebook = (Button) parent.findViewById(R.id.button_facebook);
        // The Facebook callback is registered on the activity's CallbackManager each time the view
        // is created, so MainActivity must forward its activity results to that manager for
        // onSuccess to fire.
        final MainActivity act = (MainActivity) getActivity();
        LoginManager.getInstance().registerCallback(act.getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Timber.v("Facebook onSuccess.");
                        loginTask.show(getBrowserParent().getFragmentManager(), "LoginTask");
                        final AccessToken token = loginResult.getAccessToken();

                        // Referral id saved under "utm_content", possibly null, is sent with the
                        // Facebook login.
                        String refId = SharedPreferenceHelper.getString("utm_content", null);
                        Timber.v("Facebook onSuccess. Token received.");
                        GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject me,
                                                            GraphResponse response) {
                                        // The server login is requested whether or not the Graph
                                        // request failed; only the email capture depends on it.
                                        // The answer goes to onResult(FacebookProfileModel, ...)
                                        // because this fragment is passed as the listener.
                                        if (response.getError() == null) {
                                            lastLoggedEmail = me.optString("email");
                                            Timber.v("Facebook email: " + lastLoggedEmail);
                                        }
                                        WebLogic.getInstance().loginFacebook(token.getToken(), "540000", refId, DashboardFragment.this, DashboardFragment.this);
                                    }
                                }).executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Timber.v("Facebook onCancel.");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Timber.v("Facebook onError. Exception: " + exception.toString());
                    }
                });

        bFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks Facebook for the email and user_friends read permissions; the outcome
                // reaches the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email", "user_friends"));
            }
        });

        signInScreen = (LinearLayout) parent.findViewById(R.id.sign_in_screen);

        View rlBack = parent.findViewById(R.id.back);
        View bSignIn = parent.findViewById(R.id.button_signIn);
        LinearLayout lForgotPassword = (LinearLayout) parent.findViewById(R.id.forgot_your_password_clickable);
        TextView tvForgotPassword = (TextView) parent.findViewById(R.id.textView_forgotPassword);

        etSignInEmail = (EditText) parent.findViewById(R.id.editText_email);
        etSignInPassword = (EditText) parent.findViewById(R.id.editText_password);

        tvForgotPassword.setText(Html.fromHtml(getString(R.string.forgot_your_password)));

        etSignInPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etSignInPassword.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etSignInPassword.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });

        etSignInEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etSignInEmail.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etSignInEmail.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });

        // Done, Next or Go in the email field moves focus to the password field. Returning true
        // consumes every editor action, so the keyboard's default action never runs.
        etSignInEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    etSignInPassword.requestFocus();
                }
                return true;
            }
        });

        etSignInPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next or Go in the password field submits, just like the button.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    signIn();
                }
                return true;
            }
        });

        prefs = getActivity().getSharedPreferences("user_settings", Activity.MODE_PRIVATE);
        // Prefills the sign-in email written by a previous successful sign-in or sign-up.
        String lastLoginEmail = prefs.getString("loginEmail", "");
        if (!TextUtils.isEmpty(lastLoginEmail)) {
            etSignInEmail.setText(lastLoginEmail);
        }

        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the login screen 200 ms after the tap rather than at once. The
                // forgot-password link and the sign-up back button below use the same delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setState(State.LOGIN);
                    }
                }, 200);
            }
        });

        bSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        lForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
                    }
                }, 200);
            }
        });

        signUpScreen = (LinearLayout) parent.findViewById(R.id.sign_up_screen);

        View buttonSignUp = parent.findViewById(R.id.signUpButton);

        View rlBackSignUp = parent.findViewById(R.id.signup_back);

        etSignUpEmail = (AutoCompleteTextView) parent.findViewById(R.id.signup_editText_email);
        etSignUpPassword = (EditText) parent.findViewById(R.id.signup_editText_password);
        etSignUpName = (EditText) parent.findViewById(R.id.signup_editText_name);

        // AutoCompleteTextView raises a threshold below 1 to 1, so filtering starts after one
        // character; the focus listener below calls showDropDown to list every known address
        // before typing.
        etSignUpEmail.setCompletionHint(getActivity().getString(R.string.known_emails));
        etSignUpEmail.setThreshold(0);
        etSignUpEmail.setCursorVisible(true);

        // Addresses gathered by Utils.getUniqueEmails. Without any, no adapter is attached and the
        // focus listener never opens the dropdown.
        final Set<String> uniqEmails = Utils.getUniqueEmails(getActivity());
        if (!uniqEmails.isEmpty()) {
            String[] emails = new String[uniqEmails.size()];
            uniqEmails.toArray(emails);
            ArrayAdapter<String> emailsAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_list, R.id.list_item, emails);
            etSignUpEmail.setAdapter(emailsAdapter);
        }

        etSignUpEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etSignUpEmail.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etSignUpEmail.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
                if (hasFocus && !uniqEmails.isEmpty()) {
                    etSignUpEmail.showDropDown();
                }
            }
        });

        // The sign-up fields chain name, then email, then password, and the password's editor
        // action submits.
        etSignUpName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    etSignUpEmail.requestFocus();
                }
                return true;
            }
        });

        etSignUpEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    etSignUpPassword.requestFocus();
                }
                return true;
            }
        });

        etSignUpPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    signUp();
                }
                return true;
            }
        });

        etSignUpPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etSignUpPassword.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etSignUpPassword.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });

        etSignUpName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etSignUpName.setTextColor(hasFocus ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
                etSignUpName.setBackgroundColor(hasFocus ? getResources().getColor(R.color.profile_et_selected) : getResources().getColor(R.color.profile_et_unselected));
            }
        });

        rlBackSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setState(State.LOGIN);
                    }
                }, 200);
            }
        });

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });

        // Sizes are only known after layout. On the first layout pass this stores the middle-area
        // height, records the timer height, removes itself so it runs once, and performs any
        // drawer opening deferred through openDrawersDelayed.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                storeOrFetchMiddleDimensions();
                timerHeight = timerLayout.getHeight();
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (openDrawersDelayed) {
                    openDrawersDelayed = false;
                    openDrawers();
                }
            }
        });

        // Offline creation shows the no-network screen and skips the replay. Online, the saved
        // state is reapplied, or LOADING when none has been set yet.
        if (!NetworkHelper.isOnline()) {
            setState(State.NO_PREVIOUS_NO_NETWORK);
        } else {
            setState(state == null ? State.LOADING : state);
            // The dots animation is only started for the loading screen; setState stops it
            // otherwise.
            if (state == State.LOADING) {
                dots.start();
            }
            // Replays the active draw the fragment already holds, with the circle showing its
            // value when a ticket exists. Without an active draw, a held previous draw is shown
            // and the circle is emptied.
            if (draw != null) {
                onActiveDrawLoaded(draw);
                if (draw.getTicket() != null) {
                    ticketCircle.showValue();
                }
            } else {
                if (drawPrevious != null) {
                    showPreviousDrawWhenNoActive();
                }
                ticketCircle.showNoTickets();
            }
            Timber.v("expanded: " + expanded);
            // Opening is deferred because the open sizes need the middle height, which the layout
            // listener stores first. Closing needs no measurement, so it happens immediately.
            if (expanded) {
                openDrawersDelayed = true;
            } else {
                closeDrawers();
            }
        }

        // Rebuilds the carousel from winners loaded before the view was recreated.
        setupPreviousWinners();

        onCreateCalled = false;
        return parent;
    }

    /**
     * Shows cached credits at once and then refreshes them from the network when online. The fresh
     * result overwrites the labels in onResult(CreditsModel, ...).
     */
    private void initCoins() {
        if (storedCredits == null) {
            storedCredits = CacheController.getInstance().retriveCreditsModel();
        }
        if (storedCredits != null) {
            setCredits(storedCredits);
        }
        if (NetworkHelper.isOnline()) {
            WebLogic.getInstance().getWallet(this, this);
        }
    }

    /**
     * Starts three independent requests whose answers may arrive in any order. Each callback
     * handles its own data and the screen choice between them rests on draw being null or not.
     */
    private void callAPIForActiveAndPreviousDrawsAndPreviousWinners() {
        if (!NetworkHelper.isOnline()) {
            setState(State.NO_PREVIOUS_NO_NETWORK);
        } else {
            WebLogic.getInstance().getActiveDraw(onActiveDrawLoaded, this);
            WebLogic.getInstance().getPreviousDraw(onPreviousDrawLoaded, this);
            WebLogic.getInstance().getPreviousWinners(onGotWinners, this);
        }
    }

    /**
     * bringToFront moves a child to the top of its parent, so the order matters: when these views
     * share a parent, rewardsLayout, called last, ends up above the others.
     */
    private void moveSomeViewsToFront() {
        clubSign.bringToFront();
        content.bringToFront();
        arrow.bringToFront();
        timerBottom.bringToFront();
        rightShadow.bringToFront();
        rewardsLayout.bringToFront();
    }

    private View vMiddleBackgroundOnly;

    /**
     * The span split is fixed at index 6: characters 0 to 5 get the prize colour and the rest,
     * from index 6 to the end, white, whatever the length of R.string.prize. The same text goes to
     * both the enter and the entered screens.
     */
    private void setTitleSpannable(String title) {
        SpannableString textDesc = new SpannableString(getString(R.string.prize) + " " + title);
        textDesc.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.PrizeTextColor)), 0, 6, 0);
        textDesc.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 6, textDesc.length(), 0);
        prizeDesc.setText(textDesc, TextView.BufferType.SPANNABLE);
        prizeDescEntered.setText(textDesc, TextView.BufferType.SPANNABLE);
    }

    /**
     * Closes without animation. A height of 0 is what isDrawersExpanded reads as closed, and the
     * timer is parked at the closed offset.
     */
    private void closeDrawers() {
        rewardsLayout.getLayoutParams().height = 0;
        rewardsLayout.requestLayout();
        timerLayout.setTranslationY(getTimerClosedOffset());
        timerLayout.requestLayout();
        setExpanded(false);
    }

    private void closeDrawersAnimation() {
        // Example at density 2 in portrait with a stored middle height of 600 px: the list shrinks
        // from 600 - 148 + 10 = 462 px to 0 and the timer shift runs from 148 to 0.
        // setExpanded(false) runs before the animation, so the background returns at once.
        if (isDrawersExpanded()) {
            int fromList = getMiddleContentHeight() - getTimerOpenShift() + getRewardsListExtraHeight();
            int toList = 0;
            int fromTimer = getTimerOpenShift();
            int toTimer = 0;
            rlMiddleContentImage.setClickable(true);
            shadowCarousel.bringToFront();
            setExpanded(false);
            animateDrawers(fromList, toList, fromTimer, toTimer, false);
        }
    }

    private void openDrawers() {
        // Opens without animation, used after layout and on recreation. The timer countdown starts
        // here. With 600 px stored at density 2, the list is 462 px and the timer translation is
        // -156 + 148 = -8 px.
        drawView.startTimer();
        rewardsLayout.getLayoutParams().height = getMiddleContentHeight() - getTimerOpenShift() + getRewardsListExtraHeight();
        timerLayout.setTranslationY(getTimerClosedOffset() + getTimerOpenShift());
        timerLayout.requestLayout();
        setExpanded(true);
    }

    private void openDrawersAnimation() {
        openDrawersAnimation(false);
    }

    /**
     * When changeToEntered is true, the entered screen is set once the list has finished growing;
     * startScoreAnimation uses this after a new entry. The open sizes match openDrawers.
     */
    private void openDrawersAnimation(boolean changeToEntered) {
        if (!isDrawersExpanded()) {
            int fromList = 0;
            int toList = getMiddleContentHeight() - getTimerOpenShift() + getRewardsListExtraHeight();
            int fromTimer = 0;
            int toTimer = getTimerOpenShift();
            rlMiddleContentImage.setClickable(false);
            shadowCarousel.bringToFront();
            setExpanded(true);
            animateDrawers(fromList, toList, fromTimer, toTimer, changeToEntered);
        }
    }

    /**
     * While expanded, the image background and the tappable entered overlay are hidden and the
     * plain background view shows, and the reverse when closed.
     */
    private void setExpanded(boolean expanded) {
        Timber.v("setExpanded: " + expanded);
        this.expanded = expanded;
        ivBackground.setVisibility(expanded ? View.GONE : View.VISIBLE);
        rlEnteredScreen.setVisibility(expanded ? View.GONE : View.VISIBLE);
        vMiddleBackgroundOnly.setVisibility(!expanded ? View.GONE : View.VISIBLE);
    }

    /**
     * Two integer animators of equal length run together under one AccelerateDecelerate
     * interpolator. One sets the list height each frame and the other adds its value to the closed
     * timer offset, so both reach their ends on the same frame.
     */
    private void animateDrawers(int fromList, int toList, int fromTimer, int toTimer, final boolean changeToEntered) {
        ValueAnimator listSlideAnim = ValueAnimator.ofInt(fromList, toList).setDuration(DRAWER_ANIMATION_DURATION);
        final ValueAnimator timerSlideAnim = ValueAnimator.ofInt(fromTimer, toTimer).setDuration(DRAWER_ANIMATION_DURATION);

        listSlideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                rewardsLayout.getLayoutParams().height = value;
                rewardsLayout.requestLayout();
            }
        });

        listSlideAnim.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the list animator carries the end listener; as both share a duration, its
                // end is the end of the slide.
                if (changeToEntered) {
                    setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override public void onAnimationRepeat(Animator animation) {}
        });

        timerSlideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                timerLayout.setTranslationY(getTimerClosedOffset() + value);
                timerLayout.requestLayout();
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(listSlideAnim)
                .with(timerSlideAnim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }

    /**
     * Sequence: the score bar slides in, the ticket image arcs up while shrinking to half size,
     * then the numbers pulse, the circle animates and the bar slides out again. After a new entry
     * the drawers then open on the entered screen. Nothing plays without a draw ticket.
     */
    private void startScoreAnimation(final boolean fromButton, int tickets) {
        if (draw == null || draw.getTicket() == null) {
            return;
        }
        // Starting value for the circle. After a share, the caller has already added the reward,
        // so 25 tickets with 5 added starts the circle at 20. A fresh entry starts from 0.
        int ticketsBefore = fromButton ? 0 : draw.getTicket().getTicketsAmount() - tickets;

        ticketCircle.setOldProgress(ticketsBefore);
        draw.getTicket().setTicketsAmount(draw.getTicket().getTicketsAmount());
        ticketCircle.setProgressForReal(draw.getTicket().getTicketsAmount());

        int from = getScoreBarHiddenOffset();
        int to = 0;
        int arcDuration = 1500;
        float scaleFactor = 0.5f;

        int yOffset = ViewHelper.dpToPx(getActivity(), 6);
        int hMiddleTopToTicketMid = getMiddleTopToTicketMid();
        int hMiddle = getMiddleContentHeight() - getTicketArcMiddleInset();
        // Worked at density 2 in portrait with a 600 px middle area: getMiddleTopToTicketMid = 200,
        // hMiddle = 600 - 64 = 536. That gives -(736) * 2 / 0.5 + 12 = -2932 px. The sum and the
        // doubling are int arithmetic; only the division by scaleFactor is float.
        final int arcYDelta = (int) (-(hMiddleTopToTicketMid + hMiddle) * 2 / scaleFactor + yOffset);

        // Slide-out of the score bar, from 0 down to the hidden offset. It waits 300 ms inside
        // scoreSet, so the pulsation is visible first.
        final ValueAnimator animHide = ValueAnimator.ofInt(to, from).setDuration(300);
        animHide.setStartDelay(300);
        animHide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                scoreLayout.setTranslationY(value);
            }
        });
        animHide.setInterpolator(new AccelerateDecelerateInterpolator());
        animHide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // After a new entry the drawers open and the entered screen is set when they
                // finish.
                if (fromButton) {
                    openDrawersAnimation(true);
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        ValueAnimator circleAnimator = new ValueAnimator();
        // The animator runs from 0 to 2 over 600 ms. A new entry feeds the values to the circle's
        // start-up animation; a share feeds them to setPercent.
        circleAnimator.setFloatValues(0.0f, 2.0f);
        circleAnimator.setDuration(600);
        circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (fromButton) {
                    ticketCircle.setInitAnimation(value);
                } else {
                    ticketCircle.setPercent(value);
                }
            }
        });

        int beforePulsation = 1;
        int afterPulsation = 1;
        // Each label scales 1 to 1.6 and back to 1 over 600 ms, the same length as the circle
        // animation.
        ObjectAnimator ticketsScaleY = ObjectAnimator.ofFloat(tvTickets, "scaleY", beforePulsation, 1.6f, afterPulsation);
        ObjectAnimator ticketsScaleX = ObjectAnimator.ofFloat(tvTickets, "scaleX", beforePulsation, 1.6f, afterPulsation);
        ObjectAnimator ticketsTextScaleY = ObjectAnimator.ofFloat(tvTicketsText, "scaleY", beforePulsation, 1.6f, afterPulsation);
        ObjectAnimator ticketsTextScaleX = ObjectAnimator.ofFloat(tvTicketsText, "scaleX", beforePulsation, 1.6f, afterPulsation);

        ticketsScaleY.setDuration(600);
        ticketsScaleX.setDuration(600);
        ticketsTextScaleY.setDuration(600);
        ticketsTextScaleX.setDuration(600);

        final AnimatorSet scoreSet = new AnimatorSet();
        scoreSet.playTogether(ticketsScaleY, ticketsScaleX, ticketsTextScaleY, ticketsTextScaleX, circleAnimator, animHide);

        // Halves the ticket image around its centre in 750 ms, half of the 1500 ms arc. The same
        // scaleFactor divides the vertical arc distance above.
        ScaleAnimation shrink = new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrink.setDuration(750);
        shrink.setInterpolator(new LinearInterpolator());
        shrink.setFillAfter(false);

        // getTicketArcXDelta returns a plain number, not a dp conversion like its neighbours, and
        // is passed with RELATIVE_TO_SELF.
        ArcTranslateAnimation parabolicMove = new ArcTranslateAnimation(arcDuration, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, getTicketArcXDelta(), Animation.ABSOLUTE, arcYDelta);
        parabolicMove.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // At the arc's end the flying ticket is hidden and its animation cleared before
                // the score set starts.
                ivTickets.setVisibility(View.INVISIBLE);
                ivTickets.clearAnimation();
                scoreSet.start();
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        parabolicMove.setFillAfter(false);
        parabolicMove.setInterpolator(new AccelerateInterpolator());

        final AnimationSet ticketAnims = new AnimationSet(true);
        ticketAnims.addAnimation(parabolicMove);
        ticketAnims.addAnimation(shrink);

        // First step: the score bar slides up from the hidden offset to 0 in 300 ms, and only then
        // does the ticket image start flying.
        ValueAnimator animShow = ValueAnimator.ofInt(from, to).setDuration(300);
        animShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                scoreLayout.setTranslationY(value);
            }
        });
        animShow.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                ivTickets.startAnimation(ticketAnims);
                ivTickets.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        animShow.setInterpolator(new AccelerateDecelerateInterpolator());
        animShow.start();
    }

    /**
     * Success returns to the entered screen and opens the drawers. Failure goes back to the PC
     * extension form, where the typed email is still in its field.
     */
    private OnResultWithErrorMessageListener<Void> onPcExtensionLinkSent = new OnResultWithErrorMessageListener<Void>() {
        @Override
        public void onResult(Void result, boolean error, String errorMessage) {
            if (!error) {
                setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
                Toast.makeText(getActivity(), "Success! Please check your email to install the Everton Browser app on your phone", Toast.LENGTH_LONG).show();
                openDrawersAnimation();
                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                        .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                        .setAction(getActivity().getString(R.string.ga_action_get_pc_extension_sent))
                        .setLabel(Utils.getUserId()));
            } else {
                setState(State.ACTIVE_DRAW_ACTION_PC_EXTENSION_CLICK);
                Toast.makeText(getActivity(), "Failed to send email. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Same pattern for the invite email: success returns to the opened drawers, and failure goes
     * back to the invite form with the address kept.
     */
    private OnResultWithErrorMessageListener<Void> onInviteFriendEmailSent = new OnResultWithErrorMessageListener<Void>() {
        @Override
        public void onResult(Void result, boolean error, String errorMessage) {
            if (!error) {
                setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
                Toast.makeText(getActivity(), "Success! You'll get 5 tickets for each friend that signs up", Toast.LENGTH_LONG).show();
                openDrawersAnimation();
                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                        .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                        .setAction(getActivity().getString(R.string.ga_action_invite_via_email_sent))
                        .setLabel(Utils.getUserId()));
            } else {
                setState(State.ACTIVE_DRAW_ACTION_INVITE_FRIEND_CLICK);
                Toast.makeText(getActivity(), "Failed to send email. Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public String getGAScreenName() {
        return activity.getString(R.string.ga_screen_dashboard);
    }

    /**
     * The bottom bar with the winners carousel only shows after a successful load. A failed load
     * hides it but keeps its layout space, since it uses INVISIBLE.
     */
    private OnResultWithErrorMessageListener<PreviousWinnersModel> onGotWinners = new OnResultWithErrorMessageListener<PreviousWinnersModel>() {
        @Override
        public void onResult(PreviousWinnersModel result, boolean error, String errorMessage) {
            if (!error) {
                bottomBar.setVisibility(View.VISIBLE);
                previousWinners = result;
                setupPreviousWinners();
            } else {
                bottomBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The carousel needs a non-null winners list with a positive count, otherwise the bar is
     * hidden. The list passed to the adapter comes from Utils.getAddedWinners, and the description
     * below indexes that same list.
     */
    private void setupPreviousWinners() {
        if (previousWinners != null && previousWinners.getWinners() != null && previousWinners.getCount() > 0) {
            List<Winner> addedWinnerList = Utils.getAddedWinners(Winner.toWinnerList(previousWinners.getWinners()));
            final PreviousWinnersAdapter adapter = new PreviousWinnersAdapter(getActivity(), addedWinnerList);
            previousWinnersList.setAdapter(adapter);
            previousWinnersList.setOnMiddleItemComputedListener(this);
            previousWinnersList.setOnScrollStateChangedListener(new HorizontalCarouselView.OnScrollStateChangedListener() {
                @Override
                public void onScrollStateChanged(ScrollState scrollState) {
                    // The description follows scrolling: it is hidden while the carousel moves and
                    // shown again for the middle item once scrolling is idle; -1 means ask the
                    // carousel.
                    if (scrollState == ScrollState.SCROLL_STATE_IDLE) {
                        showSelectedWinnerDescription(-1);
                    } else {
                        if (tvWinnerDesc.getVisibility() == View.VISIBLE) {
                            hideSelectedWinnerDescription();
                        }
                    }
                }
            });
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onMiddleItemComputed(int pos) {
        showSelectedWinnerDescription(pos);
    }

    /**
     * A non-negative pos is taken as given; -1 asks the carousel for its middle item. The winners
     * list is rebuilt on each call. An index past the end, such as 5 in a five-item list, leaves
     * the old text while the label is still made visible.
     */
    private void showSelectedWinnerDescription(int pos) {
        if (previousWinners != null && previousWinners.getWinners() != null && previousWinners.getCount() != 0) {
            List<Winner> addedWinnerList = Utils.getAddedWinners(Winner.toWinnerList(previousWinners.getWinners()));
            tvWinnerDesc.setVisibility(View.VISIBLE);
            int num;
            if (pos >=0) {
                num = pos;
            } else {
                num = previousWinnersList.getMiddleItem();
            }
            if (num <= addedWinnerList.size() - 1) {
                // Entries whose image URL is the literal "stub", ignoring case, show the
                // invitation line instead of a winner.
                if (!addedWinnerList.get(num).getImageUrl().equalsIgnoreCase("stub")) {
                    tvWinnerDesc.setText(addedWinnerList.get(num).getUserName() + " has won " + addedWinnerList.get(num).getPrizeTitle());
                } else {
                    tvWinnerDesc.setText("You could be the next winner!");
                }
            }
        }
    }

    /**
     * The login activity starts immediately. 300 ms later, if the parent still exists, the menu is
     * popped back to the dashboard.
     */
    private void goToLoginPage() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getBrowserParent() != null) {
                    getBrowserParent().onPopFragment(new OnPopFragment(
                            getArguments().getLong("id"),
                            "Menu",
                            OnPopFragment.PopType.POP_MENU_TO_DASHBOARD));
                }
            }
        }, 300);
        if (getActivity() != null) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            getActivity().startActivity(loginIntent);
            Toast.makeText(getActivity(), "Please sign in first.", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideSelectedWinnerDescription() {
        tvWinnerDesc.setVisibility(View.INVISIBLE);
    }

    /**
     * Waits DRAWER_ANIMATION_DURATION, so the new state appears once an opening drawer
     * animation started at the same time has finished.
     */
    private void setStateWithDelay(final State state) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(state);
            }
        }, DRAWER_ANIMATION_DURATION);
    }

    /**
     * Calls before the view exists or while detached return early and do not even record the
     * state, so onCreateView falls back to LOADING for them. Every screen is hidden and every tap
     * target disabled first, and then the case turns on just what its state needs.
     */
    private void setState(State state) {
        if (!isAdded() || rlMiddleContentImage == null) {
            return;
        }

        Timber.v("SET STATE --> " + state.name());
        this.state = state;

        rlMiddleContentImage.setClickable(false);
        rlEnteredScreen.setClickable(false);
        arrow.setClickable(false);
        timerLayout.setClickable(false);

        signInScreen.setVisibility(View.GONE);
        signUpScreen.setVisibility(View.GONE);
        loginScreen.setVisibility(View.GONE);
        ivBackgroundOverlay.setVisibility(View.GONE);
        enterScreen.setVisibility(View.GONE);
        enteredScreen.setVisibility(View.GONE);
        prizeWonScreen.setVisibility(View.GONE);
        weWillContactYouScreen.setVisibility(View.GONE);
        loadingScreen.setVisibility(View.GONE);
        nextDrawScreen.setVisibility(View.GONE);
        nextDrawWithWinnerScreen.setVisibility(View.GONE);
        noInternetConnectionScreen.setVisibility(View.GONE);
        inviteFriendScreen.setVisibility(View.GONE);
        pcExtensionScreen.setVisibility(View.GONE);
        sendSMSScreen.setVisibility(View.GONE);

        shadowCarousel.setVisibility(View.VISIBLE);

        // Stopping here means a caller entering LOADING must start the dots after this call; the
        // LOADING case itself only shows them.
        if (dots.isPlaying()) {
            dots.stop();
        }

        // Without an active draw the circle is emptied on every state change, so old ticket
        // numbers never stay on screen.
        if (draw == null) {
            ticketCircle.showNoTickets();
        }

        moveSomeViewsToFront();

        switch (this.state) {

            case ACTIVE_DRAW_ENTER_WITH_BUTTON_SCREEN:

                enterScreen.setVisibility(View.VISIBLE);
                // The enter screen hides the carousel shadow, and the button label is refreshed
                // for the current login status.
                shadowCarousel.setVisibility(View.GONE);
                setEnterTheDrawButton();

            break;

            case ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN:

                enteredScreen.setVisibility(View.VISIBLE);
                rlEnteredScreen.setClickable(true);
                arrow.setClickable(true);
                // The background image only takes taps while the drawers are closed, matching
                // closeDrawersAnimation, which also makes it clickable.
                rlMiddleContentImage.setClickable(!isDrawersExpanded());
            break;

            case ACTIVE_DRAW_ACTION_PC_EXTENSION_CLICK:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                pcExtensionScreen.setVisibility(View.VISIBLE);
            break;

            case ACTIVE_DRAW_ACTION_INVITE_FRIEND_CLICK:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                inviteFriendScreen.setVisibility(View.VISIBLE);
            break;

            case ACTIVE_DRAW_ACTION_SEND_SMS_CLICK:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                sendSMSScreen.setVisibility(View.VISIBLE);
            break;

            case ONLY_PREVIOUS_DRAW_YOU_WINNER_FORM:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                prizeWonScreen.setVisibility(View.VISIBLE);
            break;

            case ONLY_PREVIOUS_DRAW_YOU_WINNER_AFTER_FORM:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                weWillContactYouScreen.setVisibility(View.VISIBLE);
            break;

            case NO_PREVIOUS_DEFAULT:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                nextDrawScreen.setVisibility(View.VISIBLE);
            break;

            case ONLY_PREVIOUS_DRAW_NO_WINNER:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                nextDrawScreen.setVisibility(View.VISIBLE);
            break;

            case ONLY_PREVIOUS_DRAW_WINNER:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                nextDrawWithWinnerScreen.setVisibility(View.VISIBLE);
            break;

            case NO_PREVIOUS_NO_NETWORK:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                noInternetConnectionScreen.setVisibility(View.VISIBLE);
            break;

            case LOADING:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                loadingScreen.setVisibility(View.VISIBLE);
                dots.show();
            break;

            case LOGIN:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                loginScreen.setVisibility(View.VISIBLE);
            break;

            case LOGIN_SIGN_IN:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                signInScreen.setVisibility(View.VISIBLE);
            break;

            case LOGIN_SIGN_UP:
                ivBackgroundOverlay.setVisibility(View.VISIBLE);
                signUpScreen.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Returns the middle-area height in pixels for the current orientation. A stored value of 140
     * or less, which includes the unset default 0, is replaced by the measured height plus the
     * action bar height. For example 560 + 112 = 672 is saved and then reused on later views
     * instead of measuring.
     */
    private int storeOrFetchMiddleDimensions() {
        MainActivity act = (MainActivity) getActivity();
        int extraActionBarOffset = 0;
        if (act.getSupportActionBar() != null) {
            extraActionBarOffset = act.getSupportActionBar().getHeight();
        }
        if (getMiddleDimensions() <= 140) {
            middleContentHeight = middleContent.getHeight() + extraActionBarOffset;
            setMiddleDimensions(middleContent.getHeight() + extraActionBarOffset);
        } else {
            middleContentHeight = getMiddleDimensions();
        }
        return middleContentHeight;
    }

    /**
     * Writes asynchronously through apply(); the value is keyed by orientation.
     */
    private void setMiddleDimensions(int dimension) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getMiddleParameterByOrientation(), dimension);
        editor.apply();
    }

    /**
     * Returns 0 until the first layout pass for this orientation has stored a height.
     */
    private int getMiddleDimensions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getInt(getMiddleParameterByOrientation(), 0);
    }

    /**
     * Separate keys keep portrait and landscape heights apart, since the middle area differs
     * between them.
     */
    private String getMiddleParameterByOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "middle" : "middleLand";
    }

    /**
     * The drawer sizes read the stored value rather than middleContentHeight. Before the first
     * layout pass this is 0, which makes the open list height negative.
     */
    private int getMiddleContentHeight() {
        return getMiddleDimensions();
    }

    /**
     * Success shows the confirmation screen and marks the details as sent, so a later
     * showPreviousDrawWhenNoActive will not reopen the form. After 4 seconds it falls back to the
     * next-draw screen, but only if the user is still on the confirmation. Failure reopens the
     * form with the fields kept.
     */
    private OnResultWithErrorMessageListener<Void> onDrawWinnerDetailsSent = new OnResultWithErrorMessageListener<Void>() {
        @Override
        public void onResult(Void result, boolean error, String errorMessage) {
            if (!error) {
                Toast.makeText(getActivity(), "Success! Now relax and wait for the prize.", Toast.LENGTH_LONG).show();
                setState(State.ONLY_PREVIOUS_DRAW_YOU_WINNER_AFTER_FORM);
                if (drawPrevious != null) {
                    drawPrevious.setWinnerDetailsSent(true);
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && state == State.ONLY_PREVIOUS_DRAW_YOU_WINNER_AFTER_FORM) {
                            setState(State.ONLY_PREVIOUS_DRAW_NO_WINNER);
                        }
                    }
                }, 4000);
            } else {
                Toast.makeText(getActivity(), "Your details could not be sent. " + errorMessage, Toast.LENGTH_LONG).show();
                setState(State.ONLY_PREVIOUS_DRAW_YOU_WINNER_FORM);
            }
        }
    };

    /**
     * Returns quietly before the view exists. A null model shows £0.00 in all three labels;
     * otherwise each amount is formatted with R.string.value_pounds in the US locale, so the
     * decimal separator is a dot.
     */
    private void setCredits(CreditsModel credits) {
        if (!isAdded() || tvPendingCoins == null || tvDonatedCoins == null || tvConfirmedCoins == null) {
            return;
        }
        tvPendingCoins.setText(credits == null ? "£0.00" : String.format(Locale.US, getString(R.string.value_pounds), credits.getCreditsPending()));
        tvDonatedCoins.setText(credits == null ? "£0.00" : String.format(Locale.US, getString(R.string.value_pounds), credits.getFoundationDonations()));
        tvConfirmedCoins.setText(credits == null ? "£0.00" : String.format(Locale.US, getString(R.string.value_pounds), credits.getCreditsAvailable()));
    }

    /**
     * Any non-zero height counts as expanded, including the intermediate heights during an
     * animation. Without a view it reports closed.
     */
    private boolean isDrawersExpanded() {
        return rewardsLayout != null && rewardsLayout.getLayoutParams().height != 0;
    }

    /**
     * Server acknowledgement of a Facebook share. The entered screen is set whatever the outcome.
     * On success the share date is stored, the adapter is rebuilt from the same rewards so the row
     * reflects the new date, the reward is added to the ticket count and the score animation
     * follows after 1.5 s.
     */
    private OnResultWithErrorMessageListener<Void> onFacebookShared = new OnResultWithErrorMessageListener<Void>() {
        @Override
        public void onResult(Void result, boolean error, String errorMessage) {
            setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
            if (!error) {
                if (draw != null) {
                    draw.getTicket().setLastFacebookShareDate(new Date());
                    adapter = null;
                    adapter = new RewardsAdapter(getActivity(), rewards, draw);
                    rewardsList.setAdapter(adapter);
                    draw.getTicket().setTicketsAmount(draw.getTicket().getTicketsAmount() + draw.getDrawSettings().getFacebookShareReward());
                    startScoreAnimationWithDelay(draw.getDrawSettings().getFacebookShareReward());
                    GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                            .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                            .setAction(getActivity().getString(R.string.ga_action_share_on_facebook_success))
                            .setLabel(Utils.getUserId()));
                }
            } else {
                Toast.makeText(getActivity(), "Failed to acknowledge your share :( Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Timer expiry only acts while the drawers are expanded: they snap shut, the next-draw screen
     * shows, the circle empties and the active draw is dropped. While closed, the event changes
     * nothing.
     */
    @Subscribe
    public void onTimerFinishedCountdown(OnTimerHasZeroSeconds event) {
        if (isDrawersExpanded()) {
            closeDrawers();
            setState(State.NO_PREVIOUS_DEFAULT);
            ticketCircle.showNoTickets();
            draw = null;
        }
    }

    @Subscribe
    public void onDrawerHasOpened(OnDrawerHasOpened event) {
        Timber.v("onDrawerHasOpened");
        if (state == State.LOADING) {
            dots.start();
        }
        if (NetworkHelper.isOnline()) {
            WebLogic.getInstance().getWallet(this, this);
        }
        callAPIForActiveAndPreviousDrawsAndPreviousWinners();
    }

    @Subscribe
    public void onDrawerHasClosed(OnDrawerHasClosed event) {
        // Stops the loading dots when OnDrawerHasClosed arrives; other states are left alone.
        Timber.v("onDrawerHasClosed");
        if (state == State.LOADING) {
            dots.stop();
        }
    }

    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        getBrowserParent().onAddFragment(new OnAddFragment(getArguments().getLong("id"),
                "Dashboard",
                "Menu",
                new MenuFragment(),
                OnAddFragment.AddType.ADD_MENU));
        GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                .setAction(getActivity().getString(R.string.ga_action_nav_to_menu))
                .setLabel(Utils.getUserId()));
    }

    @Subscribe
    public void onProfileClicked(OnProfileClick event) {
        if (!isAdded()) {
            return;
        }
        setState(State.LOGIN);
    }

    @Subscribe
    public void onRewardActionClicked(OnRewardActionClicked event) {
        String name = event.getItem().getApiName();
        if (name.equalsIgnoreCase(Reward.FACEBOOK_SHARE_REWARD)) {
            onFacebookShare();
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                    .setAction(getActivity().getString(R.string.ga_action_share_on_facebook_click))
                    .setLabel(Utils.getUserId()));
        } else if (name.equalsIgnoreCase(Reward.TWITTER_SHARE_REWARD)) {
            onTwitterShare();
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                    .setAction(getActivity().getString(R.string.ga_action_share_on_twitter_click))
                    .setLabel(Utils.getUserId()));
        } else if (name.equalsIgnoreCase(Reward.GET_PC_EXTENSION_REWARD)) {
            onGetPCExtension();
        } else if (name.equalsIgnoreCase(Reward.SMS_SHARE_REWARD)) {
            onSMSReward();
        } else if (name.equalsIgnoreCase(Reward.INVITE_FRIENDS_REWARD)) {
            onInviteFriends();
        }
    }

    /**
     * Sharing is handed to MainActivity. The server reward is requested only when OnFbSuccessShare
     * arrives.
     */
    private void onFacebookShare() {
        MainActivity act = (MainActivity) getActivity();
        act.shareFacebook(getSocialLink());
    }

    @Subscribe
    public void onFacebookShareSuccess(OnFbSuccessShare event) {
        // Without an active draw and its settings there is nothing to credit, so the reward
        // request is skipped.
        if (draw == null || draw.getDrawSettings() == null) {
            return;
        }
        WebLogic.getInstance().rewardForFacebookShare(new RewardForFacebookShareModel(), onFacebookShared, this);
    }

    private void onTwitterShare() {
        // Queries every activity accepting plain-text ACTION_SEND and looks for "twitter" in an
        // activity class name, case-sensitive. Without a match only a toast is shown.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        boolean doWeHaveTwitterApp = false;
        for(final ResolveInfo app : activityList) {
            if (app.activityInfo.name.contains("twitter")) {
                doWeHaveTwitterApp = true;
                break;
            }
        }

        if (doWeHaveTwitterApp) {
            // The tweet text is the share link. The composer is started for TWITTER_CALLBACK and
            // onActivityResult requests the reward on RESULT_OK.
            intent = new TweetComposer.Builder(getActivity())
                    .text(getSocialLink())
                    .createIntent();
            getBrowserParent().startActivityForResult(intent, TWITTER_CALLBACK);
        } else {
            Toast.makeText(getActivity(), "Please install Twitter app.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Twitter counterpart of onFacebookShared, with the same steps using the Twitter share date
     * and reward.
     */
    private OnResultWithErrorMessageListener<Void> onTwitterShared = new OnResultWithErrorMessageListener<Void>() {
        @Override
        public void onResult(Void result, boolean error, String errorMessage) {
            setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
            if (!error) {
                draw.getTicket().setLastTwitterShareDate(new Date());
                adapter = null;
                adapter = new RewardsAdapter(getActivity(), rewards, draw);
                rewardsList.setAdapter(adapter);
                draw.getTicket().setTicketsAmount(draw.getTicket().getTicketsAmount() + draw.getDrawSettings().getTwitterShareReward());
                startScoreAnimationWithDelay(draw.getDrawSettings().getTwitterShareReward());
                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                        .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                        .setAction(getActivity().getString(R.string.ga_action_share_on_twitter_success))
                        .setLabel(Utils.getUserId()));
            } else {
                Toast.makeText(getActivity(), "Failed to acknowledge your share :( Please try again later.", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onLogout() {
        Timber.v("onLogout dashboard");
        if (isAdded()) {
            callAPIForActiveAndPreviousDrawsAndPreviousWinners();
        }
    }

    @Override
    public void onLogin() {
        Timber.v("onLogin dashboard");
        if (isAdded()) {
            initCoins();
            setEnterTheDrawButton();
        }
    }

    /**
     * The label is only refreshed while the enter screen is the current state.
     */
    private void setEnterTheDrawButton() {
        if (state == State.ACTIVE_DRAW_ENTER_WITH_BUTTON_SCREEN) {
            if (enterDrawButton != null) {
                enterDrawButton.setText(UserData.getInstance().isLogged() ? getString(R.string.enter_the_draw) : getString(R.string.enter_the_draw_sign_in));
            }
        }
    }

    /**
     * The form state is set before the drawers close, so the form is already in place when the
     * collapse starts. The invite is also reported to CampaignHelper.
     */
    private void onInviteFriends() {
        setState(State.ACTIVE_DRAW_ACTION_INVITE_FRIEND_CLICK);
        closeDrawersAnimation();
        CampaignHelper.getInstance().sendInviteFriendAction();
    }

    private void onSMSReward() {
        setState(State.ACTIVE_DRAW_ACTION_SEND_SMS_CLICK);
        closeDrawersAnimation();
    }

    private void onGetPCExtension() {
        setState(State.ACTIVE_DRAW_ACTION_PC_EXTENSION_CLICK);
        closeDrawersAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.v("onActivityResult DASHBOARD  request: " + requestCode + " result: " + resultCode);
        if (requestCode == TWITTER_CALLBACK && resultCode == Activity.RESULT_OK && draw != null && draw.getDrawSettings() != null) {
            WebLogic.getInstance().rewardForTwitterShare(new RewardForTwitterShareModel(), onTwitterShared, this);
        }

        if (resultCode == Activity.RESULT_OK) {
            Cursor cursor = null;
            switch (requestCode) {
                case EMAIL_CONTACTS_CALLBACK:
                    try {
                        Uri result = data.getData();
                        // The picker's URI ends in the row id of the chosen email. Filtering the
                        // Email table by that _ID gives the address and the display name from the
                        // first matching row.
                        String id = result.getLastPathSegment();
                        Timber.v("EMAIL_CONTACTS_CALLBACK id: " + id);
                        cursor = getActivity().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email._ID + " = ?",
                                new String[]{id},
                                null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                            Timber.d("Got email: " + email + "  name: " + name);
                            // An empty address leaves the invite field untouched and logs no
                            // event.
                            if (!TextUtils.isEmpty(email)) {
                                etInviteFriendBox.setText(email);
                                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                                        .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                                        .setAction(getActivity().getString(R.string.ga_action_invite_via_email_contact_chosen))
                                        .setLabel(Utils.getUserId()));
                            }
                        } else {
                            Timber.v("EMAIL_CONTACTS_CALLBACK No results");
                        }
                    } catch (Exception e) {
                        // Any failure, such as a null intent or URI, is logged. The finally block
                        // closes the cursor on every path.
                        Timber.e("EMAIL_CONTACTS_CALLBACK Failed to get email data", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                case SMS_CONTACTS_CALLBACK:
                    Uri contactUri = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    // The picked URI is queried directly for its number column, and the first
                    // row's number goes into the SMS field. The cursor is closed after use.
                    cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        cursor.moveToFirst();
                        int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String number = cursor.getString(column);
                        etSendSMSBox.setText(number);
                        GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                                .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                                .setAction(getActivity().getString(R.string.ga_action_invite_via_sms_contact_chosen))
                                .setLabel(Utils.getUserId()));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The score animation waits 3 * 500 = 1500 ms after a confirmed share.
     */
    private void startScoreAnimationWithDelay(final int ticketsAdded) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScoreAnimation(false, ticketsAdded);
            }
        }, 3 * 500);
    }

    private void prepareAndSendSMS(String smsNumber) {
        // The recipient number travels with the task, so the OnUrlShortenerResponse event carries
        // it back to onUrlShortenerResponse along with the short link.
        new GoogleShortenerTask(getSocialLink(), getString(R.string.google_shortener_key), smsNumber).execute();
    }

    @Subscribe
    public void onUrlShortenerResponse(OnUrlShortenerResponse event) {
        // Sending needs a result, a status other than IO_EXCEPTION and a non-empty short link. Any
        // other outcome shows a toast and returns to the opened drawers with the entered screen.
        if (event.getResult() != null &&
                !GooglShortenerResult.Status.IO_EXCEPTION.equals(event.getResult().getStatus())
                && !TextUtils.isEmpty(event.getResult().getShortenedUrl())
                ) {
            sendSMS(event.getSmsNumber(), event.getResult().getShortenedUrl());
            return;
        }
        Toast.makeText(getActivity(), "No success with network connection. Please try again later.", Toast.LENGTH_SHORT).show();
        setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
        openDrawersAnimation();
    }

    /**
     * Example: server URL, user "u1", campaign "abc" and draw 7 give URL_SERVER +
     * "/link/rf?i=u1&c=abc&url=/prize/joindraw?d=7". A guest leaves i empty, the c part needs a
     * saved "utm_campaign", and the url part needs an active draw.
     */
    private String getSocialLink() {
        String code = SharedPreferenceHelper.getString("utm_campaign", null);
        StringBuilder builder = new StringBuilder();
        builder.append(WebLogic.URL_SERVER
                + "/link/rf?i="
                + (UserData.getInstance().getCurrentUser() == null ? "" : UserData.getInstance().getCurrentUser().getUserId()));
        if (!TextUtils.isEmpty(code)) {
            builder.append("&c=" + code);
        }
        if (draw != null) {
            builder.append("&url=/prize/joindraw?d=" + draw.getDrawId());
        }
        Timber.v("SHARE STRING: " + builder.toString());
        return builder.toString();
    }

    private class SmsDeliveredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports the delivery result from the delivered broadcast: RESULT_OK shows success
            // and logs the event, RESULT_CANCELED shows failure, and other codes are ignored.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(getActivity(), "Success!! SMS delivered. You will get 5 tickets for each install with your referral!", Toast.LENGTH_SHORT).show();
                    GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                            .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                            .setAction(getActivity().getString(R.string.ga_action_invite_via_sms_sent))
                            .setLabel(Utils.getUserId()));
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(getActivity(), "SMS not delivered :(", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private class SmsSentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The drawers open and the entered screen returns whatever the send result, leaving
            // the loading screen; only the toast depends on the result code.
            openDrawersAnimation();
            setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(getActivity(), "SMS sent", Toast.LENGTH_SHORT).show();
                break;
                default:
                    Toast.makeText(getActivity(), "SMS was not sent :(", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both receivers are registered before the message goes out, so the sent and delivered
     * broadcasts are caught. They are unregistered in onPause. With request code 0, repeated sends
     * reuse the same PendingIntent for each action. Android 12 and later require the mutability
     * flag, and apps targeting Android 14 must say whether a runtime receiver is exported.
     */
    private void sendSMS(String phoneNumber, String message) {
        final String SENT = "SMS_SENT";
        final String DELIVERED = "SMS_DELIVERED";
        // The text sent is the premessage formatted with the club name, a space, then the
        // shortened link.
        String fullMessage = getString(R.string.premessage_sms, getString(R.string.club_name)) + " " + message;

        PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent(DELIVERED), PendingIntent.FLAG_IMMUTABLE);

        // The registerReceiver overload with RECEIVER_NOT_EXPORTED exists from API level 33; older
        // releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(sentReceiver, new IntentFilter(SENT), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(sentReceiver, new IntentFilter(SENT));
            getActivity().registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
        }

        SmsManager sms = SmsManager.getDefault();
        // A null service centre address lets SmsManager use the device default. The pending
        // intents trigger the two receivers registered above.
        sms.sendTextMessage(phoneNumber, null, fullMessage, sentPI, deliveredPI);
    }

    /**
     * Named listener classes let the fields above route sign-in and sign-up results into
     * onSignInResult and onSignUpResult.
     */
    private class OnSignInLoginListener implements OnResultWithErrorMessageListener<ProfileModel> {
        @Override
        public void onResult(ProfileModel result, boolean error, String errorMessage) {
            onSignInResult(result, error, errorMessage);
        }
    }

    /**
     * The dialog is dismissed only while attached, and the error dialog needs attachment too. The
     * success path runs even when detached: it saves the email for prefill, logs the user in and
     * calls onDoLogin, whose setState ignores a missing view.
     */
    private void onSignInResult(ProfileModel result, boolean error, String errorMessage) {
        boolean added = isAdded();
        if (signInTask != null & added) {
            signInTask.dismiss();
        }
        if (!error) {
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(getActivity().getString(R.string.ga_category_sign_in))
                    .setAction(getActivity().getString(R.string.ga_action_validation))
                    .setLabel(getActivity().getString(R.string.ga_label_approved)));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("loginEmail", etSignInEmail.getText().toString());
            editor.apply();
            UserData.getInstance().performLogin(result);
            Toast.makeText(App.getInstance(), R.string.login_successfully, Toast.LENGTH_SHORT).show();
            onDoLogin();
        } else if (isAdded()) {
            // This one exact server message is replaced by a localized string; others are shown as
            // received.
            if (errorMessage.equals("User is not found.")) {
                errorMessage = getActivity().getString(R.string.error_user_is_not_found);
            }
            DialogHelper.buildOkDialog(getActivity(), getActivity().getString(R.string.error_login_failed), errorMessage).show();
        }
    }

    private void signIn() {
        // Utils.isValidSignIn checks the fields first. Offline, a screen hit for OfflineFragment
        // is logged and a toast shown, with no request.
        if (Utils.isValidSignIn(getActivity(), etSignInEmail, etSignInPassword)) {
            if (NetworkHelper.isOnline()) {
                final ProfileModel profileModel = new ProfileModel();
                profileModel.setEmail(etSignInEmail.getText().toString());
                profileModel.setPassword(etSignInPassword.getText().toString());
                // The request is posted 200 ms after the progress dialog is shown, and its answer
                // reaches onSignInResult through onSignInLoginListener.
                signInTask.show(getBrowserParent().getFragmentManager(), "SignInTask");
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebLogic.getInstance().login(profileModel, onSignInLoginListener, DashboardFragment.this);
                    }
                }, 200);
            } else {
                GoogleAnalyticsHelper.onScreenHit(OfflineFragment.class);
                Toast.makeText(getActivity(), getString(R.string.you_are_offline_please_check_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class OnSignUpLoginListener implements OnResultWithErrorMessageListener<ProfileModel> {
        @Override
        public void onResult(ProfileModel result, boolean error, String errorMessage) {
            onSignUpResult(result, error, errorMessage);
        }
    }

    /**
     * Same shape as onSignInResult: the saved email comes from the sign-up field, and an error is
     * shown as given in a sign-up failure dialog.
     */
    private void onSignUpResult(ProfileModel result, boolean error, String errorMessage) {
        boolean added = isAdded();
        if (signUpTask != null & added) {
            signUpTask.dismiss();
        }
        if (!error) {
            GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                    .setCategory(getActivity().getString(R.string.ga_category_sign_up))
                    .setAction(getActivity().getString(R.string.ga_action_validation))
                    .setLabel(getActivity().getString(R.string.ga_label_approved)));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("loginEmail", etSignUpEmail.getText().toString());
            editor.apply();
            UserData.getInstance().performLogin(result);
            Toast.makeText(App.getInstance(), R.string.sign_up_successfully, Toast.LENGTH_SHORT).show();
            onDoLogin();
        } else if (isAdded()) {
            DialogHelper.buildOkDialog(getActivity(), getActivity().getString(R.string.error_sign_up_failed), errorMessage).show();
        }
    }

    private void signUp() {
        // Validates name, email and password first. The referral id from "utm_content" may be null
        // and is passed to the signUp request, which is posted 200 ms after the dialog appears.
        if (Utils.isValidSignUp(getActivity(), etSignUpName, etSignUpEmail, etSignUpPassword)) {
            if (NetworkHelper.isOnline()) {
                signUpTask.show(getBrowserParent().getFragmentManager(), "SignUpTask");
                final ProfileModel mUser = new ProfileModel();
                mUser.setName(etSignUpName.getText().toString());
                mUser.setPassword(etSignUpPassword.getText().toString());
                mUser.setEmail(etSignUpEmail.getText().toString());
                String refId = SharedPreferenceHelper.getString("utm_content", null);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebLogic.getInstance().signUp(mUser, refId, onSignUpLoginListener, DashboardFragment.this);
                    }
                }, 200);
            } else {
                GoogleAnalyticsHelper.onScreenHit(OfflineFragment.class);
                Toast.makeText(getActivity(), getString(R.string.you_are_offline_please_check_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clearing the credits and purchase-history caches makes the next wallet request go to the
     * network for the new user. The coins update is broadcast, and the loading screen stays until
     * the three draw requests answer.
     */
    private void onDoLogin() {
        CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_USER_CREDITS);
        CacheManager.getInstance().invalidateCache(WebLogic.URL_GET_PURCHASE_HISTORY);
        EventManager.getInstance().sendCoinsUpdated();
        setState(State.LOADING);
        callAPIForActiveAndPreviousDrawsAndPreviousWinners();
    }

    /**
     * Success attaches the returned ticket to the draw and starts the score animation from 0; when
     * it ends the drawers open and the entered screen is set again. Entered is also set here at
     * once. Other errors return to the enter button with a toast.
     */
    private OnResultWithErrorMessageListener<EnterTheDrawResponseModel> onEnterTheDraw = new OnResultWithErrorMessageListener<EnterTheDrawResponseModel>() {
        @Override
        public void onResult(EnterTheDrawResponseModel result, boolean error, String errorMessage) {
            if (!error) {
                drawEnteredResponse = result;
                draw.setDrawTicket(drawEnteredResponse);
                startScoreAnimation(true, draw.getTicket().getTicketsAmount());
                setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                        .setCategory(getActivity().getString(R.string.ga_category_dashboard))
                        .setAction(activity.getString(R.string.ga_action_enter_draw_success))
                        .setLabel(Utils.getUserId()));
            } else {
                // This exact server text, compared case-insensitively, is treated as a successful
                // earlier entry. The entered screen is shown at once when a ticket amount is
                // already known; otherwise the draws are reloaded, which brings the ticket.
                if (errorMessage.equalsIgnoreCase("User has already entered this draw.")) {
                    if (draw.getTicket() != null && draw.getTicket().getTicketsAmount() != null) {
                        startScoreAnimation(true, draw.getTicket().getTicketsAmount());
                        Toast.makeText(getActivity(), "Draw already entered.", Toast.LENGTH_LONG).show();
                        setState(State.ACTIVE_DRAW_ENTERED_WITH_SLIDERS_SCREEN);
                    } else {
                        callAPIForActiveAndPreviousDrawsAndPreviousWinners();
                    }
                } else {
                    setState(State.ACTIVE_DRAW_ENTER_WITH_BUTTON_SCREEN);
                    Toast.makeText(getActivity(), "Failed to enter the draw.", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * While the carousel is being touched, the root layout and its ancestors are told not to
     * intercept touch events, so horizontal swipes are not taken by a scrolling parent; releasing
     * the touch gives interception back.
     */
    private class OnTouchStartedListener implements HorizontalCarouselView.TouchStartedListener {

        @Override
        public void onTouchStarted() {
            if (isAdded()) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onTouchEnded() {
            if (isAdded()) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
    }
}
