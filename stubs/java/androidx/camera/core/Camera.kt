/*
 * Stand-in for CameraX's camera objects (androidx.camera.core: Camera, CameraInfo, ZoomState,
 * CameraControl, CameraSelector, CameraFilter): the phone's camera cannot run here. A CameraInfo is
 * one lens of the stand-in device (see CameraStandIn), with its facing, focal length, AE fps ranges
 * and zoom range; only the members the project calls are here.
 */
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import android.util.Range
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** A camera bound by ProcessCameraProvider.bindToLifecycle. */
class Camera internal constructor(val cameraInfo: CameraInfo, val cameraControl: CameraControl)

/** One lens of the stand-in device. Tests build these and hand them to CameraStandIn.setLenses. */
class CameraInfo(
  val lensFacing: Int = CameraSelector.LENS_FACING_BACK,
  focalLength: Float = 4.38f,
  fpsRanges: List<Range<Int>> = listOf(Range(15, 30), Range(30, 30), Range(60, 60)),
  internal val minZoom: Float = 1f,
  internal val maxZoom: Float = 8f,
) {
  /** What Camera2CameraInfo.getCameraCharacteristic reads. */
  internal val characteristics: Map<CameraCharacteristics.Key<*>, Any> = mapOf(
    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS to floatArrayOf(focalLength),
    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES to fpsRanges.toTypedArray(),
  )
  private val zoom = MutableLiveData(ZoomState(1f.coerceIn(minZoom, maxZoom), minZoom, maxZoom))
  val zoomState: LiveData<ZoomState> get() = zoom

  /** Sets the zoom state at once on the main thread, else posts it there (as LiveData requires). */
  internal fun setZoom(ratio: Float) {
    val state = ZoomState(ratio, minZoom, maxZoom)
    if (Looper.myLooper() == Looper.getMainLooper()) zoom.value = state else zoom.postValue(state)
  }
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraControl internal constructor(private val info: CameraInfo) {
  /** Records the ratio; a ratio outside the lens's range fails the future as CameraX does. */
  fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
    if (ratio < info.minZoom || ratio > info.maxZoom) {
      return Futures.immediateFailedFuture(
        IllegalArgumentException("Requested zoomRatio $ratio is not within valid range [${info.minZoom}, ${info.maxZoom}]"),
      )
    }
    info.setZoom(ratio)
    CameraStandIn.zoomRatio = ratio
    return Futures.immediateFuture(null)
  }
}

/** Narrows the candidate cameras; the first one left is bound. */
fun interface CameraFilter {
  fun filter(cameraInfos: List<CameraInfo>): List<CameraInfo>
}

class CameraSelector private constructor(private val lensFacing: Int?, private val filters: List<CameraFilter>) {
  /** The lens facing filter, then each camera filter in order; the first camera left wins. */
  internal fun select(infos: List<CameraInfo>): CameraInfo =
    filters.fold(infos.filter { lensFacing == null || it.lensFacing == lensFacing }) { left, f -> f.filter(left) }
      .firstOrNull() ?: throw IllegalArgumentException("No available camera can be found")

  class Builder {
    private val filters = mutableListOf<CameraFilter>()
    fun addCameraFilter(filter: CameraFilter): Builder = apply { filters += filter }
    fun build(): CameraSelector = CameraSelector(null, filters.toList())
  }

  companion object {
    const val LENS_FACING_FRONT = 0
    const val LENS_FACING_BACK = 1
    @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK, emptyList())
  }
}
