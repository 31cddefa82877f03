// Stand-in for Bugsnag (an error-reporting service, not served): plain, no key, no network.
package com.bugsnag.android;

import android.content.Context;

/**
 * Real Bugsnag.start sets up crash capture and delivery; here both arguments are ignored.
 */
public final class Bugsnag {
    /** Nothing is reported from here. */
    public static void start(Context context, Configuration config) {
    }
}
