// Stand-in for Expo's ApplicationLifecycleDispatcher (expo.modules): hands the application's
// creation and configuration changes to the Expo modules' lifecycle listeners. No Expo module is
// linked in this build, so the list starts empty.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ApplicationLifecycleDispatcher {
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
