// Stand-in for React Native's DefaultReactActivityDelegate (com.facebook.react.defaults): the
// activity delegate that runs the main component with Fabric on or off.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String?,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
