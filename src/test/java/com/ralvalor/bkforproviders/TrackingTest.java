/*
 * Drives BKForegroundModule as JavaScript would, feeds GPS fixes through HostedApp, and checks
 * four things. These are the settings TrackingPreferences stores, the GPS requests on the shadow
 * LocationManager, the events read back from the ReactNativeJS log, and the posts a MockWebServer
 * records. Each test starts from a fresh launch; tests that post shut their server down at the
 * end.
 */
package com.ralvalor.bkforproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TrackingTest extends HostedApp {

    /**
     * Builds the settings JSON. coordinatesLength sets the batch size: with 2, the second buffered
     * fix triggers a post of both. The ip key is the one the first test removes to check a missing
     * key.
     */
    static String tracking(String url, int coordinatesLength) {
        return "{\"bookingId\":7,\"providerId\":3,\"pathCoordinatesApiUrl\":\"" + url + "\",\"ip\":\"203.0.113.5\","
                + "\"authorization\":\"Bearer token\",\"tracking\":true,\"smallestGPSDisplacement\":10,"
                + "\"coordinatesLength\":" + coordinatesLength + "}";
    }

    boolean updatesRequested() {
        return TrackingPreferences.isRequestingLocationUpdates(app);
    }

    List<android.location.LocationRequest> gpsRequests() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    String lastEmit() {
        // The stub React context logs each JavaScript call under this tag, so the last entry is
        // the last event emitted. This throws if nothing was logged yet.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ReactNativeJS");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void onTheWayStoresSettingsAndRequestsUpdatesUnlessAKeyIsMissing() {
        // With the ip key removed, nothing is stored and no GPS request is made.
        module.initOnTheWay(tracking("http://localhost/route", 6).replace("\"ip\":\"203.0.113.5\",", ""));
        assertTrue(TrackingPreferences.getTrackingData(app).isEmpty());
        assertFalse(updatesRequested());
        assertTrue(gpsRequests().isEmpty());

        module.initOnTheWay(tracking("http://localhost/route", 6));
        assertEquals(Map.of("bookingId", 7, "providerId", 3, "pathCoordinatesApiUrl", "http://localhost/route", "ip", "203.0.113.5",
                "authorization", "Bearer token", "tracking", true, "smallestGPSDisplacement", 10, "coordinatesLength", 6),
                TrackingPreferences.getTrackingData(app));
        assertTrue(updatesRequested());
        // smallestGPSDisplacement 10 becomes the request's minimum update distance of 10 m.
        assertEquals(10f, gpsRequests().get(0).getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void fixReachesJavaScriptWithCurrentPointAndBufferedPath() throws Exception {
        module.initOnTheWay(tracking("http://localhost/route", 6));
        fix(1.5, 2.5);
        fix(1.6, 2.6);
        // coordinates holds the current point as [lat,lon,time]. path_coordinates lists the
        // buffered fixes as "lat,lon,time" strings; with a batch size of 6, both are still
        // buffered.
        assertTrue(lastEmit(), lastEmit().matches("RCTDeviceEventEmitter\\.emit\\[routeCoordinates, \\{coordinates=\\[1\\.6,2\\.6,\\d+], "
                + "path_coordinates=\\[\"1\\.5,2\\.5,\\d+\",\"1\\.6,2\\.6,\\d+\"]}]"));
    }

    @Test
    public void fullBatchIsPostedWithHeadersAndNotFoundTurnsTrackingOff() throws Exception {
        MockWebServer backend = new MockWebServer();
        // Answers are queued in order: the first batch gets a count, the second gets "Not found".
        backend.enqueue(new MockResponse().setBody("{\"response\":{\"data\":2}}"));
        backend.enqueue(new MockResponse().setBody("{\"response\":{\"data\":\"Not found\"}}"));
        module.initOnTheWay(tracking(backend.url("/route").toString(), 2));

        fix(1.5, 2.5);
        // One fix in a batch of 2 does not post.
        assertEquals(0, backend.getRequestCount());
        fix(1.6, 2.6);
        // Waits up to 5 s for the post that the second fix triggered.
        RecordedRequest post = backend.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        // Both headers come from the ip and authorization settings.
        assertEquals("203.0.113.5", post.getHeader("Ip"));
        assertEquals("Bearer token", post.getHeader("Authorization"));
        assertTrue(post.getBody().readUtf8().matches("\\{\"route_coordinates\":\\[\"1\\.5,2\\.5,\\d+\",\"1\\.6,2\\.6,\\d+\"]}"));
        // A numeric answer leaves tracking on.
        assertEquals(true, TrackingPreferences.getTrackingData(app).get("tracking"));

        fix(1.7, 2.7);
        fix(1.8, 2.8);
        // The third and fourth fixes form the second batch, and its "Not found" answer turns
        // tracking off in the stored settings.
        assertEquals(false, TrackingPreferences.getTrackingData(app).get("tracking"));
        backend.shutdown();
    }

    @Test
    public void fixBufferedWhileABatchIsUnderWayGoesInTheNextBatch() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        MockWebServer backend = new MockWebServer();
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Holds every post open until the latch is released.
                answer.await();
                return new MockResponse().setBody("{\"response\":{\"data\":2}}");
            }
        });
        module.initOnTheWay(tracking(backend.url("/route").toString(), 2));

        fix(1.5, 2.5);
        // The second fix triggers the first post, which now hangs. fix() would spin in awaitPosts
        // here, because the OkHttp thread stays RUNNABLE while it waits for the reply.
        fixWhilePostsRun(1.6, 2.6);
        // Arrives while the post [1.5, 1.6] is under way.
        fixWhilePostsRun(1.7, 2.7);
        answer.countDown();
        awaitPosts();
        fix(1.8, 2.8);
        backend.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest next = backend.takeRequest(5, TimeUnit.SECONDS);
        // The fix buffered during the held post, 1.7, goes out with 1.8 and is neither lost nor
        // sent twice.
        assertTrue(next.getBody().readUtf8().matches(".*\\[\"1\\.7,2\\.7,\\d+\",\"1\\.8,2\\.8,\\d+\"].*"));
        backend.shutdown();
    }

    @Test
    public void pausedFixesAreDroppedAndResumedOnesPosted() throws Exception {
        MockWebServer backend = new MockWebServer();
        backend.enqueue(new MockResponse().setBody("{\"response\":{\"data\":2}}"));
        module.initOnTheWay(tracking(backend.url("/route").toString(), 2));

        fix(1.4, 2.4);
        module.initPause();
        // While paused, the emitted path is empty, so the earlier 1.4 has been dropped as well.
        fix(1.5, 2.5);
        assertTrue(lastEmit().endsWith("path_coordinates=[]}]"));
        assertEquals(0, backend.getRequestCount());

        module.initResume();
        fix(1.7, 2.7);
        fix(1.8, 2.8);
        // After resuming, only 1.7 and 1.8 are posted; neither 1.4 nor 1.5 appears.
        assertTrue(backend.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().matches(".*\\[\"1\\.7,2\\.7,\\d+\",\"1\\.8,2\\.8,\\d+\"].*"));
        backend.shutdown();
    }

    @Test
    public void clockInTurnsTrackingOff() {
        module.initOnTheWay(tracking("http://localhost/route", 6));
        module.initClockIn();
        // Clocking in keeps the settings but sets tracking to false.
        assertEquals(false, TrackingPreferences.getTrackingData(app).get("tracking"));
    }

    @Test
    public void serviceIsForegroundWhileScreenIsAwayAndUpdatesRequested() {
        service.onUnbind(new Intent(app, BKForegroundService.class));
        // Without tracking, unbinding does not make the service foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The channel already exists by now and has no sound.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("tracking_channel").getSound());
        Intent located = new Intent("com.ralvalor.bkforproviders.broadcast");

        module.initOnTheWay(tracking("http://localhost/route", 6));
        leave();
        assertEquals("Location tracking", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // sendBroadcast returns false when no receiver is registered, so while the screen is away
        // nobody listens for this action.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(located));
        comeBack();
        // On return, the service leaves the foreground and its receiver is registered again.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(LocalBroadcastManager.getInstance(app).sendBroadcast(located));
    }

    @Test
    public void clockOutStopsForItsBookingOrWhenForced() {
        module.initOnTheWay(tracking("http://localhost/route", 6));
        // A different booking id without force keeps tracking and the stored settings.
        module.initClockOut(8, false);
        assertTrue(updatesRequested());
        assertEquals(7, TrackingPreferences.getTrackingData(app).get("bookingId"));

        module.initClockOut(7, false);
        assertFalse(updatesRequested());
        assertTrue(TrackingPreferences.getTrackingData(app).isEmpty());

        module.initOnTheWay(tracking("http://localhost/route", 6));
        // A forced clock-out stops tracking even for a booking id that does not match.
        module.initClockOut(8, true);
        assertFalse(updatesRequested());
        assertTrue(TrackingPreferences.getTrackingData(app).isEmpty());
    }

    @Test
    public void notificationStopActionStopsTracking() {
        module.initOnTheWay(tracking("http://localhost/route", 6));
        leave();
        // The stop action only exists while the service is foreground, hence leave() first.
        tapStop();
        assertFalse(updatesRequested());
    }

    @Test
    public void idleModeChangeKeepsServiceStartedWhileUpdatesRequested() {
        // While nothing is tracked, the idle broadcast starts no service.
        assertNull(idleModeChanges());

        module.initOnTheWay(tracking("http://localhost/route", 6));
        // While updates are requested, the broadcast starts BKForegroundService itself.
        assertEquals(BKForegroundService.class.getName(), idleModeChanges().getComponent().getClassName());
    }
}
