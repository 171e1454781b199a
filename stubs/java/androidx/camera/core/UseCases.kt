/*
 * Stand-in for CameraX's use cases (androidx.camera.core: UseCase, Preview, ImageAnalysis,
 * ImageProxy): the phone's camera cannot run here. The frames come from CameraStandIn's delivery
 * thread; only the members the project calls are here, plus what a test reads (the Preview's
 * capture request options, the ImageAnalysis resolution).
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

abstract class UseCase

class Preview private constructor(
  /** The Camera2 capture request options set through Camera2Interop.Extender. */
  val captureRequestOptions: Map<CaptureRequest.Key<*>, Any?>,
) : UseCase() {
  @Volatile internal var provider: SurfaceProvider? = null

  fun setSurfaceProvider(provider: SurfaceProvider?) {
    this.provider = provider
  }

  /** Where the stand-in shows each frame (CameraX hands a Surface here; the stand-in a Bitmap). */
  fun interface SurfaceProvider {
    fun onFrame(frame: Bitmap)
  }

  class Builder {
    internal val captureRequestOptions = LinkedHashMap<CaptureRequest.Key<*>, Any?>()
    fun build(): Preview = Preview(captureRequestOptions.toMap())
  }
}

class ImageAnalysis private constructor(
  /** Size of the analysed frames before rotation: the resolution strategy's bound size. */
  val resolution: Size,
  internal val rotationEnabled: Boolean,
) : UseCase() {
  @Volatile var targetRotation: Int = Surface.ROTATION_0
  @Volatile internal var target: Pair<Executor, Analyzer>? = null

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    target = executor to analyzer
  }

  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  class Builder {
    private var selector: ResolutionSelector? = null
    private var rotationEnabled = false
    fun setResolutionSelector(selector: ResolutionSelector): Builder = apply { this.selector = selector }
    /** The stand-in always keeps only the latest frame. */
    fun setBackpressureStrategy(strategy: Int): Builder = this
    /** The stand-in always gives RGBA (ARGB_8888 bitmaps). */
    fun setOutputImageFormat(format: Int): Builder = this
    fun setOutputImageRotationEnabled(enabled: Boolean): Builder = apply { rotationEnabled = enabled }
    /** Without a resolution strategy CameraX analyses 640x480. */
    fun build(): ImageAnalysis =
      ImageAnalysis(selector?.resolutionStrategy?.boundSize ?: Size(640, 480), rotationEnabled)
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
    const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
  }
}

/** One analysed frame: [frame] at the analysis resolution, turned by [rotationDegrees] on output. */
class ImageProxy internal constructor(
  private val frame: Bitmap,
  private val rotationDegrees: Int,
  private val onClose: (ImageProxy) -> Unit,
) : AutoCloseable {
  @Volatile private var closed = false
  val width: Int get() = if (rotationDegrees % 180 == 0) frame.width else frame.height
  val height: Int get() = if (rotationDegrees % 180 == 0) frame.height else frame.width

  /** A new ARGB_8888 bitmap each call, turned clockwise by the rotation. */
  fun toBitmap(): Bitmap {
    check(!closed) { "Image is already closed" }
    val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
    val bounds = RectF(0f, 0f, frame.width.toFloat(), frame.height.toFloat()).also { m.mapRect(it) }
    m.postTranslate(-bounds.left, -bounds.top)
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(out).drawBitmap(frame, m, null)
    return out
  }

  override fun close() {
    if (closed) return
    closed = true
    onClose(this)
  }
}
