package com.ralvalor.bkforproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;

public class JobsTest extends HostedApp {

    static String tracking(String url, int coordinatesLength) {
        return "{\"bookingId\":7,\"providerId\":3,\"pathCoordinatesApiUrl\":\"" + url + "\",\"ip\":\"203.0.113.5\","
                + "\"authorization\":\"Bearer token\",\"tracking\":true,\"smallestGPSDisplacement\":10,"
                + "\"coordinatesLength\":" + coordinatesLength + "}";
    }

    boolean updatesRequested() {
        return TrackingPreferences.isRequestingLocationUpdates(app);
    }

    @Test
    public void clockOutStopsForItsBookingOrWhenForced() {
        module.initOnTheWay(tracking("http://localhost/route", 6));
        module.initClockOut(8, false);
        assertTrue(updatesRequested());
        assertEquals(7, TrackingPreferences.getTrackingData(app).get("bookingId"));

        module.initClockOut(7, false);
        assertFalse(updatesRequested());
        assertTrue(TrackingPreferences.getTrackingData(app).isEmpty());

        module.initOnTheWay(tracking("http://localhost/route", 6));
        module.initClockOut(8, true);
        assertFalse(updatesRequested());
        assertTrue(TrackingPreferences.getTrackingData(app).isEmpty());
    }

    @Test
    public void notificationStopActionStopsTracking() {
        module.initOnTheWay(tracking("http://localhost/route", 6));
        screen.stop();
        service.onUnbind(new Intent(app, BKForegroundService.class));
        Notification notification = shadowOf(service).getLastForegroundNotification();

        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
        assertFalse(updatesRequested());
    }

    @Test
    public void idleModeChangeKeepsServiceStartedWhileUpdatesRequested() {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        module.initOnTheWay(tracking("http://localhost/route", 6));
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BKForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
