// Stand-in for React Native's ReactHostImpl (com.facebook.react.runtime). React Native's runtime is
// bound to native libraries built for Android and runs no JavaScript here: this host builds one
// ReactApplicationContext from its packages (their native modules, initialized, and view
// managers), follows the host activity and hands out surfaces whose root view the JavaScript app
// would render into.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.interfaces.fabric.ReactSurface

class ReactHostImpl(
  private val context: Context,
  val reactPackages: List<ReactPackage>,
) : ReactHost {
  private var reactContext: ReactApplicationContext? = null
  private var nextSurfaceId = 1

  override val currentReactContext: ReactApplicationContext?
    get() = reactContext

  /** Creates the context, its native modules and view managers on first use. */
  private fun start(): ReactApplicationContext =
    reactContext
      ?: ReactApplicationContext(context.applicationContext).also { ctx ->
        ctx.nativeModules = reactPackages.flatMap { it.createNativeModules(ctx) }
        ctx.viewManagers = reactPackages.flatMap { it.createViewManagers(ctx) }
        ctx.nativeModules.forEach { it.initialize() }
        reactContext = ctx
      }

  override fun onHostResume(activity: Activity?) {
    start().currentActivity = activity
  }

  override fun onHostPause(activity: Activity?) {}

  override fun onHostDestroy(activity: Activity?) {
    reactContext?.let { if (it.currentActivity === activity) it.currentActivity = null }
  }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface {
    start()
    return Surface(moduleName, nextSurfaceId++, FrameLayout(context))
  }

  /** Invalidates the native modules and drops the context. */
  override fun destroy() {
    reactContext?.nativeModules?.forEach { it.invalidate() }
    reactContext = null
  }

  private class Surface(
    override val moduleName: String,
    override val surfaceId: Int,
    override val view: ViewGroup,
  ) : ReactSurface {
    override var isRunning = false
      private set

    override fun start() {
      isRunning = true
    }

    override fun stop() {
      isRunning = false
    }
  }
}
