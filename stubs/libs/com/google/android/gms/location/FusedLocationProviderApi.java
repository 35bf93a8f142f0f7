// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (play-services-location, not served).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    // The newest last-known fix of the enabled platform providers, or null when there is none.
    Location getLastLocation(GoogleApiClient client);
}
