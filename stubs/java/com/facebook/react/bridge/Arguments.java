// Stand-in for React Native (not served; its JS engine and bridge cannot run on the JVM): called members only.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
