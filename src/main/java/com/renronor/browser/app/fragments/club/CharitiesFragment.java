/*
 * Shows the charities fetched from the server and lets the user vote for one, open a charity's
 * site or go to sign in. loadCharities asks WebLogic for a CharityModel, keeps it in charities and
 * builds a new CharitiesAdapter from it on success; onActivityCreated reuses that cached model
 * when the view is recreated, and onResume reloads when the adapter's signed state no longer
 * matches UserData. A vote stores the chosen id in sentToSetCharityId and sends it through
 * setUserCharity; the reply comes back to this fragment's onResult, which copies the id into
 * charities and refreshes the list. The Otto-subscribed methods handle the vote, read, sign and
 * back events.
 */
package com.renronor.browser.app.fragments.club;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.LoginActivity;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.OnResultListener;
import com.renronor.browser.app.data.network.OnResultWithErrorMessageListener;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.club.adapters.CharitiesAdapter;
import com.renronor.browser.app.models.CharityModel;
import com.renronor.browser.app.models.SetCharityModel;
import com.renronor.browser.app.support.events.OnDisableLeftDrawer;
import com.renronor.browser.app.support.events.OnEnableLeftDrawer;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnOpenUrl;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.events.TopBarAnimationDone;
import com.renronor.browser.app.support.events.charities.OnReadClicked;
import com.renronor.browser.app.support.events.charities.OnSignClicked;
import com.renronor.browser.app.support.events.charities.OnVoteClicked;
import com.renronor.browser.app.support.helpers.NetworkHelper;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * Implements the Void result listener so that setUserCharity reports back to onResult, and
 * INetworkClient so that it can be passed as the client of both server calls.
 */
public class CharitiesFragment extends BaseMainFragment implements OnResultWithErrorMessageListener<Void>, WebLogic.INetworkClient {

    private ViewStub progress;
    private ViewStub unknownError;
    private ViewStub networkError;
    private RecyclerView recycler;
    private CharitiesAdapter adapter;
    /**
     * Last successful server result, kept on the fragment instance across view recreation; null
     * until the first load succeeds.
     */
    private CharityModel charities;
    /**
     * Set to true just before a request and to false in its callback whether or not it failed, so
     * onActivityCreated can tell that a load never finished and start it again.
     */
    private boolean isLoading;
    /**
     * Id sent with the latest vote; the server reply carries no data, so onResult reads the new id
     * from here.
     */
    private String sentToSetCharityId;

    @Override
    public String getTitle() {
        return getString(R.string.title_charities);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.v("CharitiesFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_charities, container, false);
        recycler = (RecyclerView)view.findViewById(R.id.recycler);
        progress = (ViewStub)view.findViewById(R.id.progress);
        unknownError = (ViewStub)view.findViewById(R.id.unknown_error);
        networkError = (ViewStub)view.findViewById(R.id.network_error);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        recycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // disable the left drawer while the list is touched, enable it again on release or
                // when the gesture is cancelled
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The fragment's "id" argument goes with the event so the parent can tell
                    // which fragment asked for the drawer change.
                    getBrowserParent().onDisableLeftDrawer(new OnDisableLeftDrawer(getArguments().getLong("id")));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    getBrowserParent().onEnableLeftDrawer(new OnEnableLeftDrawer(getArguments().getLong("id")));
                }
                // Returning false does not consume the touch, so the RecyclerView still scrolls
                // and its rows still get clicks.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.v("CharitiesFragment onActivityCreated");

        // no charities yet, load them
        if (charities == null) {
            loadCharities();
        }
        // we already have the charities but we are not online
        else if (!NetworkHelper.isOnline()) {
            networkError.setVisibility(View.VISIBLE);
        }
        // we have charities and a previous load was still running, load again
        else if (isLoading) {
            loadCharities();
        }

        // set the adapter with the charities we already have
        if (charities != null) {
            // Rebuilt from the cached model so the list appears at once, even while a reload
            // started above is still running.
            adapter = new CharitiesAdapter(getActivity(), charities.getCharities(), charities.getUserCharityId());
            recycler.setAdapter(adapter);
        }
    }


