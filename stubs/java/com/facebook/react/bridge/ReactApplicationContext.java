// Stand-in for React Native (not served; its JS engine and bridge cannot run on the JVM): called members only.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
