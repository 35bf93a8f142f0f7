// Stand-in for com.google.android.gms.location.LocationServices (play-services-location, not served):
// the fused API answers from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.LocalGmsClient;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = LocalGmsClient.api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // Nothing here checks that the client is connected, unlike Play services, which throws
            // IllegalStateException for a client not yet connected.
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }
    };

    private LocationServices() {
    }
}
