package com.gardevo.anpr.scanner

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.util.Log
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp

/**
 * On-device licence-plate OCR backed by an ONNX model.
 *
 * Model contract:
 * - Input: uint8 [1, 64, 128, 3], RGB, channels-last, not normalized. The
 *   plate crop is stretched to fill the 128x64 input over a black background.
 * - Output: float scores per slot over the 37-char alphabet, where '_' is the
 *   pad char.
 */
class PlateOcr(context: Context) : Closeable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String

    // Reusable buffers so each inference avoids fresh allocations.
    private val scaledBitmap = Bitmap.createBitmap(INPUT_W, INPUT_H, Bitmap.Config.ARGB_8888)
    private val scaledCanvas = Canvas(scaledBitmap)
    private val pixels = IntArray(INPUT_W * INPUT_H)
    private val rgbScratch = ByteArray(INPUT_W * INPUT_H * 3)
    private val inputBuffer: ByteBuffer =
        ByteBuffer.allocateDirect(INPUT_W * INPUT_H * 3).order(ByteOrder.nativeOrder())
    private val inputShape = longArrayOf(1, INPUT_H.toLong(), INPUT_W.toLong(), 3)

    init {
        val modelBytes = context.assets.open(MODEL_ASSET).use { it.readBytes() }
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        session = options.use { env.createSession(modelBytes, it) }
        inputName = session.inputNames.first()
    }

    data class Result(val text: String, val meanConfidence: Float)

    /**
     * Runs OCR on a cropped license-plate bitmap.
     *
     * @return the decoded plate text and mean per-character confidence, or null
     *   if the crop is unusable, inference fails, or fewer than two characters
     *   were decoded.
     */
    fun recognize(crop: Bitmap): Result? {
        /**
         * The size check also keeps the scale divisors in preprocess above zero.
         */
        if (crop.isRecycled || crop.width < 4 || crop.height < 4) return null
        /**
         * Calls are serialized because preprocess overwrites this instance's shared bitmap, pixel
         * and input buffers.
         */
        return synchronized(OrtLock) {
            runCatching {
                preprocess(crop)
                OnnxTensor.createTensor(env, inputBuffer, inputShape, OnnxJavaType.UINT8).use { tensor ->
                    session.run(mapOf(inputName to tensor)).use { outputs ->
                        @Suppress("UNCHECKED_CAST")
                        val result = outputs[0].value as Array<Array<FloatArray>>
                        decode(result[0])
                    }
                }
            }.onFailure { err ->
                Log.w(TAG, "OCR failed: ${err.javaClass.simpleName}: ${err.message}")
            }.getOrNull()
        }
    }

    override fun close() {
        // Each close step is guarded, so the bitmap is still recycled if the session close throws.
        runCatching { session.close() }
        runCatching { scaledBitmap.recycle() }
    }

    // :: Internals ::

    private fun preprocess(crop: Bitmap) {
        // Clear first so transparent crop pixels blend over black, not over the previous crop.
        scaledCanvas.drawColor(Color.BLACK)
        // Aspect ratio is not kept: a 256x64 crop scales by 0.5 horizontally and 1.0 vertically.
        val m = Matrix().apply { setScale(INPUT_W / crop.width.toFloat(), INPUT_H / crop.height.toFloat()) }
        scaledCanvas.drawBitmap(crop, m, null)
        scaledBitmap.getPixels(pixels, 0, INPUT_W, 0, 0, INPUT_W, INPUT_H)
        var j = 0
        for (p in pixels) {
            // ARGB_8888 ints are 0xAARRGGBB; alpha is dropped and R, G, B are written
            // channels-last.
            rgbScratch[j++] = (p shr 16 and 0xFF).toByte()
            rgbScratch[j++] = (p shr 8 and 0xFF).toByte()
            rgbScratch[j++] = (p and 0xFF).toByte()
        }
        // Rewind first so put starts at index 0 and fills exactly the 128*64*3 bytes.
        inputBuffer.rewind()
        inputBuffer.put(rgbScratch)
        // put leaves the position at the end, so rewind again or the tensor would see no remaining
        // bytes.
        inputBuffer.rewind()
    }

    /**
     * Slot-wise greedy decode: argmax over the full alphabet per slot, skipping
     * slots where the model chose the '_' pad char. The first decoded character
     * is forced to the best-scoring letter (A..Z). Confidence is the mean softmax
     * probability of the chosen characters.
     */
    private fun decode(plate: Array<FloatArray>): Result? {
        val sb = StringBuilder(plate.size)
        var confSum = 0f
        var confCount = 0
        var firstCharSeen = false
        for (slot in plate) {
            // Find argmax over the full 37-char alphabet first.
            var argmax37 = 0
            var maxV = slot[0]
            for (i in 1 until slot.size) {
                if (slot[i] > maxV) { maxV = slot[i]; argmax37 = i }
            }
            // Pad slots add neither a character nor a confidence term.
            if (ALPHABET[argmax37] != PAD_CHAR) {
                var ch = argmax37
                // The first character is restricted to letters.
                if (!firstCharSeen) {
                    // The first non-pad slot takes the best letter even when a digit scored
                    // higher, and its confidence uses that letter's lower probability.
                    ch = LETTER_START; var maxLetter = slot[LETTER_START]
                    for (i in LETTER_START + 1..LETTER_END) {
                        if (slot[i] > maxLetter) { maxLetter = slot[i]; ch = i }
                    }
                    firstCharSeen = true
                }
                sb.append(ALPHABET[ch])
                // softmax probability of just the chosen class
                var denom = 0f
                // Subtracting maxV keeps every exponent at or below zero, so nothing overflows.
                // Scores [2, 1, 0] with index 0 chosen give 1 / (1 + 0.368 + 0.135) = 0.665.
                for (v in slot) denom += exp(v - maxV)
                confSum += exp(slot[ch] - maxV) / denom
                confCount++
            }
        }
        if (confCount < 2) return null
        return Result(sb.toString(), confSum / confCount)
    }

    companion object {
        private const val TAG = "PlateOcr"
        private const val MODEL_ASSET = "cct_xs_v2_global.onnx"
        private const val INPUT_H = 64
        private const val INPUT_W = 128
        private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_"
        private const val PAD_CHAR = '_'
        /**
         * These indices must match ALPHABET if it changes.
         */
        private const val LETTER_START = 10  // index of 'A'
        private const val LETTER_END = 35    // index of 'Z'
    }
}
