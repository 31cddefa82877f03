// Stand-in for react-native-splash-screen (not served; it is a React Native library): shows a plain dialog.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    public static void show(Activity activity, boolean fullScreen) {
        // Shows on the calling thread; the library posts to the UI thread.
        new Dialog(activity, fullScreen ? android.R.style.Theme_NoTitleBar_Fullscreen : android.R.style.Theme_NoTitleBar)
                .show();
    }
}
