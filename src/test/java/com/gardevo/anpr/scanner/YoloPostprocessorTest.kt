/*
 * Checks that YoloPostprocessor.decode turns a flat model output and its shape into detections
 * above a confidence threshold. Each detection is a normalized left, top, right, bottom rect with
 * a confidence. The cases are channels-first, channels-last, post-NMS rows in pixels or
 * normalized, suppression of overlapping boxes, and shapes it cannot read.
 */
package com.gardevo.anpr.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class YoloPostprocessorTest {
    private val post = YoloPostprocessor(inputSize = 640)

    /**
     * Compares each edge within 1e-4, since float arithmetic is inexact.
     */
    private fun assertRect(expected: Rect, actual: Rect) =
        listOf(expected.left to actual.left, expected.top to actual.top, expected.right to actual.right, expected.bottom to actual.bottom)
            .forEach { (e, a) -> assertEquals(e, a, 1e-4f) }

    @Test
    fun decodesChannelsFirstAndChannelsLast() {
        val n = 300
        val first = FloatArray(5 * n)
        // Anchor 7: cx 0.5, cy 0.5, w 0.2, h 0.1, conf 0.9; channel c of anchor a at c * n + a.
        floatArrayOf(0.5f, 0.5f, 0.2f, 0.1f, 0.9f).forEachIndexed { c, v -> first[c * n + 7] = v }
        // Centre 0.5 with width 0.2 gives left 0.4 and right 0.6. Height 0.1 gives top 0.45 and
        // bottom 0.55. All other anchors have confidence 0.
        val a = post.decode(first, intArrayOf(1, 5, n), 0.5f).single()
        assertRect(Rect(0.4f, 0.45f, 0.6f, 0.55f), a.rect)
        assertEquals(0.9f, a.confidence)

        // Eight rows of five; row 3 starts at index 15.
        val last = FloatArray(8 * 5)
        floatArrayOf(0.5f, 0.5f, 0.2f, 0.1f, 0.9f).copyInto(last, 3 * 5)
        assertRect(Rect(0.4f, 0.45f, 0.6f, 0.55f), post.decode(last, intArrayOf(1, 8, 5), 0.5f).single().rect)
    }

    @Test
    fun postNmsLayoutAndPixelCoordinates() {
        // [1, 2, 6] rows x1, y1, x2, y2, conf, cls: one in pixels (divided by 640), one normalized.
        val out = floatArrayOf(64f, 128f, 320f, 192f, 0.8f, 0f, 0.7f, 0.7f, 0.9f, 0.8f, 0.6f, 0f)
        val decoded = post.decode(out, intArrayOf(1, 2, 6), 0.5f)
        // The pixel row is divided by 640: 64 gives 0.1, 128 gives 0.2, 320 gives 0.5, 192 gives
        // 0.3.
        assertRect(Rect(0.1f, 0.2f, 0.5f, 0.3f), decoded[0].rect)
        assertRect(Rect(0.7f, 0.7f, 0.9f, 0.8f), decoded[1].rect)
    }

    @Test
    fun nmsKeepsTheStrongerOfOverlappingBoxes() {
        // The first two boxes are shifted by 0.01 and overlap almost fully (IoU about 0.9), so
        // only 0.9 survives. The third box does not touch them. The fourth is below the threshold.
        val out = floatArrayOf(
            0.5f, 0.5f, 0.2f, 0.1f, 0.6f,
            0.51f, 0.5f, 0.2f, 0.1f, 0.9f,
            0.2f, 0.2f, 0.2f, 0.1f, 0.7f,
            0.3f, 0.3f, 0.2f, 0.1f, 0.2f,
        )
        assertEquals(listOf(0.9f, 0.7f), post.decode(out, intArrayOf(1, 4, 5), 0.5f).map { it.confidence })
    }

    @Test
    fun rejectsShapesItCannotRead() {
        // A two-dimensional shape is rejected as an argument error. A [1, 3, 4] shape has neither
        // a dimension of 5 nor one of 6, so it fails as a state error.
        assertThrows(IllegalArgumentException::class.java) { post.decode(FloatArray(10), intArrayOf(2, 5), 0.5f) }
        assertThrows(IllegalStateException::class.java) { post.decode(FloatArray(12), intArrayOf(1, 3, 4), 0.5f) }
    }
}
