package com.gardevo.anpr.scanner

import kotlin.math.max
import kotlin.math.min

/**
 * One detected bounding box: a normalized [Rect] (0..1 of the frame or crop) and the model's
 * confidence in 0..1.
 */
data class Detection(val rect: Rect, val confidence: Float)

/**
 * Intersection-over-union of two [Rect]s in the same space. 0 when they don't overlap (or either
 * is degenerate/zero-area), 1 for identical boxes.
 */
fun Rect.iou(other: Rect): Float {
  val l = max(left, other.left)
  val t = max(top, other.top)
  val r = min(right, other.right)
  val b = min(bottom, other.bottom)
  val iw = (r - l)
  val ih = (b - t)
  /**
   * Touching or disjoint boxes give a non-positive extent, so they score 0.
   */
  if (iw <= 0f || ih <= 0f) return 0f
  val inter = iw * ih
  /**
   * Example: two 0.2x0.2 boxes sharing a 0.1x0.2 strip give inter 0.02, union 0.06, IoU 0.33.
   */
  val union = width * height + other.width * other.height - inter
  return if (union > 0f) inter / union else 0f
}
