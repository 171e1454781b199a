// Stand-in for React Native's ThemedReactContext (com.facebook.react.uimanager): the context of the
// views of one surface, based on the activity and handing everything else to the application's
// ReactApplicationContext.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(
  val reactApplicationContext: ReactApplicationContext,
  base: Context,
  val moduleName: String?,
  val surfaceId: Int,
) : ReactContext(base) {
  override val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity

  override val eventDispatcher
    get() = reactApplicationContext.eventDispatcher

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    reactApplicationContext.getJSModule(jsInterface)

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    reactApplicationContext.getNativeModule(nativeModuleInterface)
}
