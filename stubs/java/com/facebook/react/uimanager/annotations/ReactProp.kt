// Stand-in for React Native's ReactProp (com.facebook.react.uimanager.annotations): marks a view
// manager's setter for the prop [name], with the value a prop takes when it is not given.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(
  val name: String,
  val defaultBoolean: Boolean = false,
  val defaultDouble: Double = 0.0,
)
