package com.ralvalor.bkforproviders;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Android's part, played by Robolectric: it launches MainApplication from the manifest, builds
 * BKForegroundService and registers its binder, grants location permission, then builds MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    Application app;
    BKForegroundService service;
    ActivityController<MainActivity> screen;
    ReactContext reactContext;
    BKForegroundModule module;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(BKForegroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BKForegroundService.class),
                service.onBind(new Intent(app, BKForegroundService.class)));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        module = reactContext.getNativeModule(BKForegroundModule.class);
    }
}
