// Stand-in for Expo's ApplicationLifecycleListener (expo.modules.core.interfaces).
package expo.modules.core.interfaces

import android.app.Application
import android.content.res.Configuration

/**
 * Listener for application creation and configuration changes; both callbacks default to doing
 * nothing.
 */
interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}
