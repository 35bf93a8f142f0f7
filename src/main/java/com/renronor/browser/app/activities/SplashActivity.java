package com.renronor.browser.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renronor.browser.app.App;
import com.renronor.browser.app.data.UserData;

/**
 * The launcher: restores the saved login, then leads to the guide and login on the first run and
 * straight to the browser after that.
 */
public class SplashActivity extends Activity {

    public static boolean isFirstRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserData.getInstance().loadCurrentUserData();
        isFirstRun = !App.getInstance().isGuideShowed();
        startActivity(new Intent(this, isFirstRun ? LoginActivity.class : MainActivity.class));
        finish();
    }
}
