/*
 * Hosts the navigation UI and keeps BKForegroundService bound while the activity is visible.
 * onStart binds and onStop unbinds, so when the activity is the last client to leave, the
 * service's onUnbind can make it a foreground service, and coming back rebinds and demotes it.
 * Between onResume and onPause it listens for the local broadcast the service sends on each fix.
 * onCreate shows the splash screen and enables AppConfig.
 */
package com.ralvalor.bkforproviders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.reactnativenavigation.NavigationActivity;

import config.AppConfig;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends NavigationActivity {
    private LocationBroadcastReceiver locationReceiver;
    private BKForegroundService boundService = null;
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BKForegroundService.LocalBinder binder = (BKForegroundService.LocalBinder) service;
            // Cast works because the service is in this process and returns its LocalBinder.
            boundService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundService = null;
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationReceiver = new LocationBroadcastReceiver();

        SplashScreen.show(this, true);
        AppConfig.getInstance().setEnabled(this.getApplicationContext(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so registrations and removals stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("com.ralvalor.bkforproviders.broadcast"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, BKForegroundService.class);
        // The return value says whether the bind request was accepted, not whether it has
        // connected; onStop unbinds only when it was accepted.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.ralvalor.bkforproviders.location");
        }
    }
}
