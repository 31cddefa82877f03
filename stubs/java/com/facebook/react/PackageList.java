// Stand-in for React Native (not served; its JS engine and bridge cannot run on the JVM): called members only.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/** The autolinked packages: none in this build. */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * The generated list always includes MainReactPackage, which this stub leaves out.
     */
    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
