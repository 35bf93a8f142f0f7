/*
 * Shows a reminder page and tells App when it is created. It offers two exits. Close finishes the
 * activity, logs an analytics event and then kills the app process. Browse pops this fragment off
 * the back stack and logs a different event.
 */
package com.renronor.browser.app.fragments.login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.BaseFragment;
import com.renronor.browser.app.support.helpers.GoogleAnalyticsHelper;

public class RemindFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called on every onCreate, including recreation, so App is notified each time the
		// fragment is created.
		App.getInstance().onRemindShowed();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.guide_page_remind, container, false);
		

		final Button button_close = (Button) view.findViewById(R.id.button_closeAndMove);
		
		final TextView goBrowse = (TextView) view.findViewById(R.id.textView_goBrowse);
		goBrowse.setText(Html.fromHtml(getString(R.string.coach5_just_want_to_browse_now)));

		
		final TextView tvRemind = (TextView) view.findViewById(R.id.tv2);
		// Both placeholders in the reminder format string receive the club name.
		tvRemind.setText(getString(R.string.coach5_dont_forget_to_mage_default, getString(R.string.club_name), getString(R.string.club_name)));
        
		
		button_close.setOnClickListener(this);
		goBrowse.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		
		// Order matters: finish and the analytics call happen before killProcess, since nothing
		// after that call runs.
		if (viewId == R.id.button_closeAndMove) {
			finish();
			
			GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
					.setCategory(activity.getString(R.string.ga_category_default_browser_reminder))
					.setAction(activity.getString(R.string.ga_action_close_and_move)));

			// Kill the process
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if (viewId == R.id.textView_goBrowse) {
			// Browse just removes this page, leaving the process and previous screen intact.
			popBackStack();
			GoogleAnalyticsHelper.onEvent(new HitBuilders.EventBuilder()
					.setCategory(activity.getString(R.string.ga_category_default_browser_reminder))
					.setAction(activity.getString(R.string.ga_action_browse_now)));
		}
	}

	@Override
	public String getGAScreenName() {
		// Analytics screen name for this page.
		return activity.getString(R.string.ga_screen_remind);
	}
}
