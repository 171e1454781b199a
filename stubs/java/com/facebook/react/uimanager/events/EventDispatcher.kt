// Stand-in for React Native's EventDispatcher (com.facebook.react.uimanager.events): sends a view's
// event to JavaScript under the name that the view managers export for it (`topX` ->
// registrationName).
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.ReactApplicationContext

class EventDispatcher(private val context: ReactApplicationContext) {
  fun dispatchEvent(event: Event<*>) {
    val name = event.getEventName()
    val jsName =
      context.viewManagers.firstNotNullOfOrNull { manager ->
        (manager.getExportedCustomDirectEventTypeConstants()?.get(name) as? Map<*, *>)
          ?.get("registrationName") as? String
      }
    context.sendToJS(jsName ?: name, event.getEventData())
  }
}
