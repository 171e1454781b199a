// Stand-in for React Native's UIManagerHelper (com.facebook.react.uimanager): finds a view's event
// dispatcher and surface.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

object UIManagerHelper {
  @JvmStatic
  fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? =
    context.eventDispatcher

  /** The surface of the view's ThemedReactContext, or -1 for a view outside any surface. */
  @JvmStatic
  fun getSurfaceId(view: View): Int = (view.context as? ThemedReactContext)?.surfaceId ?: -1
}
