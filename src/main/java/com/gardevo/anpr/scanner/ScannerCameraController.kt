package com.gardevo.anpr.scanner

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * CameraX wrapper for the armed scanner mode.
 *
 * Owns the Preview + ImageAnalysis use cases and dispatches every analysed
 * frame to [FrameHandler] as a [Bitmap].
 *
 * Resolution choice:
 *   - Normal: 1280x960 (4:3).
 *   - Low-res: 640x480 (4:3), enabled via [setLowResMode].
 *
 * Exposure + motion freeze:
 *   1. Force `CONTROL_AF_MODE_CONTINUOUS_VIDEO` via Camera2 interop.
 *   2. Pin the AE target FPS range to the highest range advertised by the
 *      device whose upper bound is at most 60; if none qualifies, use the
 *      range with the lowest upper bound.
 *
 * Camera selection:
 *   We enumerate the available back-facing [CameraInfo]s, read each one's
 *   [CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS] and pick
 *   the middle lens by focal length. We fall back to
 *   `DEFAULT_BACK_CAMERA` when introspection fails or at most one back
 *   lens is advertised.
 *
 * Frame dispatch:
 *   - `OUTPUT_IMAGE_FORMAT_RGBA_8888` so `ImageProxy.toBitmap()` sees a
 *     single-plane RGBA buffer.
 *   - `STRATEGY_KEEP_ONLY_LATEST` drops frames that arrive while the
 *     previous one is still being processed.
 *
 * Zoom:
 *   [setZoom] applies a CameraX zoom ratio live - no use-case rebind.
 *   The requested zoom is retained and re-applied after each bind.
 */
