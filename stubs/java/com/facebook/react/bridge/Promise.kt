// Stand-in for React Native's Promise (com.facebook.react.bridge): the answer to a JavaScript call.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, throwable: Throwable?)
}
