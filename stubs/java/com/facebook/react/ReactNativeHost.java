// Stand-in for React Native (not served; its JS engine and bridge cannot run on the JVM): called members only.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSIModulePackage;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    /** Made once, from getPackages(). */
    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            // Only the application and packages are used; developer support and the JS module name
            // play no part here.
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected JSIModulePackage getJSIModulePackage() {
        return null;
    }
}
