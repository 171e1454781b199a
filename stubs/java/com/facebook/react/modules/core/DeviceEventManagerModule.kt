// Stand-in for React Native's DeviceEventManagerModule (com.facebook.react.modules.core): only its
// RCTDeviceEventEmitter, the JavaScript module that takes device events.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
