// Stand-in for react-native-navigation (not served; it needs React Native, which cannot run on the JVM): called members only.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

/**
 * Adds no start-up work, unlike the library's class.
 */
public abstract class NavigationApplication extends Application implements ReactApplication {
}
