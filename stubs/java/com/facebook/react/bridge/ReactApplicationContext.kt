// Stand-in for React Native's ReactApplicationContext (com.facebook.react.bridge). No JavaScript
// runs here: what React Native would send to JavaScript (device events through
// RCTDeviceEventEmitter, view events by their JavaScript names) reaches the listeners in
// [jsListeners], which stand for the JavaScript app.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.EventDispatcher
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(context: Context) : ReactContext(context) {
  override var currentActivity: Activity? = null

  var nativeModules: List<NativeModule> = emptyList()

  var viewManagers: List<ViewManager<*, *>> = emptyList()

  /** The JavaScript side: each call gets an event's name and its payload. */
  val jsListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

  override val eventDispatcher = EventDispatcher(this)

  fun sendToJS(name: String, payload: Any?) = jsListeners.forEach { it(name, payload) }

  /** A JavaScript module whose calls (e.g. `emit(name, data)`) go to [jsListeners]. */
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
        sendToJS(args[0] as String, args.getOrNull(1))
        null
      })

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    nativeModules.firstOrNull { nativeModuleInterface.isInstance(it) }?.let(nativeModuleInterface::cast)
}
