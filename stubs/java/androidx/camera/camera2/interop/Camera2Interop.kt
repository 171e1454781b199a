/*
 * Stand-in for CameraX's Camera2 interop (androidx.camera.camera2.interop): the phone's camera
 * cannot run here. Characteristics are read from the stand-in lens (CameraInfo); capture request
 * options are kept on the Preview so a test can read them.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import androidx.camera.core.CameraInfo
import androidx.camera.core.Preview

class Camera2CameraInfo private constructor(private val info: CameraInfo) {
  /** The lens's value for [key], or null when the lens does not advertise it. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = info.characteristics[key] as T?

  companion object {
    @JvmStatic fun from(cameraInfo: CameraInfo): Camera2CameraInfo = Camera2CameraInfo(cameraInfo)
  }
}

object Camera2Interop {
  class Extender(private val builder: Preview.Builder) {
    fun <T> setCaptureRequestOption(key: CaptureRequest.Key<T>, value: T): Extender = apply {
      builder.captureRequestOptions[key] = value
    }
  }
}
