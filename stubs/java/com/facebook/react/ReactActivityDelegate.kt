// Stand-in for React Native's ReactActivityDelegate (com.facebook.react): loads the main component
// into a surface of the application's ReactHost and tells the host when the activity resumes,
// pauses and ends.
package com.facebook.react

import android.os.Bundle
import com.facebook.react.interfaces.fabric.ReactSurface

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  private val mainComponentName: String?,
) {
  var reactSurface: ReactSurface? = null
    private set

  open fun getMainComponentName(): String? = mainComponentName

  protected open val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    getMainComponentName()?.let { loadApp(it) }
  }

  /** Starts [appKey] in a new surface, which becomes the activity's content. */
  protected open fun loadApp(appKey: String) {
    val surface = reactHost.createSurface(activity!!, appKey, null)
    activity.setContentView(surface.view)
    surface.start()
    reactSurface = surface
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() {
    reactSurface?.stop()
    reactHost.onHostDestroy(activity)
  }
}
