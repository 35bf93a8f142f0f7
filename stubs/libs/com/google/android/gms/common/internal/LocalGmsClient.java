// Stand-in for the Google Play services client that LocationServices.API and AppIndex.API build
// (not served: play-services-location/-appindexing). It runs in-process: the served GoogleApiClient
// connects it, and it reports success and onConnected on the client's looper.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class LocalGmsClient implements Api.zzb {

    public static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<>(name, new Api.zza<LocalGmsClient, Api.ApiOptions.NoOptions>() {
            @Override
            public LocalGmsClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                                      GoogleApiClient.ConnectionCallbacks callbacks,
                                      GoogleApiClient.OnConnectionFailedListener failedListener) {
                return new LocalGmsClient(looper, callbacks);
            }
        }, new Api.zzc<LocalGmsClient>());
    }

    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks callbacks;
    private volatile boolean connected;

    private LocalGmsClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
        this.handler = new Handler(looper);
        this.callbacks = callbacks;
    }

    // connect: the service "binds" at once
    @Override
    public void zza(final GoogleApiClient.zza progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                progress.zza(new ConnectionResult(ConnectionResult.SUCCESS));
            }
        });
    }

    // getRemoteService: the service is ready
    @Override
    public void zza(zzp accountAccessor, Set<Scope> scopes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) callbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean zzmE() {
        return false;
    }

    @Override
    public boolean zznb() {
        return false;
    }

    @Override
    public Intent zznc() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public IBinder zzoT() {
        return null;
    }
}
