// Stand-in for React Native's ReactContext (com.facebook.react.bridge): a Context that also reaches
// the current activity, the native modules, the JavaScript modules and the event dispatcher.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.events.EventDispatcher

abstract class ReactContext(base: Context) : ContextWrapper(base) {
  abstract val currentActivity: Activity?

  abstract val eventDispatcher: EventDispatcher

  abstract fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T

  abstract fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T?
}
