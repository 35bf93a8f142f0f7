/*
 * Shows an expandable list of fourteen FAQ questions, each with its answer, some answers filled in
 * with WebLogic URLs and the user's tracking id. onCreateView fills groupItem and childItem
 * through setGroupData and setChildGroupData before building the FAQAdapter from them, so those
 * two calls must come first. Only one group stays open at a time, every expansion reports an
 * analytics screen hit, and tapping an answer collapses its group. A swipeable banner at the top
 * hides itself once it is swiped open, and the swiped flag keeps it hidden when the view is
 * created again. onStart and onStop start and stop app indexing for the FAQ type.
 */
package com.renronor.browser.app.fragments.club;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.data.AppIndexingConstants;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.browser.BrowserFragment;
import com.renronor.browser.app.fragments.club.adapters.FAQAdapter;
import com.renronor.browser.app.support.events.OnHamArrowButtonClicked;
import com.renronor.browser.app.support.events.OnOpenUrl;
import com.renronor.browser.app.support.events.OnPopFragment;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.renronor.browser.app.views.LinkableTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FAQFragment extends BaseMainFragment {

    private ExpandableListView expandableFaq;
    /**
     * Position of the group opened last; -1 means no group has been opened yet.
     */
    private int lastExpandedPosition = -1;

    private SwipeLayout swipe;
    /**
     * Kept on the fragment instance, so a banner swiped away stays hidden when the view is
     * inflated again.
     */
    private boolean swiped;
    /**
     * Questions and answers are added in the same order, so position i of groupItem is question i
     * and position i of childItem is its answer.
     */
    ArrayList<String> groupItem;
    ArrayList<String> childItem;

    @Override
    public String getTitle() {
        return getString(R.string.title_faq);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        expandableFaq = (ExpandableListView) view.findViewById(R.id.expandable_faq);
        swipe = (SwipeLayout) view.findViewById(R.id.swipe);

        // A banner that was swiped in an earlier view is hidden before any listener is added, so
        // the block below is skipped for it.
        if (swiped)
            swipe.setVisibility(View.GONE);

        // set the swipeable top view if it was not destroyed nor swiped already
        if (swipe != null && swipe.getVisibility() == View.VISIBLE) {
            // Registers the view with id above for a drag from the left edge; PullOut mode moves
            // it in along with the surface.
            swipe.addDrag(SwipeLayout.DragEdge.Left, swipe.findViewById(R.id.above));
            swipe.setShowMode(SwipeLayout.ShowMode.PullOut);

            swipe.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    // Once the swipe fully opens, the banner is removed and the flag remembers
                    // this for later views.
                    swipe.setVisibility(View.GONE);
                    swiped = true;
                }
            });
        }

        setGroupData();
        setChildGroupData();

        // getInstance returns one shared movement method, so this listener is set on that shared
        // instance and handles links tapped in the FAQ text.
        LinkableTextView.LocalLinkMovementMethod.getInstance()
                .setOnUrlSelectedListener(new LinkableTextView.OnUrlSelectedListener() {
                    @Override
                    public boolean dispatchUrlSelected(String url) {
                        // A selected link is loaded in the current browser fragment, whose club
                        // drawer closes, then this screen is popped. Returning true marks the url
                        // as handled.
                        BrowserFragment browserFragment = activity.getCurrentBrowserFragment();
                        browserFragment.onOpenUrl(new OnOpenUrl(url));
                        popBackStack();
                        return true;
                    }
                });

        // The adapter gets both lists and a layout inflater taken from the activity's system
        // service.
        FAQAdapter ada = new FAQAdapter(groupItem, childItem);
        ada.setInflater((LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE), getActivity());
        expandableFaq.setAdapter(ada);
        expandableFaq.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Tapping an answer collapses its group; returning true marks the click as
                // handled.
                expandableFaq.collapseGroup(groupPosition);
                return true;
            }
        });
        expandableFaq.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The screen name is the FAQ group pattern formatted with the text of the question
                // that was opened.
                GoogleAnalyticsHelper.onScreenHit(String.format(activity.getString(R.string.ga_screen_faq_group),
                        groupItem.get(groupPosition)));
                // For example, with group 2 open, opening group 5 collapses 2 and records 5;
                // opening the same group again collapses nothing.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    expandableFaq.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
        return view;
    }

    public void setGroupData() {
        groupItem = new ArrayList<>();
        // The order of this array sets the order of the groups, and the answers array must follow
        // the same order.
        String[] questions = {
                getString(R.string.question1_how_earn_rewards),
                getString(R.string.question2_does_it_cost_me),
                getString(R.string.question3_where_can_i_see_my_account_details),
                getString(R.string.question4_how_do_redeem),
                getString(R.string.question5_where_can_i_spend_rewards),
                getString(R.string.question6_can_i_earn_extra_points),
                getString(R.string.question7_how_to_contact_you),
                getString(R.string.question8_i_have_forgotten_password),
                getString(R.string.question9_do_i_need_to_signup),
                getString(R.string.question10_why_sign_up),
                getString(R.string.question11_how_do_i_get_another_apps),
                getString(R.string.question12_how_get_help),
                getString(R.string.question13_why_is_my_credit_not_showing),
                getString(R.string.question14_what_pending_mean)
        };

        for (String q : questions) {
            groupItem.add(q);
        }
    }





    public void setChildGroupData() {
        childItem = new ArrayList<>();

        String[] answers = {
                getString(R.string.answer1_when_you_shop_online),
                getString(R.string.answer2_nope_not_penny),
                getString(R.string.answer3_if_you_click_on_the),
                getString(R.string.answer4_select_the_redeem),
                getString(R.string.answer5_you_can_redeem),
                String.format(getString(R.string.answer6_yes_there_various), String.format(WebLogic.URL_PRIZE_WITH_PARAMS, UserData.getInstance().getTrackingId())),
                String.format(getString(R.string.answer7_just_email_us_at), WebLogic.URL_CONTACT_US),
                String.format(getString(R.string.answer8_its_easy), WebLogic.URL_FORGOT_PASSWORD),
                getString(R.string.answer9_not_at_first),
                getString(R.string.answer10_in_order_to_redeem),
                getString(R.string.answer11_you_can_access),
                String.format(activity.getString(R.string.answer12_if_ypu_have_trouble), WebLogic.URL_CONTACT_US, WebLogic.URL_CONTACT_US),
                String.format(getString(R.string.answer13_some_purchases), WebLogic.URL_CONTACT_US),
                getString(R.string.answer14_retailers_only_pay)
        };

        for (String answer : answers) {
            childItem.add(answer);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getActivity may return null once the fragment is detached, so indexing starts only while
        // it is attached; the cast requires a MainActivity host.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.startIndexingView(AppIndexingConstants.Type.FAQ);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Stops the FAQ indexing view that onStart started, keeping the two calls paired.
            activity.stopIndexingView(AppIndexingConstants.Type.FAQ);
        }
    }

    @Override
    public String getGAScreenName() {
        // Analytics screen name for the FAQ screen as a whole; each opened group is reported
        // separately above.
        return activity.getString(R.string.ga_screen_faq);
    }

    // back button
    @Subscribe
    public void onHamArrowButtonClicked(OnHamArrowButtonClicked event) {
        // Pops this screen with the "FAQ" tag and the default-to-menu pop type.
        getBrowserParent().onPopFragment(new OnPopFragment(getArguments().getLong("id"), "FAQ",
                OnPopFragment.PopType.POP_DEFAULT_TO_MENU));
    }
}
