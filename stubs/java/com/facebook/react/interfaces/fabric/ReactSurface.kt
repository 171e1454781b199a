// Stand-in for React Native's ReactSurface (com.facebook.react.interfaces.fabric): one running
// JavaScript component and the root view that it renders into.
package com.facebook.react.interfaces.fabric

import android.view.ViewGroup

interface ReactSurface {
  val moduleName: String
  val surfaceId: Int
  val view: ViewGroup
  val isRunning: Boolean

  fun start()

  fun stop()
}
