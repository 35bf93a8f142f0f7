/*
 * Shows a searchable grid of partner retailers, taking the list from the AppData cache when it has
 * entries and otherwise fetching it through WebLogic, then saving the result to AppData and
 * PartnersDb. Keystrokes in the search box are debounced through a Handler, and doSearch builds a
 * case-insensitive filtered list and installs a new RetailersAdapter for it. isLoading links
 * loadRetailers with the TopBarAnimationDone handler and keeps onActivityCreated from starting a
 * second load. Otto handlers open a tapped retailer's URL in the browser parent and pop back to
 * the menu. A swipe hint is hidden for good once it has been opened.
 */
package com.renronor.browser.app.fragments.club;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.AppData;
import com.renronor.browser.app.data.database.PartnersDb;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.club.adapters.RetailersAdapter;
import com.renronor.browser.app.models.PartnerModel;
import com.renronor.browser.app.support.Utils;
import com.renronor.browser.app.support.events.OnDisableLeftDrawer;
import com.renronor.browser.app.support.events.OnEnableLeftDrawer;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnOpenUrl;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.events.OnRetailerClicked;
import com.renronor.browser.app.support.events.TopBarAnimationDone;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RetailersFragment extends BaseMainFragment {

    private RecyclerView recycler;
    private LinearLayout content;
    private RetailersAdapter adapter;
    /**
     * retailers holds the full list; retailersSearched is what the grid shows while search text is
     * present, and is the same list instance as retailers when the search is empty.
     */
    private List<PartnerModel> retailers, retailersSearched;
    /**
     * Set when a load starts and cleared when the network result arrives or onTopBarAnimationDone
     * installs the list.
     */
    private boolean isLoading;
    private ViewStub progress, unknownError, networkError;
    /**
     * Message code for the debounced search; removeMessages(LOAD) uses it to drop a search still
     * waiting to run.
     */
    private final int LOAD = 1;
    /**
     * Delay in milliseconds: typing "a" then "b" 50 ms later drops the first message, so one
     * search for "ab" runs about 200 ms after the last key.
     */
    private final long LOAD_DELAY = 200;
    /**
     * Null until the user types, which TextUtils.isEmpty treats the same as no filter.
     */
    private String search;
    private EditText searchBox;
    private RelativeLayout parent;
    private SwipeLayout swipe;
    /**
     * Kept on the fragment rather than the view, so a hint already swiped open stays hidden when
     * the view is rebuilt.
     */
    private boolean swiped;
    private TextView description;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreate retailers");
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_retailers);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retailers, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        content = (LinearLayout) view.findViewById(R.id.content);
        parent = (RelativeLayout) view.findViewById(R.id.parent);
        progress = (ViewStub) view.findViewById(R.id.progress);
        unknownError = (ViewStub) view.findViewById(R.id.unknown_error);
        networkError = (ViewStub) view.findViewById(R.id.network_error);
        searchBox = (EditText) view.findViewById(R.id.search_box);
        swipe = (SwipeLayout) view.findViewById(R.id.swipe);
        description = (TextView) view.findViewById(R.id.description);
        description.setText(getString(R.string.shop_with_us, getString(R.string.club_name)));
        // The column count comes from Utils and depends on the activity.
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), Utils.getSpanCount(getActivity())));
        recycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The left drawer is switched off while a finger is down on the grid and back on
                // when it lifts or the gesture is cancelled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getBrowserParent().onDisableLeftDrawer(new OnDisableLeftDrawer(getArguments().getLong("id")));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    getBrowserParent().onEnableLeftDrawer(new OnEnableLeftDrawer(getArguments().getLong("id")));
                }
                // Returning false leaves scrolling and item taps to the RecyclerView.
                return false;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search = s.toString();
                // Clearing the pending message before posting restarts the delay on every
                // keystroke.
                handler.removeMessages(LOAD);
                Message msg = Message.obtain();
                msg.what = LOAD;
                // The text goes with the message, so the search uses the text as typed at that
                // moment and not a later value of the field.
                msg.obj = search;
                handler.sendMessageDelayed(msg, LOAD_DELAY);
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
                // Returns true for every action, so actions that do not hide the keyboard are
                // consumed too.
                return true;
            }
        });
        // On a rebuilt view the hint is hidden before the check below, which then skips the drag
        // setup.
        if (swiped) swipe.setVisibility(View.GONE);
        if (swipe != null && swipe.getVisibility() == View.VISIBLE) {
            // Dragging from the left edge pulls out the child with id "above".
            swipe.addDrag(SwipeLayout.DragEdge.Left, swipe.findViewById(R.id.above));
            swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipe.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    // Once the hint is fully opened it is hidden and the flag is set for later
                    // view rebuilds.
                    swipe.setVisibility(View.GONE);
                    swiped = true;
                }
            });
        }
        return view;
    }

    // Runs the search once typing has paused for LOAD_DELAY
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the string captured in afterTextChanged.
            if (msg.what == LOAD) doSearch((String) msg.obj);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null list means this fragment instance has not loaded yet; otherwise it kept its list
        // and reloads only when online, no load is in progress and the list is empty.
        if (retailers == null) {
            retailers = new ArrayList<>();
            loadRetailers();
        } else {
            if (!NetworkHelper.isOnline()) {
                networkError.setVisibility(View.VISIBLE);
            } else {
                if (!isLoading) {
                    if(retailers.isEmpty()) {
                        loadRetailers();
                    }
                }
            }
        }
        // With search text, the adapter uses the filtered list from the last doSearch, so results
        // stay after the view is rebuilt.
        adapter = TextUtils.isEmpty(search) ? new RetailersAdapter(getActivity(), retailers, search) : new RetailersAdapter(getActivity(), retailersSearched, search);
        recycler.setAdapter(adapter);
    }

    private void loadRetailers() {
        // A non-empty cached list skips the network entirely.
        retailers = AppData.getInstance().getPartners();
        if (retailers.isEmpty()) {
            if (!NetworkHelper.isOnline()) {
                networkError.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.VISIBLE);
                isLoading = true;
                WebLogic.getInstance().getPartners(new OnResultListener<List<PartnerModel>>() {
                    @Override
                    public void onResult(List<PartnerModel> result, boolean error) {
                        isLoading = false;
                        if (error) {
                            // On error retailers remains the empty cached list, so the next
                            // onActivityCreated while online tries again.
                            unknownError.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                        } else {
                            retailers = result;
                            AppData.getInstance().setPartners(result);
                            PartnersDb.getInstance().refreshPartners(result);
                            // Text typed during the load filters the list that arrives.
                            doSearch(search);
                            progress.setVisibility(View.GONE);
                        }
                    }
                }, RetailersFragment.this);
            }
        } else {
            // The cached path marks a load and shows progress, then calls the handler directly,
            // which clears both at once and shows the full list without applying the search
            // filter.
            isLoading = true;
            progress.setVisibility(View.VISIBLE);
            onTopBarAnimationDone(new TopBarAnimationDone());
        }
    }

    @Subscribe
    public void onTopBarAnimationDone(TopBarAnimationDone event) {
        // Does nothing unless a load is marked, so later deliveries of the event leave the grid as
        // it is.
        if (isLoading) {
            isLoading = false;
            recycler.setAdapter(new RetailersAdapter(getActivity(), retailers, search));
            progress.setVisibility(View.GONE);
        }
    }

    private void doSearch(String search) {
        // Before onActivityCreated sets retailers, a debounced search is ignored.
        if (retailers != null) {
            if (TextUtils.isEmpty(search)) {
                retailersSearched = retailers;
            } else {
                retailersSearched = new ArrayList<>();
                for (PartnerModel p : retailers) {
                    // Entries with a null name are skipped; matching is a lowercase substring
                    // test, so "Shoe" matches "Big Shoes".
                    if (p.getName() != null && p.getName().toLowerCase().contains(search.toLowerCase())) retailersSearched.add(p);
                }
            }
            adapter = null;
            // Each search replaces the adapter rather than updating the existing one.
            adapter = new RetailersAdapter(getActivity(), retailersSearched, search);
            recycler.setAdapter(adapter);
        }
    }

    @Subscribe
    public void onRetailerClicked(OnRetailerClicked event) {
        String retailerUrl = event.getItem().getUrl();
        // Retailers with a null or empty URL open nothing.
        if (!TextUtils.isEmpty(retailerUrl)) {
            getBrowserParent().onOpenUrl(new OnOpenUrl(retailerUrl));
        }
    }

    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        // The pop request carries this fragment's "id" argument and the "Retailers" tag and
        // returns to the menu.
        getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "Retailers", OnPopFragment.PopType.POP_DEFAULT_TO_MENU));
    }
}
