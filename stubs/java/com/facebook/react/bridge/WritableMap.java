// Stand-in for React Native (not served; its JS engine and bridge cannot run on the JVM): called members only.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A plain map behind it. */
public class WritableMap {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public void putString(String key, String value) {
        map.put(key, value);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
