/*
 * Supplies React Native with one BKForegroundModule built on the context it is handed, and with no
 * view managers. React Native calls both factories while it builds that context.
 */
package com.ralvalor.bkforproviders;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands BKForegroundModule to React Native; MainApplication adds it next to the autolinked packages.
 */
public class BKForegroundPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is made on each call, so each React context holds its own instance tied to
        // that context.
        return Collections.singletonList(new BKForegroundModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