    // back from signing in, the list is loaded again for the signed-in user
    @Override
    public void onResume() {
        super.onResume();
        // Reloads only on a change, for example an adapter built while logged out (isSigned false)
        // after the user has since logged in (isLogged true); with no adapter yet nothing happens
        // here.
        if (adapter != null && adapter.isSigned() != UserData.getInstance().isLogged()) {
            loadCharities();
        }
    }

    /**
     * Displays the progress/error view and loads into the recycler charities from the server.
     */
    private void loadCharities() {
        // When offline only the network error stub is shown, and isLoading stays unchanged because
        // no request is made.
        if (!NetworkHelper.isOnline()) {
            networkError.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.VISIBLE);
            isLoading = true;
            // The anonymous listener receives the charities; this fragment is passed as the
            // network client.
            WebLogic.getInstance().getCharities(new OnResultListener<CharityModel>() {
                @Override
                public void onResult(CharityModel result, boolean error) {
                    isLoading = false;
                    if (error) {
                        // On error, charities keeps its earlier value.
                        unknownError.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                    } else {
                        // On success both the model and the adapter are replaced, so any earlier
                        // vote state comes from the new model's user charity id.
                        charities = result;
                        adapter = new CharitiesAdapter(getActivity(), charities.getCharities(),
                                charities.getUserCharityId());
                        recycler.setAdapter(adapter);
                        progress.setVisibility(View.GONE);
                    }
                }
            }, this);
        }
    }

    @Subscribe
    public void onTopBarAnimationDone(TopBarAnimationDone event) {
    }

    // user voted the new charity, set it
    @Subscribe
    public void onVoteClicked(OnVoteClicked event) {
        // Stored before the request because the reply to setUserCharity carries only success or
        // failure, not the id.
        sentToSetCharityId = event.getItem().getId();
        Timber.v("onVoteClicked " + " , current user charity: " + charities.getUserCharityId() +
                " new: " + event.getItem().getId());

        // The fragment is passed twice: as the result listener, so that onResult below runs, and
        // as the network client.
        WebLogic.getInstance().setUserCharity(new SetCharityModel(event.getItem().getId()), this, this);
    }

    // the 'read more' button was clicked, load the site's url
    @Subscribe
    public void onReadClicked(OnReadClicked event) {
        // the url is loaded in a delayed runnable
        Handler handler = new Handler();
        // The url is read and opened 250 ms after the click; an empty or null url opens nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = event.getItem().getSiteUrl();
                if (!TextUtils.isEmpty(url)) {
                    getBrowserParent().onOpenUrl(new OnOpenUrl(url));
                }
            }
        }, 250);
    }

    // the sign button was clicked, show the login activity
    @Subscribe
    public void onSignClicked(OnSignClicked event) {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        // Starts the login screen; when the user comes back, onResume reloads the list if the
        // login state changed.
        getActivity().startActivity(i);
    }


    // back button
    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        // Pops this screen with the "Charities" tag and the default-to-menu pop type, passing the
        // fragment's "id" argument along.
        getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "Charities",
                OnPopFragment.PopType.POP_DEFAULT_TO_MENU));
    }

    @Override
    public void onResult(Void result, boolean error, String errorMessage) {
        // On failure only a toast is shown and charities keeps the previous user charity id.
        if (error) {
            Toast.makeText(getActivity(), "Did not succeed in setting new charity for the user :( ",
                    Toast.LENGTH_SHORT).show();
        } else {
            // The stored vote id becomes the user's charity; an existing adapter is told the new
            // id through invalidateMe, otherwise an adapter is built from the model.
            charities.setUserCharityId(sentToSetCharityId);
            if (adapter != null) {
                adapter.invalidateMe(charities.getUserCharityId());
            } else {
                adapter = new CharitiesAdapter(getActivity(), charities.getCharities(), charities.getUserCharityId());
                recycler.setAdapter(adapter);
            }
        }
    }
}
