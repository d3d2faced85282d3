// Stand-in for Google Play services fused location: the last location is the platform
// LocationManager's last known one (the most accurate of the enabled providers that have one, null
// if none). The Task completes on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        final TaskCompletionSource<Location> tcs = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                try {
                    Location best = null;
                    for (String provider : lm.getProviders(true)) {
                        Location l = lm.getLastKnownLocation(provider);
                        if (l != null && (best == null || l.getAccuracy() < best.getAccuracy())) {
                            best = l;
                        }
                    }
                    tcs.setResult(best);
                } catch (SecurityException e) {
                    // Without the location permission the call fails, as the real client's does.
                    tcs.setException(e);
                }
            }
        });
        return tcs.getTask();
    }
}
