/*
 * Checks MotorcyclePlateMerger, which joins two stacked detections of a two-row plate into one
 * box, and the exact-string counting of LockInGrouping. The case labels give the geometry limits:
 * row height, width ratio, centre offset, overlap, vertical gap and merged aspect ratio.
 */
package com.gardevo.anpr.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MotorcyclePlateMergerTest {
  private fun d(l: Float, t: Float, r: Float, b: Float, c: Float = 0.6f) = Detection(Rect(l, t, r, b), c)

  @Test
  fun stackedPairMergesIntoOneBoxSpanningBothRowsWithHigherConfidence() {
    val far = d(0.0f, 0.9f, 0.1f, 0.95f)
    // Lower row listed first; widths 0.2/0.18, gap 0.02, merged aspect 1.67.
    val out = MotorcyclePlateMerger.merge(
      listOf(d(0.41f, 0.47f, 0.59f, 0.52f, 0.8f), far, d(0.4f, 0.4f, 0.6f, 0.45f, 0.7f)),
    )
    // The merged box spans both rows, 0.4..0.6 by 0.4..0.52, and takes the higher confidence of
    // 0.8. It comes first, with the unrelated far detection after it.
    assertEquals(listOf(Detection(Rect(0.4f, 0.4f, 0.6f, 0.52f), 0.8f), far), out)
  }

  @Test
  fun pairsFailingAnyGeometryRuleStaySeparate() {
    val cases = mapOf(
      "row taller than 0.07" to listOf(d(0.35f, 0.3f, 0.65f, 0.375f), d(0.35f, 0.395f, 0.65f, 0.445f)),
      "width ratio 1.5" to listOf(d(0.35f, 0.4f, 0.65f, 0.45f), d(0.4f, 0.47f, 0.6f, 0.52f)),
      "centres 0.06 apart" to listOf(d(0.4f, 0.4f, 0.6f, 0.45f), d(0.46f, 0.47f, 0.66f, 0.52f)),
      "overlapping rows" to listOf(d(0.4f, 0.4f, 0.6f, 0.45f), d(0.4f, 0.44f, 0.6f, 0.49f)),
      "gap 0.04 over 0.035" to listOf(d(0.4f, 0.4f, 0.6f, 0.45f), d(0.4f, 0.49f, 0.6f, 0.54f)),
      "aspect 0.83" to listOf(d(0.45f, 0.4f, 0.55f, 0.45f), d(0.45f, 0.47f, 0.55f, 0.52f)),
      "aspect 5.8" to listOf(d(0.1f, 0.4f, 0.8f, 0.45f), d(0.1f, 0.47f, 0.8f, 0.52f)),
    )
    // Each failing pair must come back unchanged, and the rule name serves as the assertion
    // message.
    for ((rule, pair) in cases) assertEquals(rule, pair, MotorcyclePlateMerger.merge(pair))
  }

  @Test
  fun fewerThanTwoDetectionsReturnTheSameList() {
    val one = listOf(d(0.4f, 0.4f, 0.6f, 0.45f))
    // Fewer than two inputs return the very same list object, not a copy.
    assertSame(one, MotorcyclePlateMerger.merge(one))
    val none = emptyList<Detection>()
    assertSame(none, MotorcyclePlateMerger.merge(none))
  }

  @Test
  fun lockInGroupingCountsExactStrings() {
    // No normalization happens here, so variants in case or punctuation are counted apart.
    assertEquals(
      mapOf("AB12" to 2, "ab12" to 1, "AB-12" to 1),
      LockInGrouping(listOf("AB12", "ab12", "AB12", "AB-12")).eachCount(),
    )
  }
}
