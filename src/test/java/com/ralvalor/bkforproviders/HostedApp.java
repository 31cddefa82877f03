/*
 * Base for the Robolectric tests and the script host. launch() builds the app before each test and
 * leaves its parts in fields the subclasses share, while the helper methods stand in for device
 * events. The order inside launch matters: permission first, then the service and its binder, then
 * the activity, whose creation binds. leave() and comeBack() pass the unbound flag between them,
 * so onRebind only ever follows an onUnbind. Fixes go through the shadow LocationManager and the
 * main looper, and awaitPosts then waits out the HTTP calls they start.
 */
package com.ralvalor.bkforproviders;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Android's part, played by Robolectric: it launches MainApplication from the manifest, builds
 * BKForegroundService and registers its binder, grants location permission, then builds MainActivity.
 * It calls the service's onUnbind/onRebind where Android would, and delivers GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    /**
     * The application Robolectric built from the manifest.
     */
    Application app;
    /**
     * Built directly rather than started by Android, so its unbind, rebind and start calls are
     * made by the helpers below.
     */
    BKForegroundService service;
    ActivityController<MainActivity> screen;
    BKForegroundModule module;
    /**
     * True from a leave() that found no bound connection until the next comeBack(). It keeps
     * onRebind from running without an earlier onUnbind.
     */
    boolean unbound;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity and module run, so their location requests are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Android calls onServiceDisconnected only when the service's process dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Created before the activity, because the binder must be registered before anything
        // binds.
        service = Robolectric.buildService(BKForegroundService.class).create().get();
        // From here on, bindService for this component is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BKForegroundService.class),
                service.onBind(new Intent(app, BKForegroundService.class)));
        // setup() runs create, start, postCreate and resume, and makes the window visible.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Read after setup; getNativeModule returns the first registered module of the requested
        // class.
        ReactContext reactContext = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        module = reactContext.getNativeModule(BKForegroundModule.class);
    }

    /** The screen is closed, so its registrations do not reach the next test. */
    @After
    public void close() {
        screen.close();
    }

    /** A GPS fix, the clock moved on first so that the provider does not drop it for time. */
    void fix(double latitude, double longitude) throws InterruptedException {
        fixWhilePostsRun(latitude, longitude);
        awaitPosts();
    }

    void fixWhilePostsRun(double latitude, double longitude) {
        // Advances the shadow clock by 5 s and runs any tasks that fall due, so consecutive fixes
        // are at least 5 s apart in elapsed realtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both timestamps are taken after the advance, so each fix is newer than the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to the listeners registered for the GPS provider.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the callbacks posted to the main looper. Unlike fix(), this returns without waiting
        // for posts, so a test can fire fixes while a held post is still open.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every post under way is answered: OkHttp runs each call on a new, running thread. */
    static void awaitPosts() throws InterruptedException {
        // Counts only OkHttp call threads in the RUNNABLE state. A thread blocked reading a socket
        // is RUNNABLE in Java, so waiting for a reply counts, while the connection pool's thread
        // is excluded by name. Returns at once when no call thread is running.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("OkHttp ")
                && !thread.getName().contains("ConnectionPool") && thread.getState() == Thread.State.RUNNABLE)) {
            Thread.sleep(10);
        }
    }

    /** The user taps the stop action of the foreground notification; Android starts the service with its intent. */
    void tapStop() {
        // Needs a foreground notification with at least one action. The PendingIntent's saved
        // intent is the one Android would deliver.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Called directly with flags 0 and start id 1.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
    }

    /** The device's idle mode changes; gives the intent that the service was started with, or null. */
    Intent idleModeChanges() {
        // Cleared so that only a start caused by this broadcast is returned.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        // Delivers the broadcast to receivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** The screen goes to the background; Android calls onUnbind once the last client has unbound. */
    void leave() {
        // Runs the screen's pause and stop; any unbinding the screen does happens there.
        screen.pause().stop();
        // If any connection is still bound, for instance another client's, onUnbind is not called,
        // so unbound stays false.
        unbound = shadowOf(app).getBoundServiceConnections().isEmpty();
        if (unbound) {
            service.onUnbind(new Intent(app, BKForegroundService.class));
        }
    }

    /** The screen comes back and binds again; after onUnbind, Android calls onRebind. */
    void comeBack() {
        screen.restart().resume();
        // onRebind is called only when leave() called onUnbind; otherwise the return causes no
        // service call.
        if (unbound) {
            unbound = false;
            service.onRebind(new Intent(app, BKForegroundService.class));
        }
    }
}
