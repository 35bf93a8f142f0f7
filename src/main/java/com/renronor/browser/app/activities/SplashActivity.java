package com.renronor.browser.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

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
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            App.getInstance().startLocationService();
        }
        isFirstRun = !App.getInstance().isGuideShowed();
        startActivity(new Intent(this, isFirstRun ? LoginActivity.class : MainActivity.class));
        finish();
    }
}
