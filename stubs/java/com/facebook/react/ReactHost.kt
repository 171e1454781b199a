// Stand-in for React Native's ReactHost (com.facebook.react): the runtime that holds the React
// context, follows the host activity and creates surfaces for JavaScript components.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.fabric.ReactSurface

interface ReactHost {
  val currentReactContext: ReactContext?

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface

  fun destroy()
}
