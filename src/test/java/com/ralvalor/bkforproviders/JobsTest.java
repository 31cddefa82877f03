package com.ralvalor.bkforproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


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
        leave();
        tapStop();
        assertFalse(updatesRequested());
    }

    @Test
    public void idleModeChangeKeepsServiceStartedWhileUpdatesRequested() {
        assertNull(idleModeChanges());

        module.initOnTheWay(tracking("http://localhost/route", 6));
        assertEquals(BKForegroundService.class.getName(), idleModeChanges().getComponent().getClassName());
    }
}
