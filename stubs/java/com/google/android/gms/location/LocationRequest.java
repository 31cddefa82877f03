// Stand-in for Google Play services location (fused location needs the Play services app on a device):
// fixes come from the platform LocationManager's GPS provider. Called members only.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /**
     * Stays 0 unless set; Play services instead derives its default from the interval.
     */
    private long fastestInterval;
    private float smallestDisplacement;

    /** The GPS provider delivers at the fastest interval, so the preferred one is not kept. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** The GPS provider is always high accuracy. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
