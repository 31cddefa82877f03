// Stand-in for Bugsnag (an error-reporting service, not served): plain, no key, no network.
package com.bugsnag.android;

import android.content.Context;

public class Configuration {
    private final ErrorTypes enabledErrorTypes = new ErrorTypes();

    /**
     * Ignores the context, where real Bugsnag reads settings such as the API key from the
     * manifest.
     */
    public static Configuration load(Context context) {
        return new Configuration();
    }

    public ErrorTypes getEnabledErrorTypes() {
        return enabledErrorTypes;
    }
}
