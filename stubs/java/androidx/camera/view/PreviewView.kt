/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view): the phone's camera cannot run here.
 * A FrameLayout whose child ImageView shows each frame the stand-in camera delivers, set on the
 * main looper.
 */
package androidx.camera.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
  enum class ScaleType { FILL_CENTER }
  enum class ImplementationMode { PERFORMANCE }

  var scaleType: ScaleType = ScaleType.FILL_CENTER
  var implementationMode: ImplementationMode = ImplementationMode.PERFORMANCE

  /** FILL_CENTER: the frame fills the view, centred and cropped. */
  private val image = ImageView(context).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
  }
  private val main = Handler(Looper.getMainLooper())

  init {
    addView(image)
  }

  val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { frame ->
    main.post { image.setImageBitmap(frame) }
  }
}
