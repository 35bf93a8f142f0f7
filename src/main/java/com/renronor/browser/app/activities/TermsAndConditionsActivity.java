package com.renronor.browser.app.activities;

import android.os.Bundle;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.WebViewFragment;

/**
 * Shows the backend's terms and conditions page.
 */
public class TermsAndConditionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        setTitle(R.string.terms_and_conditions_title);
        if (savedInstanceState == null) {
            replaceFragment(WebViewFragment.newInstance(WebLogic.URL_TERMS_AND_CONDITIONS), false);
        }
    }
}
