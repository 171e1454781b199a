/*
 * Loads an ONNX model from the app's assets, checks that its input is a single-batch NHWC image
 * with three channels, and preallocates a bitmap, canvas, pixel array and float buffer sized to
 * that input. classify stretches each crop onto the bitmap, turns the pixels into interleaved
 * R,G,B floats in [-1, 1], runs the session under the shared OrtLock, and maps the highest-scoring
 * output index through LABELS. The scratch buffers are reused by every call, and only inference
 * sits inside the lock. close releases the session and recycles the scratch bitmap.
 */
package com.gardevo.anpr.scanner

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * ONNX-based vehicle paint colour classifier (14 classes: black, white,
 * grey, silver, blue, red, green, brown, beige, gold, bordeaux, yellow,
 * orange, violet).
 *
 * Pipeline: stretch-scale onto an NHWC `[1, H, W, 3]` float32
 * tensor with each pixel mapped from `[0, 255]` to `[-1, 1]`
 * (`(x / 127.5) − 1`). Inference is serialized via [OrtLock].
 */
class VehicleColorClassifier(
    context: Context,
    private val assetName: String = "car_color.onnx",
) : Closeable {

    data class Result(
        val label: String,
        val confidence: Float,
    )

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String
    private val outputName: String
    val inputWidth: Int
    val inputHeight: Int
    private val inputShape: LongArray

    /**
     * These fields are overwritten in full by each preprocess call and live outside OrtLock, so
     * concurrent classify calls on one instance share them.
     */
    private val scaledBitmap: Bitmap
    private val scaledCanvas: Canvas
    private val scaleMatrix: Matrix = Matrix()
    private val pixels: IntArray
    private val inputBuffer: FloatBuffer
    private val floatScratch: FloatArray

    init {
        val bytes = context.assets.open(assetName).use { it.readBytes() }
        session = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
            addXnnpack(emptyMap())
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }.use { env.createSession(bytes, it) }

        inputName = session.inputInfo.keys.first()
        val inputNodeInfo = session.inputInfo[inputName]!!.info as TensorInfo
        val inShape = inputNodeInfo.shape
        // The batch dimension may be fixed at 1 or dynamic (-1), and the last axis must be 3
        // colour channels.
        require(inShape.size == 4 && (inShape[0] == 1L || inShape[0] == -1L) && inShape[3] == 3L) {
            "Unexpected input shape ${inShape.toList()}; expected [N,H,W,3] NHWC."
        }
        // A dynamic (non-positive) height or width falls back to 224; for example, [-1, -1, -1, 3]
        // yields inputShape [1, 224, 224, 3].
        inputHeight = if (inShape[1] > 0) inShape[1].toInt() else 224
        inputWidth = if (inShape[2] > 0) inShape[2].toInt() else 224
        inputShape = longArrayOf(1, inputHeight.toLong(), inputWidth.toLong(), 3)
        outputName = session.outputInfo.keys.first()

        scaledBitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)
        scaledCanvas = Canvas(scaledBitmap)
        pixels = IntArray(inputWidth * inputHeight)
        floatScratch = FloatArray(inputWidth * inputHeight * 3)
        // Each float takes 4 bytes, so a 224x224 input needs 224*224*3*4 = 602,112 bytes.
        inputBuffer = ByteBuffer.allocateDirect(inputWidth * inputHeight * 3 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    }

    /** Classify the crop. Returns null if the model output is empty or the best index has no label. */
    fun classify(bitmap: Bitmap): Result? {
        preprocess(bitmap)
        val logits: FloatArray = synchronized(OrtLock) {
            OnnxTensor.createTensor(env, inputBuffer, inputShape).use { inputTensor ->
                session.run(mapOf(inputName to inputTensor)).use { results ->
                    // Output is [1, N] — copy the row out before the
                    // results close so the float array outlives the lock.
                    val output = results[0].value as Array<FloatArray>
                    output[0].copyOf()
                }
            }
        }
        if (logits.isEmpty()) return null
        var bestIdx = 0
        var bestLogit = logits[0]
        // The strict comparison keeps the lowest index when values tie.
        for (i in 1 until logits.size) {
            if (logits[i] > bestLogit) {
                bestLogit = logits[i]
                bestIdx = i
            }
        }
        val label = LABELS.getOrNull(bestIdx) ?: return null
        // The raw output value is clamped rather than normalised, so a negative winner reports 0
        // and anything above 1 reports 1.
        return Result(label, bestLogit.coerceIn(0f, 1f))
    }

    private fun preprocess(source: Bitmap) {
        // X and Y are scaled independently, so the aspect ratio is not kept; a 448x112 crop into
        // 224x224 gets scaleX 0.5 and scaleY 2.
        val scaleX = inputWidth.toFloat() / source.width
        val scaleY = inputHeight.toFloat() / source.height
        scaleMatrix.setScale(scaleX, scaleY)
        // Clears the previous crop so that transparent source pixels land on black instead of
        // stale data.
        scaledCanvas.drawColor(Color.BLACK)
        scaledCanvas.drawBitmap(source, scaleMatrix, null)
        scaledBitmap.getPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight)
        var i = 0
        for (p in pixels) {
            // Alpha is dropped and channels are written R, G, B per pixel to match NHWC; 0 maps to
            // -1, 255 to 1, and 128 to about 0.004.
            floatScratch[i++] = ((p shr 16 and 0xFF) * INV_127_5) - 1f
            floatScratch[i++] = ((p shr 8 and 0xFF) * INV_127_5) - 1f
            floatScratch[i++] = ((p and 0xFF) * INV_127_5) - 1f
        }
        // Rewinding before put writes from index 0, and rewinding after lets the tensor read the
        // buffer from its start.
        inputBuffer.rewind()
        inputBuffer.put(floatScratch)
        inputBuffer.rewind()
    }

    override fun close() {
        // Errors from closing the session are swallowed so the bitmap is still recycled.
        runCatching { session.close() }
        scaledBitmap.recycle()
    }

    companion object {
        // Maps [0, 255] to [-1, 1]: (x / 127.5) − 1.
        private const val INV_127_5: Float = 1f / 127.5f

        private const val TAG = "VehicleColorClassifier"

        // Order matches the model's output indices.
        private val LABELS: List<String> = listOf(
            "black", "white", "grey", "silver",
            "blue", "red", "green", "brown", "beige", "gold",
            "bordeaux", "yellow", "orange", "violet",
        )
    }
}
