// Stand-in for Google Play services location (fused location needs the Play services app on a device):
// fixes come from the platform LocationManager's GPS provider. Called members only.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
