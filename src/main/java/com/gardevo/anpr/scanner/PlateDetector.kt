package com.gardevo.anpr.scanner

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import ai.onnxruntime.providers.NNAPIFlags
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * ONNX Runtime YOLO detector.
 *
 * EP ladder: NNAPI -> CPU(XNNPACK). The NNAPI attempt uses fp16, NCHW
 * layout and CPU_DISABLED; if session creation fails there, the ladder
 * falls through to XNNPACK on the CPU.
 */
class PlateDetector(
    context: Context,
    /** Execution-provider toggle: ALL/NNAPI/GPU = NNAPI->CPU ladder, CPU_ONLY = skip NNAPI. */
    val computeUnits: ComputeUnits = ComputeUnits.ALL,
    private val assetName: String = "yolo.onnx",
) : Closeable {
    /** Label of the execution provider the session was built on (NNAPI+XNNPACK or CPU(XNNPACK)). */
    val activeProviderLabel: String

    /** Which execution-provider ladder to build. */
    enum class ComputeUnits { ALL, NNAPI, GPU, CPU_ONLY }

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String
    private val outputName: String

    val inputWidth: Int
    val inputHeight: Int
    private val inputShape: LongArray

    /** Letterbox factors from the most recent preprocess(), used to map YOLO
     *  [0,1] boxes back to the source bitmap. 1.0 / 0 until first call. */
    var lbScale = 1f
        private set
    var lbPadX = 0f
        private set
    var lbPadY = 0f
        private set

    private val outputShape: IntArray

    private val inputBuffer: FloatBuffer
    private val floatScratch: FloatArray

    private val scaledBitmap: Bitmap
    private val scaledCanvas: Canvas
    private val scaleMatrix = Matrix()
    private val pixels: IntArray

    private val postprocessor: YoloPostprocessor

    init {
        // Read the model bytes from assets
        val modelBytes = context.assets.open(assetName).use { it.readBytes() }

        // EP ladder per the compute-units toggle. NNAPI here uses
        // CPU_DISABLED, so if NNAPI cannot take the graph session creation
        // fails and the ladder falls through to XNNPACK.
        val ladder: List<EpAttempt> = when (computeUnits) {
            ComputeUnits.ALL, ComputeUnits.NNAPI, ComputeUnits.GPU ->
                // GPU is treated as NNAPI; only CPU_ONLY skips the NNAPI attempt.
                listOf(NnapiAttempt, CpuAttempt)
            ComputeUnits.CPU_ONLY -> listOf(CpuAttempt)
        }

        var createdSession: OrtSession? = null
        var label = "CPU(XNNPACK)"

        for (attempt in ladder) {
            val opts = OrtSession.SessionOptions().apply {
                // Four intra-op worker threads
                setIntraOpNumThreads(4)

                // Full graph optimizations
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }
            try {
                when (attempt) {
                    NnapiAttempt -> {
                        opts.addNnapi(
                            java.util.EnumSet.of(
                                NNAPIFlags.USE_FP16,
                                NNAPIFlags.USE_NCHW,
                                NNAPIFlags.CPU_DISABLED,
                            )
                        )
                    }
                    CpuAttempt -> {}
                }
                // XNNPACK is appended on both rungs. On the NNAPI rung it is registered after
                // NNAPI, which is why that label reads "NNAPI+XNNPACK".
                opts.addXnnpack(emptyMap())
                createdSession = env.createSession(modelBytes, opts)
                label = when (attempt) {
                    NnapiAttempt -> "NNAPI+XNNPACK"
                    CpuAttempt -> "CPU(XNNPACK)"
                }
                android.util.Log.i(TAG, "ORT detector session built on $label")
                // The first rung that builds a session wins, and later rungs are never tried.
                break
            } catch (t: Throwable) {
                android.util.Log.w(TAG, "ORT EP attempt $attempt failed: ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                // The options are closed once the attempt ends, whether it built a session or not. A
                // close error is swallowed so the next rung still runs.
                runCatching { opts.close() }
            }
        }

        // This is null only when every rung threw. The last failure is logged but not rethrown.
        session = createdSession
            ?: throw IllegalStateException("Could not create ONNX Runtime session on any execution provider.")
        activeProviderLabel = label

        val inputInfo = session.inputInfo
        inputName = inputInfo.keys.first()
        val inTensorInfo = (inputInfo[inputName]!!.info as TensorInfo)
        val inShape = inTensorInfo.shape
        // The model must have a fixed batch of 1 and 3 channels in NCHW order. H and W are then
        // taken from the model.
        require(inShape.size == 4 && inShape[0] == 1L && inShape[1] == 3L) {
            "Unexpected input tensor shape ${inShape.toList()}; expected [1,3,H,W]"
        }
        inputHeight = inShape[2].toInt()
        inputWidth = inShape[3].toInt()
        inputShape = longArrayOf(1L, 3L, inputHeight.toLong(), inputWidth.toLong())

        val outputInfo = session.outputInfo
        outputName = outputInfo.keys.first()
        val outTensorInfo = (outputInfo[outputName]!!.info as TensorInfo)
        outputShape = outTensorInfo.shape.map { it.toInt() }.toIntArray()

        scaledBitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888)
        scaledCanvas = Canvas(scaledBitmap)
        pixels = IntArray(inputWidth * inputHeight)

        floatScratch = FloatArray(inputWidth * inputHeight * 3)
        // The buffer holds 3 float planes of 4 bytes each, so 640x640 needs 4,915,200 bytes.
        inputBuffer = ByteBuffer
            .allocateDirect(4 * inputWidth * inputHeight * 3)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

        postprocessor = YoloPostprocessor(inputWidth)
    }

    /** Runs YOLO once per frame and decodes the detections. */
    fun detect(bitmap: Bitmap, confidenceThreshold: Float): List<Detection> {
        preprocess(bitmap)

        // ORT calls are serialised through the shared lock
        val flatOutput: FloatArray
        val dim1: Int
        val dim2: Int
        synchronized(OrtLock) {
            // The results are closed when this block exits, so the output is copied into a plain
            // array before the lock is released.
            OnnxTensor.createTensor(env, inputBuffer, inputShape).use { tensor ->
                session.run(mapOf(inputName to tensor)).use { results ->
                    @Suppress("UNCHECKED_CAST")
                    val raw = results[0].value as Array<Array<FloatArray>>
                    // The output is read as [1, dim1, dim2] and flattened row-major. For example,
                    // 5x8400 gives 42000 floats.
                    dim1 = raw[0].size
                    dim2 = raw[0][0].size
                    val size = dim1 * dim2
                    val flat = FloatArray(size)

                    for (i in 0 until dim1) {
                        // Flatten row i into the output buffer
                        raw[0][i].copyInto(flat, i * dim2, 0, dim2)
                    }
                    flatOutput = flat
                }
            }
        }

        // Decoding runs outside the lock
        return postprocessor.decode(
            flatOutput,
            intArrayOf(1, dim1, dim2),
            confidenceThreshold
        )
    }

    /** Maps a box from YOLO's normalized [0,1] input space back to normalized
     *  [0,1] source-bitmap space, undoing the letterbox
     *  from the most recent preprocess() call. */
    fun yoloNormToSource(norm: Rect, sourceW: Int, sourceH: Int): Rect {
        // This uses the letterbox from the last preprocess(), so sourceW and sourceH must describe
        // the bitmap passed to the most recent detect().
        val iw = inputWidth.toFloat(); val ih = inputHeight.toFloat()
        val sw = sourceW.toFloat(); val sh = sourceH.toFloat()
        // Example: a 1920x1080 source into a 640x640 input gives s = 0.3333, padX = 0 and padY =
        // 140. A normalized y of 0.5 becomes 320 px, minus 140 is 180, divided by 0.3333 is 540,
        // and divided by 1080 is 0.5. Coordinates that land in the pad bands are clamped to the
        // image edge.
        fun fx(v: Float) = (((v * iw) - lbPadX) / lbScale / sw).coerceIn(0f, 1f)
        fun fy(v: Float) = (((v * ih) - lbPadY) / lbScale / sh).coerceIn(0f, 1f)
        return Rect(
            fx(norm.left), fy(norm.top), fx(norm.right), fy(norm.bottom),
        )
    }

    private fun preprocess(source: Bitmap) {
        // Plain aspect-preserving letterbox, recomputed once per frame for
        // the given source bitmap so detections can be mapped back to it.
        val s = minOf(inputWidth.toFloat() / source.width, inputHeight.toFloat() / source.height)
        lbScale = s
        // The dimension that limits the scale fills exactly, so its pad is 0. The other dimension
        // is centred.
        lbPadX = (inputWidth - source.width * s) / 2f
        lbPadY = (inputHeight - source.height * s) / 2f
        scaleMatrix.reset()
        scaleMatrix.setScale(s, s)
        // The translate is applied after the scale, so the pads are in input pixels.
        scaleMatrix.postTranslate(lbPadX, lbPadY)
        // The canvas is reused frame-to-frame; background must be explicitly
        // black so the pad regions are not stale pixels carried over from the
        // previous frame's draw.
        scaledCanvas.drawColor(android.graphics.Color.BLACK)
        scaledCanvas.drawBitmap(source, scaleMatrix, null)

        scaledBitmap.getPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight)

        val offsetG = inputWidth * inputHeight
        val offsetB = inputWidth * inputHeight * 2

        // This converts ARGB ints to planar RGB in [0,1] and drops alpha. For example, 0xFF804020
        // gives R = 128/255 ≈ 0.502, G ≈ 0.251 and B ≈ 0.125.
        for (i in pixels.indices) {
            val p = pixels[i]
            floatScratch[i] = ((p shr 16) and 0xFF) * INV_255
            floatScratch[offsetG + i] = ((p shr 8) and 0xFF) * INV_255
            floatScratch[offsetB + i] = (p and 0xFF) * INV_255
        }
        // Rewinding first makes the put start at 0. Rewinding again leaves position 0 so ORT reads
        // the whole buffer.
        inputBuffer.rewind()
        inputBuffer.put(floatScratch)
        inputBuffer.rewind()
    }

    override fun close() {
        // A failing session close does not prevent the bitmap from being recycled. The detector
        // must not be used after close().
        runCatching { session.close() }
        scaledBitmap.recycle()
    }

    private sealed interface EpAttempt
    private object NnapiAttempt : EpAttempt {
        override fun toString() = "NNAPI"
    }
    private object CpuAttempt : EpAttempt {
        override fun toString() = "CPU"
    }

    companion object {
        private const val TAG = "PlateDetector"
        private const val INV_255 = 1f / 255f
    }

}
