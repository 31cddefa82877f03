package com.ralvalor.bkforproviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

/**
 * Utility class for location changes for both live route and background tracking.
 * <p>
 * If current location updates are taking place or not.
 */
public class TrackingPreferences {

    /**
     * Reads the "trackingData" file that initOnTheWay fills; BKForegroundService.getTrackingData
     * reads the same file.
     */
    public static Map<String, ?> getTrackingData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trackingData", Context.MODE_PRIVATE);
        return sp.getAll();
    }

    /**
     * Kept in the default prefs, apart from "trackingData", so edits there never touch it. Returns
     * false if it was never set.
     */
    static boolean isRequestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("requesting_location_updates", false);
    }

    /**
     * Stores the location updates state in SharedPreferences.
     *
     * @param requestingLocationUpdates The location updates state.
     */
    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("requesting_location_updates", requestingLocationUpdates)
                .apply();
    }

    /**
     * Only the "tracking" flag changes; the other stored settings stay. Clock-in, pause, resume
     * and a "Not found" response all go through here.
     */
    static void setTrackingStatus(Context context, boolean status) {
        Log.w("update status", "===============status::" + status);
        SharedPreferences sharedpreferences = context.getSharedPreferences("trackingData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("tracking", status);
        editor.apply();
    }
}
