// Stand-in for React Native's NativeModule (com.facebook.react.bridge).
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}
