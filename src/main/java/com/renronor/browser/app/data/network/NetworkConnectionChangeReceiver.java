package com.renronor.browser.app.data.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.renronor.browser.app.support.helpers.NetworkHelper;

/**
 * Reports each connectivity change as connected or not. The sticky broadcast delivered when the
 * receiver is registered is reported as well: App relies on it to run its start-up work.
 */
public abstract class NetworkConnectionChangeReceiver extends BroadcastReceiver {

    public static IntentFilter getFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onNetworkConnectionStateChanged(NetworkHelper.isOnline());
    }

    public abstract void onNetworkConnectionStateChanged(boolean isConnectionEnabled);
}