class ScannerCameraController(
    private val context: Context,
    private val previewView: PreviewView,
) {

    /** Receives every analysed frame as a [Bitmap]. The callback
     *  runs on the single-thread analyser executor - keep it bounded. */
    fun interface FrameHandler {
        fun onFrame(bitmap: Bitmap)
    }

    /**
     * Written from any caller thread and read in the main-executor callback of start, so it is
     * volatile. A zoom set before binding finishes is kept here.
     */
    @Volatile private var desiredZoom: Float = 1.0f

    /** Toggle for the low-resolution path. A new [start] call is needed
     *  to apply the change to the hardware pipeline. Default off. */
    @Volatile private var lowResMode: Boolean = false

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: Camera? = null
    private var orientationListener: OrientationEventListener? = null
    /**
     * One thread means frames reach the handler one at a time, in order. A slow handler delays
     * later frames; it never overlaps them.
     */
    private val analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Camera chosen by lens selection; used for the AE fps range lookup.
     *  Cleared by [stop]. */
    private var selectedCameraInfo: CameraInfo? = null

    /** Bind CameraX to [lifecycleOwner] with the given [handler]. Safe to
     *  call multiple times; the previous binding is unbound. */
    fun start(lifecycleOwner: LifecycleOwner, handler: FrameHandler) {
        // The listener below runs on the main thread, so every field it writes is set there.
        val future = ProcessCameraProvider.getInstance(context)
        val mainExecutor = ContextCompat.getMainExecutor(context)
        future.addListener({
            val provider = try {
                future.get()
            } catch (t: Throwable) {
                Log.e(TAG, "ProcessCameraProvider unavailable", t)
                // If the provider cannot be obtained, nothing is bound and the previous state is
                // left as it was.
                return@addListener
            }
            cameraProvider = provider

            // Pin to a single back lens if the device has more than one
            // advertised back-facing camera. With at most one back lens,
            // or when LENS_INFO_AVAILABLE_FOCAL_LENGTHS is not exposed,
            // we fall back to DEFAULT_BACK_CAMERA.
            val cameraSelector = pickMainBackLensSelector(provider)
                ?: CameraSelector.DEFAULT_BACK_CAMERA
            // This value is set by pickMainBackLensSelector as a side effect. When that call
            // returns early, the first back camera is used for the fps lookup.
            val chosenCamera = selectedCameraInfo
                ?: provider.availableCameraInfos.firstOrNull {
                    it.lensFacing == CameraSelector.LENS_FACING_BACK
                }

            // 1280x960 (4:3) default; 640x480 in low-res mode.
            val targetSize = if (lowResMode) Size(640, 480) else Size(1280, 960)
            val resolutionSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        targetSize,
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                    ),
                )
                .build()

            // Pin focus to continuous-video mode. Pair with the AE target
            // FPS range below to freeze exposure.
            val previewBuilder = Preview.Builder()
            Camera2Interop.Extender(previewBuilder).apply {
                setCaptureRequestOption(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                )
                // Null means no AE range override, so stock auto-exposure fps applies.
                pickMotionFpsRange(chosenCamera)?.let {
                    setCaptureRequestOption(
                        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        it,
                    )
                    Log.i(TAG, "motion-freeze: AE target fps range = $it")
                }
            }
            val preview = previewBuilder.build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .setOutputImageRotationEnabled(true)
                .build()
                .also { it.setAnalyzer(analyzerExecutor, FrameAnalyzer(handler)) }

            try {
                // Clears earlier use cases, so a repeat start replaces the binding rather than
                // adding to it.
                provider.unbindAll()
                val bound = provider.bindToLifecycle(
                    lifecycleOwner, cameraSelector, preview, analysis,
                )
                imageAnalysis = analysis
                camera = bound
                // Applied after binding because setZoom only stores the ratio while no camera is
                // bound.
                applyZoom(bound, desiredZoom)
                enableOrientationTracking()
            } catch (t: Throwable) {
                // A bind failure is only logged; start does not retry.
                Log.e(TAG, "Failed to bind camera use cases", t)
            }
        }, mainExecutor)
    }

    // -------- lens selection ------------------------------------------

    /**
     * Returns a [CameraSelector] pinned to the middle back lens by focal
     * length when the device exposes 2+ back cameras via CameraX, else
     * `null` (caller falls back to `DEFAULT_BACK_CAMERA`).
     */
    private fun pickMainBackLensSelector(provider: ProcessCameraProvider): CameraSelector? {
        data class Lens(val info: CameraInfo, val focal: Float)

        return try {
            val backInfos = provider.availableCameraInfos.filter {
                it.lensFacing == CameraSelector.LENS_FACING_BACK
            }
            /**
             * Returning null with zero or one back lens leaves selectedCameraInfo untouched.
             */
            if (backInfos.size <= 1) return null

            val lenses = backInfos.mapNotNull { info ->
                val focals: FloatArray? = runCatching {
                    Camera2CameraInfo.from(info).getCameraCharacteristic(
                        CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
                    )
                }.getOrNull()
                // Only the first advertised focal length is compared. Lenses that report none are
                // dropped.
                focals?.firstOrNull()?.let { Lens(info, it) }
            }
            if (lenses.isEmpty()) return null

            val sorted = lenses.sortedBy { it.focal }
            /**
             * Picks index size/2. For focals 2.2, 4.4 and 6.8 that is 4.4. With two lenses it
             * picks the longer one.
             */
            val midLens = sorted[sorted.size / 2]
            selectedCameraInfo = midLens.info

            /**
             * The filter keeps only the CameraInfo equal to the chosen lens.
             */
            CameraSelector.Builder()
                .addCameraFilter { infos ->
                    infos.filter { it == midLens.info }
                }
                .build()
        } catch (t: Throwable) {
            Log.w(TAG, "pickMainBackLensSelector failed; using DEFAULT_BACK_CAMERA: ${t.message}")
            null
        }
    }

    /**
     * Pick an AE target FPS range for the chosen lens. Strategy:
     * take the range with the highest upper bound (then highest lower
     * bound) among those capped at 60. If no such range exists, fall
     * back to the advertised range with the lowest upper bound.
     */
    private fun pickMotionFpsRange(chosen: CameraInfo?): Range<Int>? {
        val info = chosen ?: return null
        return try {
            val ranges: Array<Range<Int>>? = Camera2CameraInfo.from(info)
                .getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            // Null when the device does not expose the key, so no override is applied.
            ranges ?: return null
            // For [15,30], [30,30], [60,60] and [120,120] the result is [60,60]. Between [15,30]
            // and [30,30], the tie on upper is broken by lower, so [30,30] wins. If every upper
            // bound is above 60, the range with the smallest upper bound is used.
            ranges
                .filter { it.upper <= 60 }
                .maxWithOrNull(compareBy({ it.upper }, { it.lower }))
                ?: ranges.minByOrNull { it.upper }
        } catch (t: Throwable) {
            Log.w(TAG, "AE fps-range introspection failed; using stock AE: ${t.message}")
            null
        }
    }

    /**
     * Takes effect only on the next start.
     */
    fun setLowResMode(value: Boolean) {
        lowResMode = value
    }

    /** Set zoom ratio live. No-op if the camera is not yet bound; the
     *  last value is applied as soon as [start] completes. */
    fun setZoom(ratio: Float) {
        desiredZoom = ratio
        camera?.let { applyZoom(it, ratio) }
    }

    private fun applyZoom(cam: Camera, ratio: Float) {
        // zoomState may not have a value yet, so 1 to 10 is assumed. For example, 15 is clamped to
        // 10, or to the device maximum once known.
        val state = cam.cameraInfo.zoomState.value
        val min = state?.minZoomRatio ?: 1f
        val max = state?.maxZoomRatio ?: 10f
        val clamped = ratio.coerceIn(min, max)
        try {
            cam.cameraControl.setZoomRatio(clamped)
        } catch (t: Throwable) {
            Log.w(TAG, "setZoomRatio($clamped) failed: ${t.message}")
        }
    }

    private fun enableOrientationTracking() {
        // Repeat starts keep a single listener.
        if (orientationListener != null) return
        val listener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // Device orientation in degrees maps to the opposite Surface rotation. For
                // example, 100 gives ROTATION_270, and 330 or 20 give ROTATION_0.
                val rotation = when (orientation) {
                    in 45 until 135 -> Surface.ROTATION_270
                    in 135 until 225 -> Surface.ROTATION_180
                    in 225 until 315 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // Only the analysis output follows device rotation; the preview is not retargeted.
                imageAnalysis?.targetRotation = rotation
            }
        }
        // If no sensor is available, the listener is not stored, so the next start tries again.
        if (listener.canDetectOrientation()) {
            listener.enable()
            orientationListener = listener
        }
    }

    fun stop() {
        orientationListener?.disable()
        orientationListener = null
        // cameraProvider is still null if start never completed.
        cameraProvider?.unbindAll()
        imageAnalysis = null
        camera = null
        selectedCameraInfo = null
    }

    /** Stop + terminate the analyser executor. Call once when the view
     *  is disposed. */
    fun shutdown() {
        stop()
        // The executor is never recreated, so this instance cannot be restarted.
        analyzerExecutor.shutdown()
    }

    private class FrameAnalyzer(
        private val handler: FrameHandler,
    ) : ImageAnalysis.Analyzer {
        override fun analyze(image: ImageProxy) {
            try {
                val bitmap = image.toBitmap()
                // Runs synchronously. With KEEP_ONLY_LATEST, frames arriving meanwhile replace one
                // another.
                handler.onFrame(bitmap)
            } catch (t: Throwable) {
                Log.e(TAG, "Frame analysis failed", t)
            } finally {
                // The next frame is delivered only after this one is closed, so close runs even
                // when conversion or the handler throws.
                image.close()
            }
        }
    }

    companion object {
        private const val TAG = "ScannerCameraController"
    }
}
