package com.renronor.browser.app;

import android.support.v7.app.ActionBarActivity;

/**
 * Activity that serves as fake default home screen just to reset already setup one
 */
public class FakeDefaultAppResetActivity extends ActionBarActivity {
    
}
