/*
 * Runs location tracking with the fused location provider. onCreate wires a callback that passes
 * each fix to handleNewLocation, which broadcasts it locally, refreshes the notification while in
 * the foreground, buffers "lat,lng,seconds" strings in routeCoordinates and posts them as a JSON
 * batch once the configured count is reached. Settings are read on demand from the trackingData
 * SharedPreferences file, while the requesting_location_updates flag records whether updates are
 * active. Clients bind through LocalBinder; when the last one unbinds with updates flagged, the
 * service promotes itself to the foreground, and a rebind demotes it. configureLocationRequest
 * must run before startTracking registers the callback.
 */
package com.ralvalor.bkforproviders;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BKForegroundService extends Service {
    /**
     * Static and set by startTracking; emitRouteCoordinates uses it to reach JavaScript and the
     * HTTP callback uses it as the Context for TrackingPreferences, so both need startTracking to
     * have run.
     */
    private static ReactContext reactContext;
    private final IBinder binder = new LocalBinder();

    /**
     * Set by onConfigurationChanged so onUnbind can skip promotion for an unbind caused by a
     * configuration change; cleared on bind and rebind.
     */
    private boolean changingConfiguration = false;
    Double latitude, longitude;
    /**
     * Bound to the "tracking" HandlerThread started in onCreate; onDestroy empties its queue and
     * quits that looper.
     */
    private Handler handler;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private Location lastLocation;
    private NotificationManager notificationManager;
    private BKWakefulReceiver bkWakefulReceiver;

    // Written on the location thread and by a post's response on OkHttp's thread.
    CopyOnWriteArrayList routeCoordinates = new CopyOnWriteArrayList();
    PowerManager.WakeLock wakeLock;

    /**
     * Creates the tracking notification channel.
     */
    private void createTrackingNotificationChannel() {
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("tracking_channel", name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // A one-element pattern holding only the initial zero delay has no vibration period,
            // so the channel stays silent while vibration is enabled.
            channel.setVibrationPattern(new long[]{0});
            // No sound, as the builder's setSound(null) gives before O; from O on the channel's sound plays.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void requestLastLocation() {
        try {
            // Asynchronous; lastLocation is only replaced when the task succeeds with a non-null
            // fix, otherwise it keeps its value.
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        lastLocation = task.getResult();
                    }
                }
            });
        } catch (SecurityException unlikely) {
            Log.d("tracking", "=== Lost location permission." + unlikely);
        }
    }

    /**
     * Creates tracking notification.
     *
     * @return notification object.
     */
    private Notification buildTrackingNotification() {
        // The Stop action starts the service with this extra, and onStartCommand stops tracking
        // when it sees it.
        Intent stopTrackingIntent = new Intent(this, BKForegroundService.class)
                .putExtra("com.ralvalor.bkforproviders.started_from_notification", true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every rebuild,
        // replacing its extras rather than creating a new one.
        PendingIntent activityIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("Location tracking")
                .setContentText("Live location is enabled")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("Live location is enabled")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(activityIntent)
                .addAction(R.mipmap.ic_launcher, "Stop", PendingIntent.getService(this, 0, stopTrackingIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // These silence sound and vibration before O; from O on the channel settings apply
        // instead.
        builder.setSound(null);
        builder.setVibrate(null);

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("tracking_channel"); // Channel ID
        }

        return builder.build();
    }

    private void handleNewLocation(Location location) {
        lastLocation = location;

        // so that we can pass Location to main activity
        Intent intent = new Intent("com.ralvalor.bkforproviders.broadcast");
        intent.putExtra("com.ralvalor.bkforproviders.location", location);
        // Delivered in-process to MainActivity's receiver while that activity is resumed.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        //update the notification
        if (isServiceInForeground(this)) {
            Log.w("tracking", "======== show notification");
            // Id 12345678 matches the one passed to startForeground in onUnbind, so this replaces
            // the foreground notification instead of adding a second one.
            notificationManager.notify(12345678, buildTrackingNotification());
        }

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        //unix timestamp
        String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        // Timestamp is whole seconds, e.g. 12345 ms becomes "12"; latitude 10.5 and longitude
        // -66.9 then give "10.5,-66.9,12".
        String readableCoordinates = latitude.toString() + "," + longitude.toString() + "," + timestamp;

        // only collect coordinates when tracking is enabled.
        if ((Boolean) getTrackingData().get("tracking")) {
            // Because timestamps are whole seconds, two identical positions reported within the
            // same second collapse into one entry.
            if (!routeCoordinates.contains(readableCoordinates)) {
                routeCoordinates.add(readableCoordinates);
            }
        } else // otherwise clear the routeCoordinates
        {
            // While the flag is false each fix empties the buffer, so points gathered before a
            // pause are dropped.
            routeCoordinates.clear();
        }

        JSONObject jsonParam = new JSONObject();

        //post routeCoordinates in batches (6 data points by default)
        Integer coordinatesLength = (Integer) getTrackingData().get("coordinatesLength");
        // Missing setting defaults to 6. Example with 6: the sixth collected point triggers a post
        // of all six; with 0 or less every fix posts while tracking.
        coordinatesLength = coordinatesLength == null ? 6 : coordinatesLength;

        try {
            // The JSON array copies the buffer's contents at this moment, before the size check
            // decides whether to post.
            jsonParam.put("route_coordinates", new JSONArray(routeCoordinates));

            //don't post if tracking is stopped
            int coordinatesCount = routeCoordinates.size();

            if ((Boolean) getTrackingData().get("tracking")) {
                if (coordinatesCount >= coordinatesLength) {
                    postRouteCoordinates(jsonParam);
                    // The buffer empties as soon as the request is queued; the response arrives
                    // later on OkHttp's thread.
                    routeCoordinates.clear();
                }
            }

            ArrayList currentCoordinates = new ArrayList();
            // Holds just the current fix, sent next to the whole buffer so JavaScript receives
            // both.
            currentCoordinates.add(latitude.toString() + "," + longitude.toString() + "," + timestamp);

            //send to React
            emitRouteCoordinates(currentCoordinates, new JSONArray(routeCoordinates));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postRouteCoordinates(JSONObject jsonParam) {
        // URL and the Ip and Authorization header values are read from trackingData at the moment
        // of posting.
        Log.w("tracking", "==================saveRouteCoordinates::" + jsonParam);

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonParam.toString()
        );

        Request.Builder builder = new Request.Builder()
                .url((String) getTrackingData().get("pathCoordinatesApiUrl"))
                .addHeader("Ip", (String) getTrackingData().get("ip"))
                .addHeader("Authorization", (String) getTrackingData().get("authorization"))
                .post(body);

        Request request = builder.build();
        // The points in jsonParam, which the caller took from routeCoordinates just before.
        final ArrayList postedCoordinates = new ArrayList(routeCoordinates);

        Call call = client.newCall(request);
        // enqueue returns at once; onFailure only logs, and onResponse runs later on an OkHttp
        // thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    try {
                        //get JSON data by path
                        JSONObject rootObject = new JSONObject(responseBody.string());
                        JSONObject currentResponse = rootObject.getJSONObject("response");
                        String data = currentResponse.getString("data");

                        //stop tracking if the backend responds with "Not found"
                        if (data.equals("Not found")) {
                            // Writing false through the static reactContext makes later fixes
                            // clear the buffer instead of collecting, until something sets the
                            // flag back to true.
                            TrackingPreferences.setTrackingStatus(reactContext, false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs on every successful response, including one whose body failed to parse. Only
                    // the posted points go; fixes buffered since stay for the next batch.
                    routeCoordinates.removeAll(postedCoordinates);
                }
                // Closing releases the connection for successful and unsuccessful responses alike.
                response.close();
            }
        });
    }

    /**
     * Sets the location request parameters.
     */
    public void configureLocationRequest() {
        // Interval 5000 ms, fixes no faster than 2500 ms apart, high accuracy; called in onCreate
        // and again by the module before each startTracking so newly stored settings apply.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Displacement is in metres: with 10 stored, a fix is only delivered after moving at least
        // 10 m; 25 is used when nothing is stored.
        Integer smallestGPSDisplacement = (Integer) getTrackingData().get("smallestGPSDisplacement");
        if (smallestGPSDisplacement != null) {
            locationRequest.setSmallestDisplacement(smallestGPSDisplacement);
        } else {
            locationRequest.setSmallestDisplacement(25);
        }
    }

    /* Returns the stored tracking data. */
    public Map<String, ?> getTrackingData() {
        // Reads the same "trackingData" file as TrackingPreferences and BKForegroundModule; absent
        // keys give null from get.
        SharedPreferences sp = getSharedPreferences("trackingData", Context.MODE_PRIVATE);
        return sp.getAll();
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        BKForegroundService getService() {
            // Hands back this service object itself, so bound clients call its methods directly.
            return BKForegroundService.this;
        }
    }

    public void stopTracking() {
        // clear the collected routeCoordinates
        routeCoordinates.clear();

        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            TrackingPreferences.setRequestingLocationUpdates(this, false);

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            this.stopSelf();

        } catch (SecurityException unlikely) {
            // Removal was refused, so the flag is set back to true because the updates may still
            // be registered.
            TrackingPreferences.setRequestingLocationUpdates(this, true);
        }
    }

    public void startTracking(ReactContext context) {
        // Kept for event emission and for status writes in the HTTP callback.
        reactContext = context;

        // Set before registering so BKWakefulReceiver and onUnbind already see tracking as active.
        TrackingPreferences.setRequestingLocationUpdates(this, true);

        // keep the service started while location updates are requested
        Intent serviceIntent = new Intent(getApplicationContext(), BKForegroundService.class);
        // Makes this a started service, so it outlives the unbinding of its clients;
        // onStartCommand returns START_STICKY.
        startService(serviceIntent);

        Log.d("tracking", "==== requestLocationUpdates. ");

        try {
            // Fixes are delivered on the calling thread's looper, using the request built by
            // configureLocationRequest.
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            // Registration was refused, so the flag is cleared and receivers and onUnbind don't
            // treat updates as active.
            TrackingPreferences.setRequestingLocationUpdates(this, false);
        }
    }

    public void emitRouteCoordinates(ArrayList coordinates, JSONArray routeCoordinates) {
        WritableMap map = Arguments.createMap();
        // Both values go as strings: coordinates via ArrayList.toString, e.g. [10.5,-66.9,12], and
        // the buffer via JSONArray.toString, e.g. ["10.5,-66.9,12"].
        map.putString("coordinates", coordinates.toString());
        map.putString("path_coordinates", routeCoordinates.toString());
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("routeCoordinates", map);
    }

    public boolean isServiceInForeground(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            // Matches running services by this class's name and returns true only if that entry is
            // marked foreground.
            if (getClass().getName().equals(service.service.getClassName())) {

                if (service.foreground) {
                    return true;
                }

            }

        }

        return false;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Called when a bound client (Activity) comes to the
        // foreground (onStart) so no need for background notification.
        stopForeground(true);
        changingConfiguration = false;
        // Every client receives the same LocalBinder.
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stays set until the next bind or rebind, so an unbind in between does not promote the
        // service.
        changingConfiguration = true;
    }

    @Override
    public void onCreate() {
        // Fires when the device enters or leaves idle (Doze) mode; the receiver restarts the
        // service if updates are flagged.
        IntentFilter intentFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        bkWakefulReceiver = new BKWakefulReceiver();
        registerReceiver(bkWakefulReceiver, intentFilter);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Built once and reused by every start and stop, so removeLocationUpdates matches the
        // callback that was registered.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                Location location = locationResult.getLastLocation();
                // requireNonNull throws instead of passing a null location on to
                // handleNewLocation.
                handleNewLocation(Objects.requireNonNull(location));
            }
        };

        // Builds an initial request from the settings stored now; the module rebuilds it before
        // starting tracking.
        configureLocationRequest();
        requestLastLocation();

        HandlerThread handlerThread = new HandlerThread("tracking");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        createTrackingNotificationChannel();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        unregisterReceiver(bkWakefulReceiver);
    }

    @Override
    public void onRebind(Intent intent) {
        // Called when a client returns to the foreground
        // and binds once again with this service. The service should cease to be a foreground
        // service when that happens.
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stop tracking when started from the notification
        if (intent != null) {
            // Only the notification's Stop action sets this extra; a plain start, such as from
            // startTracking or BKWakefulReceiver, falls through, and a sticky restart delivers a
            // null intent, hence the check above.
            boolean startedFromNotification = intent.getBooleanExtra("com.ralvalor.bkforproviders.started_from_notification", false);
            if (startedFromNotification) {
                try {
                    stopTracking();
                    this.stopSelf();
                } catch (SecurityException unlikely) {
                }
            }
        }

        // Tells the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called when the last client unbinds from this
        // service. If this method is called due to a configuration change, we
        // do nothing. Otherwise, we make this service a foreground service.
        if (!changingConfiguration && TrackingPreferences.isRequestingLocationUpdates(this)) {
            // Uses id 12345678, the one handleNewLocation refreshes on each fix while the service
            // is in the foreground.
            startForeground(12345678, buildTrackingNotification());
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }
}
