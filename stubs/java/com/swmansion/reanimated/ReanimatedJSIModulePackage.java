// Stand-in for Reanimated (not served; its JSI bindings need React Native's JS runtime): called members only.
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
