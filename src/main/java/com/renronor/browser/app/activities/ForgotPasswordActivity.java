package com.renronor.browser.app.activities;

import android.os.Bundle;

import com.renronor.browser.app.R;
import com.renronor.browser.app.data.network.WebLogic;
import com.renronor.browser.app.fragments.WebViewFragment;

/**
 * Shows the backend's forgot-password page.
 */
public class ForgotPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setTitle(R.string.forgot_password_title);
        if (savedInstanceState == null) {
            replaceFragment(WebViewFragment.newInstance(WebLogic.URL_FORGOT_PASSWORD), false);
        }
    }
}
