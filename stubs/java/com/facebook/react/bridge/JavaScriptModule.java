// Stand-in for React Native (not served; its JS engine and bridge cannot run on the JVM): called members only.
package com.facebook.react.bridge;

/** An interface whose calls go to JavaScript. */
public interface JavaScriptModule {
}
