/*
 * Fetches the last known location once. onStartCommand connects the Play Services client built in
 * onCreate, and onConnected reads the fused last location and stores it on the App as a model
 * Location with string coordinates. The service then stops itself whether or not a location was
 * found, and a failed connection stops it too. onDestroy unregisters from the event bus and
 * disconnects the client if it is still connected.
 */
package com.renronor.browser.app.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.renronor.browser.app.App;

import timber.log.Timber;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private App app;
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.v("Location service created…");
        app = (App) getApplication();
        App.getBus().register(this);

        // Only built here; connect is called on each start command.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.v("onStartCommand");
        mGoogleApiClient.connect();
        // START_STICKY lets the system recreate the service if its process is killed before
        // stopSelf runs. A redelivered null intent does no harm, because the intent is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Timber.v("onConnected");
        // Returns a cached fix, or null when none is known; no new location request is made.
        Location location = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (location != null) {
            // Coordinates become decimal strings through String.valueOf, so a latitude of 51.5
            // becomes "51.5".
            String latString = String.valueOf(location.getLatitude());
            String lonString = String.valueOf(location.getLongitude());
            Timber.v("Updating location. " + "lat: " + latString + "  lon: " + lonString);
            updateLocation(latString, lonString);
        } else
            Timber.v("Cannot update location. location = null");
        // Stopping here triggers onDestroy, which undoes the bus registration and the client
        // connection.
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Do nothing
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // As in onConnected, the service stops; onDestroy then releases the bus registration.
        Timber.e("Location services connection failed with code " + connectionResult.getErrorCode());
        stopSelf();
    }

    private void updateLocation(String newLatitude, String newLongitude) {
        com.renronor.browser.app.models.Location latLng = new com.renronor.browser.app.models.Location(newLatitude, newLongitude);
        app.setUserLocation(latLng);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        App.getBus().unregister(this);
        Timber.v("Location service destroyed…");
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
}
