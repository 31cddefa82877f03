// Stand-in for react-native-navigation (not served; it needs React Native, which cannot run on the JVM): called members only.
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactApplication;

public class NavigationActivity extends Activity {
    /** Starts the React context, as the library does when its root view starts. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets no content view, unlike the library's activity, which builds its navigator layout
        // here.
        super.onCreate(savedInstanceState);
        ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
                .createReactContextInBackground();
    }
}
