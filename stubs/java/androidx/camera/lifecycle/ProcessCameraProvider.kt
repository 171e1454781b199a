/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): the phone's camera
 * cannot run here. It lists the stand-in lenses and binds use cases through CameraStandIn, which
 * delivers the frames.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraStandIn
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
  val availableCameraInfos: List<CameraInfo> get() = CameraStandIn.lenses

  /** Stops frame delivery; nothing stays bound. */
  fun unbindAll() = CameraStandIn.unbind()

  /** Binds to the camera the selector picks; the binding ends when [owner] is destroyed. */
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
    CameraStandIn.bind(owner, selector, useCases.toList())

  companion object {
    private val instance = ProcessCameraProvider()
    @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
  }
}
