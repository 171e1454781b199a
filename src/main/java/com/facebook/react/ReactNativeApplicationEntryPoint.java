package com.facebook.react;

import android.content.Context;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

/**
 * Loads React Native when the application starts. React Native's Gradle plugin generates this
 * class into every app; this build has no such plugin, so the app holds it. The New Architecture
 * is loaded with the release level that the application set before.
 */
public class ReactNativeApplicationEntryPoint {
  public static void loadReactNative(Context context) {
    DefaultNewArchitectureEntryPoint.load();
  }
}
