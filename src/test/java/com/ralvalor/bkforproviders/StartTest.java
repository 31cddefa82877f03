/*
 * Checks the launch done by HostedApp: that the application class comes from the manifest, that a
 * dialog is showing, the module's JavaScript name, and that two clients hold bindings to the
 * service.
 */
package com.ralvalor.bkforproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends HostedApp {

    @Test
    public void appStartsWithSplashModuleAndBoundService() {
        assertTrue(app instanceof MainApplication);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("BKForegroundManager", module.getName());
        // the module and the screen
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }
}
