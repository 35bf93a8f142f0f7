package com.renronor.browser.app.activities;

/**
 * An activity hosting the login screens; told when the user has signed in (or chosen to go on
 * without signing in).
 */
public interface ILoginableActivity {
    void onLogin(boolean success);
}
