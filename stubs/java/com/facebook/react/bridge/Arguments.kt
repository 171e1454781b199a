// Stand-in for React Native's Arguments, WritableMap and WritableArray (com.facebook.react.bridge):
// maps and arrays for JavaScript, backed by plain Java collections (in insertion order).
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()

  @JvmStatic fun createArray(): WritableArray = WritableArray()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putInt(key: String, value: Int) = values.put(key, value)

  fun putDouble(key: String, value: Double) = values.put(key, value)

  fun putString(key: String, value: String?) = values.put(key, value)

  fun putNull(key: String) = values.put(key, null)

  fun putMap(key: String, value: WritableMap?) = values.put(key, value)

  fun putArray(key: String, value: WritableArray?) = values.put(key, value)

  /** The entries, nested maps and arrays turned into Java maps and lists. */
  fun toHashMap(): LinkedHashMap<String, Any?> =
    values.mapValuesTo(LinkedHashMap()) { (_, v) -> plain(v) }
}

class WritableArray {
  private val values = ArrayList<Any?>()

  fun pushMap(map: WritableMap?) = values.add(map)

  fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { plain(it) }
}

private fun plain(value: Any?): Any? =
  when (value) {
    is WritableMap -> value.toHashMap()
    is WritableArray -> value.toArrayList()
    else -> value
  }
