/*
 * Exposes location-tracking controls to React Native under the name BKForegroundManager. It binds
 * to BKForegroundService when constructed and drives it through the instance delivered to
 * foreGroundServiceConnection. initOnTheWay parses a JSON string into the trackingData
 * SharedPreferences file and restarts tracking. initClockIn, initPause and initResume only change
 * the stored tracking flag, which the service reads on each fix to decide whether to collect and
 * post coordinates. initClockOut stops the service's updates and wipes that file; methods that
 * call foregroundService need the bind to have completed first.
 */
package com.ralvalor.bkforproviders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;

import org.json.JSONObject;

public class BKForegroundModule extends ReactContextBaseJavaModule {
    /**
     * Name the JavaScript side uses to reach this module through the React Native bridge.
     */
    private static final String MODULE_NAME = "BKForegroundManager";
    private final Context mContext;
    /**
     * Instance handed over by the service's LocalBinder; null until the bind started in the
     * constructor connects, and null again after a disconnect.
     */
    private BKForegroundService foregroundService = null;
    private boolean foregroundBound = false;
    ReactApplicationContext mReactContext;
    public static final String BKData = "trackingData";
    SharedPreferences sharedpreferences;

    public BKForegroundModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        mReactContext = reactContext;

        // Bind to foregroundService so that we can have control over it
        Intent intent = new Intent(mContext, BKForegroundService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later in
        // onServiceConnected, so foregroundService stays null until then.
        mContext.bindService(intent, foreGroundServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void initClockIn() {
        // disable tracking to prevent posting route coordinates
        TrackingPreferences.setTrackingStatus(this.mContext, false);
    }

    @ReactMethod
    public void initClockOut(Integer bookingId, Boolean force) {

        // only stop when the bookingId matches, unless forced
        Map<String, ?> trackingData = TrackingPreferences.getTrackingData(this.mContext);
        // Example: stored bookingId 42 and a call with 42 matches; with 17 it proceeds only when
        // force is true. If nothing is stored, get returns null and equals is false, so only force
        // proceeds.
        if (bookingId.equals(trackingData.get("bookingId")) || force) {

            // remove location updates
            foregroundService.stopTracking();

            // remove the stored tracking data
            sharedpreferences = this.mContext.getSharedPreferences(BKData, Context.MODE_PRIVATE);
            // Clears every key in trackingData, including the tracking flag and the API settings
            // the service reads, not just the booking id.
            sharedpreferences.edit().clear().apply();
        }
    }

    @ReactMethod
    public void initOnTheWay(final String trackingData) {
        // unbind the service if it is bound
        if (foregroundBound) {
            // Drops this module's binding but keeps the foregroundService reference, which the
            // calls below still use; if no other client remains bound, the service's onUnbind
            // decides whether to go foreground.
            mContext.unbindService(foreGroundServiceConnection);
            foregroundBound = false;
        }

        try {
            // Create JSONObject from JSON string
            final JSONObject jsonObj = new JSONObject(trackingData);

            //SharedPreferences to store json key-value pairs
            sharedpreferences = this.mContext.getSharedPreferences(BKData, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            // Each get call throws JSONException when its key is missing or has the wrong type;
            // the catch then skips the remaining puts and apply, so nothing is stored and tracking
            // is not restarted.
            editor.putInt("bookingId", jsonObj.getInt("bookingId"));
            editor.putInt("providerId", jsonObj.getInt("providerId"));
            editor.putString("pathCoordinatesApiUrl", jsonObj.getString("pathCoordinatesApiUrl"));
            editor.putString("ip", jsonObj.getString("ip"));
            editor.putString("authorization", jsonObj.getString("authorization"));
            editor.putBoolean("tracking", jsonObj.getBoolean("tracking"));
            editor.putInt("smallestGPSDisplacement", jsonObj.getInt("smallestGPSDisplacement"));
            editor.putInt("coordinatesLength", jsonObj.getInt("coordinatesLength"));
            editor.apply();

            // stopTracking clears buffered points and removes earlier updates, then the request is
            // rebuilt so a newly stored smallestGPSDisplacement applies before updates are
            // registered again; startTracking starts the service again after stopTracking's
            // stopSelf.
            foregroundService.stopTracking();
            foregroundService.configureLocationRequest();
            foregroundService.startTracking(mReactContext);

        } catch (Throwable t) {
            Log.e("My App", "===Could not parse malformed JSON: " + t);
        }
    }

    @ReactMethod
    public void initPause() {
        // Only flips the stored flag; location updates keep arriving, and each fix while the flag
        // is false empties the coordinate buffer instead of adding to it.
        TrackingPreferences.setTrackingStatus(this.mContext, false);
    }

    @ReactMethod
    public void initResume() {
        // Collection resumes with the next fix; any fix received during the pause already emptied
        // the buffer.
        TrackingPreferences.setTrackingStatus(this.mContext, true);
    }

    private final ServiceConnection foreGroundServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service runs in this process and returns its LocalBinder
            // directly.
            BKForegroundService.LocalBinder binder = (BKForegroundService.LocalBinder) service;
            foregroundService = binder.getService();
            foregroundBound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            foregroundService = null;
            foregroundBound = false;
        }
    };
}
