/*
 * Shows a five-page onboarding pager with a circle indicator and reports when the guide has been
 * seen. The adapter inflates one layout per page, fills the club name into the texts on pages 0, 1
 * and 3, and wires the browse button on the last page back to this fragment's onClick. Reaching
 * the last page tells App the guide was shown, while the button tells the host activity through
 * OnGuideShowedListener and logs an analytics event. Back steps to the previous page until the
 * first, and onDestroy releases the background bitmap.
 */
package com.renronor.browser.app.fragments.login;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.OnGuideShowedListener;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Acts as click listener only for the browse button on the last page; the host activity must
 * implement OnGuideShowedListener.
 */
public class GuideFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept so that back navigation and onDestroy can reach the pager after onCreateView.
     */
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new GuidePagerAdapter());

        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        // The listener is set on the indicator, which is bound to the pager just after.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The last index is the count minus one, 5 - 1 = 4; App is notified each time that
                // page is selected, including when the user swipes back to it.
                if (position == viewPager.getAdapter().getCount() - 1) {
                    App.getInstance().onGuideShowed();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        indicator.setViewPager(viewPager);

        return view;
    }

    @Override
    public boolean onBackPressed() {
        int curItem = viewPager.getCurrentItem();

        boolean r;

        // Back is consumed while not on the first page, so page 3 moves to 2; on page 0 the base
        // class decides.
        if (curItem > 0) {
            viewPager.setCurrentItem(curItem - 1);
            r = true;
        } else {
            r = super.onBackPressed();
        }

        return r;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The host activity gets the guide-finished callback first, then the tap is logged as
            // approved.
            case R.id.button_letMeBrowse:
                ((OnGuideShowedListener) getActivity()).onGuideShowed();

                GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
                        .setCategory(activity.getString(R.string.ga_category_guide))
                        .setAction(activity.getString(R.string.ga_action_approved)));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Finds the first view with the background id in the pager's hierarchy; its drawable must
        // be a BitmapDrawable for the cast below.
        ImageView imageView = (ImageView) viewPager.findViewById(R.id.imageView_background);

        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();

        // The drawable is detached and the view invalidated before recycling, so the view no
        // longer draws a recycled bitmap.
        imageView.setImageDrawable(null);
        imageView.invalidate();

        drawable.getBitmap().recycle();

        // Requests a collection after the bitmap is freed; the runtime may ignore the request.
        System.gc();
    }

    @Override
    public String getGAScreenName() {
        return activity.getString(R.string.ga_screen_guide);
    }

    /**
     * Each page is keyed by its own View, which is why isViewFromObject compares by identity and
     * destroyItem removes the object as a view.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Fixed page count; positions 0 to 3 have their own cases and the default builds the
            // last page, so adding a page needs a new case.
            return 5;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view;

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (position) {
                case 0:
                    // Inflated without a parent, then added to the pager container below.
                    view = inflater.inflate(R.layout.guide_page1, null);
                    TextView tv = (TextView) view.findViewById(R.id.tv_description);
                    // Formats the club name into the page text; pages 1 and 3 do the same with
                    // their own strings.
                    tv.setText(getString(R.string.try_searching_for_camera, getString(R.string.club_name)));
                    break;
                case 1:
                    view = inflater.inflate(R.layout.guide_page2, null);
                    TextView tv2 = (TextView) view.findViewById(R.id.tv_coach2);
                    tv2.setText(getString(R.string.coach2_club_icon_appear, getString(R.string.club_name)));
                    break;
                case 2:
                    view = inflater.inflate(R.layout.guide_page3, null);
                    break;
                case 3:
                    view = inflater.inflate(R.layout.guide_page4, null);
                    TextView tv3 = (TextView) view.findViewById(R.id.tv1);
                    tv3.setText(
                            getString(
                                    R.string.coach4_you_can_see_how_much_earned, getString(R.string.club_name)));
                    break;
                // The default serves position 4, the final page, and wires its browse button to
                // the fragment.
                default:
                    view = inflater.inflate(R.layout.guide_page5, null);

                    Button button_letMeBrowse = (Button) view.findViewById(R.id.button_letMeBrowse);
                    button_letMeBrowse.setOnClickListener(GuideFragment.this);
                    break;
            }

            // The pager needs the view in its container before it is returned as the page key.
            collection.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;

            container.removeView(view);
        }
    }

}
