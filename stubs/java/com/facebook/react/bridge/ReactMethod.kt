// Stand-in for React Native's ReactMethod (com.facebook.react.bridge): marks a method that
// JavaScript may call.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
