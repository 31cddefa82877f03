/*
 * Restarts BKForegroundService whenever the device idle state changes, but only while the stored
 * requesting_location_updates flag is true.
 */
package com.ralvalor.bkforproviders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BKWakefulReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BKForegroundService.class);
        if (TrackingPreferences.isRequestingLocationUpdates(context)) {
            context.startService(serviceIntent);
        }
    }
}
