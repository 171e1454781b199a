// Stand-in for React Native's MapBuilder (com.facebook.react.common).
package com.facebook.react.common

object MapBuilder {
  @JvmStatic fun <K, V> of(k1: K, v1: V): HashMap<K, V> = hashMapOf(k1 to v1)
}
