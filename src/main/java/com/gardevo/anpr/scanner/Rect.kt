package com.gardevo.anpr.scanner

/**
 * An axis-aligned box with float edges, normalized 0..1 of a frame or crop unless stated otherwise.
 */
data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
  val width: Float get() = right - left
  val height: Float get() = bottom - top
}
