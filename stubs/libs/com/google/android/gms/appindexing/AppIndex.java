// Stand-in for com.google.android.gms.appindexing.AppIndex (play-services-appindexing, not served):
// there is no on-device index here, so start/end log the viewed action and succeed.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.LocalGmsClient;

public final class AppIndex {

    public static final Api<Api.ApiOptions.NoOptions> API = LocalGmsClient.api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action);
            // Succeeds at once without checking that the client is connected, while the library
            // records the action through Google Play services.
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action);
            return PendingResults.immediatePendingResult(new Status(0));
        }
    };

    private AppIndex() {
    }
}
