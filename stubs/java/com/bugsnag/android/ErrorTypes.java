// Stand-in for Bugsnag (an error-reporting service, not served): plain, no key, no network.
package com.bugsnag.android;

public class ErrorTypes {
    private boolean ndkCrashes = true;

    public void setNdkCrashes(boolean ndkCrashes) {
        this.ndkCrashes = ndkCrashes;
    }
}
