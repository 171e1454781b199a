package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

/**
 * The autolinked packages. React Native's Gradle plugin generates this class into every app; this
 * build has no such plugin and no autolinked package, so the list is empty.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
