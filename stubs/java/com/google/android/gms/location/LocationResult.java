// Stand-in for Google Play services location (fused location needs the Play services app on a device):
// fixes come from the platform LocationManager's GPS provider. Called members only.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Holds a single fix, not Play services' list.
 */
public final class LocationResult {
    private final Location lastLocation;

    LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
