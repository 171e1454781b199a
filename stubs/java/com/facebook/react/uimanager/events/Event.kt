// Stand-in for React Native's Event (com.facebook.react.uimanager.events): an event of one view,
// with its native name and its payload.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
  abstract fun getEventName(): String

  open fun getEventData(): WritableMap? = null
}
