package com.gardevo.anpr.scanner

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Merges vertically-stacked plate boxes into a single detection, so the two rows of a two-row
 * (motorcycle) plate become one plate candidate spanning both rows instead of two separate short
 * boxes. Boxes are merged only when their geometry looks like such a stacked pair.
 */
object MotorcyclePlateMerger {
  /**
   * Two candidate rows are considered stackable if their horizontal centres are within this
   * fraction of the larger box's width of each other.
   */
  private const val CENTRE_X_TOL = 0.25f

  /**
   * Largest per-box height (in the same normalised 0..1 units the detector emits) we'll merge.
   * Taller boxes are passed through untouched.
   */
  private const val MAX_ROW_HEIGHT_FRACTION = 0.07f

  /**
   * Largest allowed ratio of the wider box's width to the narrower box's width.
   */
  private const val WIDTH_RATIO_TOL = 1.4f

  /**
   * Maximum vertical gap between the two rows, as a fraction of their combined height.
   */
  private const val GAP_FRACTION = 0.35f

  /**
   * The merged box's own aspect ratio (width/height, normalised space) has to stay within this
   * band, otherwise the pair is not merged.
   */
  private const val MIN_MERGED_ASPECT = 1.2f
  private const val MAX_MERGED_ASPECT = 5.0f

  /**
   * Greedy pairing: each box merges with at most one later box, the first that fits, so input
   * order affects results. Output keeps the order of the first box in each pair.
   */
  fun merge(detections: List<Detection>): List<Detection> {
    // Returns the same list instance unchanged.
    if (detections.size < 2) return detections
    val consumed = BooleanArray(detections.size)
    val out = ArrayList<Detection>(detections.size)
    for (i in detections.indices) {
      if (consumed[i]) continue
      val a = detections[i]
      var merged: Detection? = null
      for (j in i + 1 until detections.size) {
        if (consumed[j]) continue
        val b = detections[j]
        val m = tryMerge(a, b) ?: continue
        merged = m
        consumed[j] = true
        break
      }
      out.add(merged ?: a)
      consumed[i] = true
    }
    return out
  }

  private fun tryMerge(a: Detection, b: Detection): Detection? {
    val upper: Detection
    val lower: Detection
    // On equal tops, a is treated as the upper row.
    if (a.rect.top <= b.rect.top) {
      upper = a
      lower = b
    } else {
      upper = b
      lower = a
    }
    val upperW = upper.rect.width
    val lowerW = lower.rect.width
    val upperH = upper.rect.height
    val lowerH = lower.rect.height

    if (upperH > MAX_ROW_HEIGHT_FRACTION || lowerH > MAX_ROW_HEIGHT_FRACTION) return null
    val wMax = max(upperW, lowerW)
    val wMin = min(upperW, lowerW)
    // The zero-width check runs before the division.
    if (wMin <= 0f || wMax / wMin > WIDTH_RATIO_TOL) return null

    val upperCx = (upper.rect.left + upper.rect.right) / 2f
    val lowerCx = (lower.rect.left + lower.rect.right) / 2f
    // Example: widths 0.2 and 0.18 allow centres up to 0.05 apart.
    if (abs(upperCx - lowerCx) > wMax * CENTRE_X_TOL) return null

    val gap = lower.rect.top - upper.rect.bottom
    // Overlapping rows are rejected. Example: two 0.05-high rows allow a gap of at most 0.035.
    if (gap < 0f || gap > (upperH + lowerH) * GAP_FRACTION) return null

    val mergedLeft = min(upper.rect.left, lower.rect.left)
    val mergedRight = max(upper.rect.right, lower.rect.right)
    val mergedTop = upper.rect.top
    val mergedBottom = lower.rect.bottom
    val mergedW = mergedRight - mergedLeft
    val mergedH = mergedBottom - mergedTop
    // Zero only when both rows and the gap have zero height. This guards the division below.
    if (mergedH <= 0f) return null
    // Example: width 0.2, height 0.05 + 0.02 + 0.05 = 0.12 gives 1.67, which is accepted.
    val mergedAR = mergedW / mergedH
    if (mergedAR < MIN_MERGED_ASPECT || mergedAR > MAX_MERGED_ASPECT) return null

    // Clamped so the result stays in 0..1. The merged box keeps the higher of the two confidences.
    return Detection(
      rect =
        Rect(
          mergedLeft.coerceIn(0f, 1f),
          mergedTop.coerceIn(0f, 1f),
          mergedRight.coerceIn(0f, 1f),
          mergedBottom.coerceIn(0f, 1f),
        ),
      confidence = max(upper.confidence, lower.confidence),
    )
  }
}
