// Stand-in for React Native's ReactContextBaseJavaModule (com.facebook.react.bridge): a native
// module that keeps its ReactApplicationContext. The host calls initialize() once the module is
// created and invalidate() when it is torn down.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  override fun initialize() {}

  override fun invalidate() {}
}
