package com.gardevo.anpr.scanner

import kotlin.math.max
import kotlin.math.min

/**
 * Decodes raw YOLO output tensors into [Rect] detections.
 *
 * Handles both YOLO output layouts:
 *  - `[1, C, N]` — channels-first
 *  - `[1, N, C]` — channels-last
 *
 * Detects which axis is the channel dimension by finding the one whose value
 * is a plausible channel count (5..256) rather than a proposal count.
 * The confidence is read from channel 4.
 *
 * If the output has 6 channels and at most 300 boxes, it is treated as
 * post-NMS detections carrying `[x1, y1, x2, y2, conf, cls]`.
 *
 * Coordinates are assumed normalized to `[0, 1]`. If a box's values exceed
 * `1.5` they are taken as input-pixel coordinates and divided by [inputSize].
 */
class YoloPostprocessor(
    private val inputSize: Int,
    private val nmsIou: Float = 0.45f,
) {

    /** Decode a flat output tensor given its shape. */
    fun decode(
        output: FloatArray,
        shape: IntArray,
        confidenceThreshold: Float,
    ): List<Detection> {
        val (numAnchors, numAttrs, anchorsOnLastAxis) = inferLayout(shape)

        // Post-NMS layout: 6 channels (x1,y1,x2,y2,conf,cls) with ≤ 300 anchors.
        val isPostNms = numAttrs == 6 && numAnchors <= 300
        val detections = ArrayList<Detection>()

        for (a in 0 until numAnchors) {
            // Only used for [1, N, C], where an anchor's channels are contiguous.
            val base = if (anchorsOnLastAxis) a else a * numAttrs

            // Channel c of anchor a in either layout.
            fun at(c: Int): Float =
                if (anchorsOnLastAxis) output[c * numAnchors + a] else output[base + c]

            // Only channel 4 is read as the score; any further channels are not consulted.
            val score = at(4)
            if (score < confidenceThreshold) continue
            val rect: Rect
            if (isPostNms) {
                // [x1, y1, x2, y2, conf, cls]
                val x1 = at(0)
                val y1 = at(1)
                val x2 = at(2)
                val y2 = at(3)
                // If any coordinate exceeds 1.5 the box is taken as pixels: with inputSize 640, x2
                // = 320 becomes 0.5.
                val scale = if (max(max(x1, y1), max(x2, y2)) > 1.5f) 1f / inputSize else 1f
                rect = Rect(clamp01(x1 * scale), clamp01(y1 * scale), clamp01(x2 * scale), clamp01(y2 * scale))
            } else {
                var cx = at(0)
                var cy = at(1)
                var w = at(2)
                var h = at(3)
                if (max(max(cx, cy), max(w, h)) > 1.5f) {
                    cx /= inputSize.toFloat()
                    cy /= inputSize.toFloat()
                    w /= inputSize.toFloat()
                    h /= inputSize.toFloat()
                }
                val halfW = w / 2f
                val halfH = h / 2f
                // Example: cx 0.5, w 0.2 gives x from 0.4 to 0.6 before clamping.
                rect = Rect(clamp01(cx - halfW), clamp01(cy - halfH), clamp01(cx + halfW), clamp01(cy + halfH))
            }

            // Clamping collapses boxes lying wholly outside [0, 1] to zero size; they are dropped
            // here.
            if (rect.width <= 0f || rect.height <= 0f) continue
            detections.add(Detection(rect, score))
        }

        // NMS runs on post-NMS outputs too.
        return nms(detections, nmsIou)
    }

    private fun inferLayout(shape: IntArray): Triple<Int, Int, Boolean> {
        require(shape.size == 3 && shape[0] == 1) {
            "Unexpected output rank: ${shape.toList()}"
        }
        val axisA = shape[1]
        val axisB = shape[2]
        // Candidate plausible channel-dim values — YOLO usually has numAttrs
        // in the single-digit-to-tens range. Anchor counts are typically >256; a post-NMS box
        // count may be smaller, so when both axes fall in 5..256 the smaller one is the channels.
        val aPlausible = axisA in 5..256 && (axisB !in 5..256 || axisB > axisA)
        val bPlausible = axisB in 5..256 && (axisA !in 5..256 || axisA >= axisB)
        return when {
            // Checked first, so a tie such as [1, 6, 6] is read as [1, N, C]; [1, 84, 8400] and
            // [1, 6, 100] go to the next branch, with anchors on the last axis.
            bPlausible -> Triple(axisA, axisB, /* anchorsOnLastAxis = */ false)
            aPlausible -> Triple(axisB, axisA, /* anchorsOnLastAxis = */ true)
            else -> error(
                "Cannot parse YOLO output shape ${shape.toList()} — expected one axis " +
                    "to be 5..256 (channels) and the other to be box count.",
            )
        }
    }

    private fun nms(boxes: List<Detection>, iouThreshold: Float): List<Detection> {
        if (boxes.size <= 1) return boxes
        // The sort is stable, so equal confidences keep decode order; a box is suppressed only
        // when its IoU strictly exceeds the threshold.
        val sorted = boxes.sortedByDescending { it.confidence }.toMutableList()
        val kept = ArrayList<Detection>()
        while (sorted.isNotEmpty()) {
            val head = sorted.removeAt(0)
            kept.add(head)
            sorted.removeAll { it.rect.iou(head.rect) > iouThreshold }
        }
        return kept
    }

    private fun clamp01(v: Float): Float = min(1f, max(0f, v))
}
