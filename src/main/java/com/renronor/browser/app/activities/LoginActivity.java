package com.renronor.browser.app.activities;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.login.GuideFragment;
import com.renronor.browser.app.fragments.login.LoginFragment;

/**
 * Shows the guide until it has been seen, then the login screens; a login, or skipping it, leads
 * to the browser.
 */
public class LoginActivity extends BaseActivity implements ILoginableActivity, OnGuideShowedListener {

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        callbackManager = CallbackManager.Factory.create();
        if (savedInstanceState == null) {
            replaceFragment(App.getInstance().isGuideShowed() ? new LoginFragment() : new GuideFragment(), false);
        }
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void onGuideShowed() {
        App.getInstance().onGuideShowed();
        replaceFragment(new LoginFragment(), false);
    }

    @Override
    public void onLogin(boolean success) {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
