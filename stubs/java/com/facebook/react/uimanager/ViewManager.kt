// Stand-in for React Native's ViewManager and SimpleViewManager (com.facebook.react.uimanager): a
// view manager creates its native view for a React tag and sets the view's props through its
// @ReactProp setters, found by reflection; a prop that is not given takes the annotation's default.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  open fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? = null

  open fun onDropViewInstance(view: T) {}

  fun createView(reactTag: Int, reactContext: ThemedReactContext, props: Map<String, Any?>): T =
    createViewInstance(reactContext).also {
      it.id = reactTag
      updateProperties(it, props, withDefaults = true)
    }

  /** Sets the given props; with [withDefaults], every other prop takes its default. */
  fun updateProperties(view: T, props: Map<String, Any?>, withDefaults: Boolean = false) {
    for (setter in javaClass.methods) {
      val prop = setter.getAnnotation(ReactProp::class.java) ?: continue
      if (!withDefaults && prop.name !in props) continue
      val value = props[prop.name]
      val arg: Any =
        when (setter.parameterTypes[1]) {
          java.lang.Boolean.TYPE -> value as Boolean? ?: prop.defaultBoolean
          java.lang.Double.TYPE -> (value as Number?)?.toDouble() ?: prop.defaultDouble
          else -> error("Prop type of ${prop.name} is not supported")
        }
      setter.invoke(this, view, arg)
    }
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
