/*
 * Builds the React Native host for the navigation framework: the autolinked package list plus
 * BKForegroundPackage, developer support off, "index" as the JavaScript entry module and
 * Reanimated's JSI package. onCreate starts Bugsnag from its loaded configuration with NDK crash
 * capture turned off, then calls initPlugins.
 */
package com.ralvalor.bkforproviders;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import java.util.List;

public class MainApplication extends NavigationApplication {

  private final ReactNativeHost reactNativeHost = new NavigationReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new PackageList(this).getPackages();
      packages.add(new BKForegroundPackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected JSIModulePackage getJSIModulePackage() {
      return new ReanimatedJSIModulePackage();
    }
  };

  private static void initPlugins(Context context, ReactInstanceManager reactInstanceManager) {
    // no plugins to initialize
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Initialize BugSnag
    Configuration config = Configuration.load(this);
    // Only NDK crash capture is switched off; other error types keep their loaded settings.
    config.getEnabledErrorTypes().setNdkCrashes(false);
    Bugsnag.start(this, config);

    initPlugins(this, getReactNativeHost().getReactInstanceManager());
  }
}
