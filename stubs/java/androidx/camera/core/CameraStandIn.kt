/*
 * CameraStandIn: the control object of the CameraX stand-in (androidx.camera): the phone's camera
 * cannot run here. It holds the device's lenses and the frame source (image files of a folder in
 * name order, or bitmaps a test hands over), runs each binding that ProcessCameraProvider makes on
 * a delivery thread of its own, and tells the start and the tests what is bound and how many
 * frames reached the analyser. reset() puts it back as it starts: one back lens, no frames.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.RejectedExecutionException

object CameraStandIn {
  const val DEFAULT_FRAME_INTERVAL_MS = 33L
  private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "bmp")

  private val lock = Any()
  /** Fed frames not yet produced, in order: a File (decoded when its turn comes) or a Bitmap. */
  private val sources = ArrayDeque<Any>()
  private var delivery: Delivery? = null
  /** Counts up on reset, so frames closed after it are not counted. */
  private var epoch = 0

  @Volatile var lenses: List<CameraInfo> = listOf(CameraInfo()); private set
  /** Time between two produced frames. */
  @Volatile var frameIntervalMs = DEFAULT_FRAME_INTERVAL_MS
  /** The last ratio CameraControl.setZoomRatio accepted, or null. */
  @Volatile var zoomRatio: Float? = null; internal set
  /** Frames handed to the analyser, frames it closed, and frames produced but never handed over. */
  @Volatile var framesDelivered = 0; private set
  @Volatile var framesClosed = 0; private set
  @Volatile var framesDropped = 0; private set

  val camera: Camera? get() = synchronized(lock) { delivery?.camera }
  val preview: Preview? get() = synchronized(lock) { delivery?.preview }
  val imageAnalysis: ImageAnalysis? get() = synchronized(lock) { delivery?.analysis }

  /** True once every fed frame has been produced and every frame handed to the analyser is closed. */
  val allFramesDone: Boolean get() = synchronized(lock) {
    val d = delivery
    sources.isEmpty() && (d == null || (!d.producing && d.waiting == null)) && framesDelivered == framesClosed
  }

  fun setLenses(vararg infos: CameraInfo) {
    lenses = infos.toList()
  }

  /** Queues the image files of [dir] in file-name order; returns how many. */
  fun feedFolder(dir: File): Int {
    val files = dir.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in IMAGE_EXTENSIONS }.sortedBy { it.name }
    synchronized(lock) { sources.addAll(files) }
    return files.size
  }

  /** Queues [bitmaps] in order; they are read, never recycled. */
  fun feed(bitmaps: List<Bitmap>) {
    synchronized(lock) { sources.addAll(bitmaps) }
  }

  fun reset() {
    unbind()
    synchronized(lock) {
      sources.clear()
      epoch++
      framesDelivered = 0
      framesClosed = 0
      framesDropped = 0
    }
    lenses = listOf(CameraInfo())
    frameIntervalMs = DEFAULT_FRAME_INTERVAL_MS
    zoomRatio = null
  }

  /** One binding at a time: a new bind replaces the previous one. */
  internal fun bind(owner: LifecycleOwner, selector: CameraSelector, useCases: List<UseCase>): Camera {
    require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to bind to a destroyed lifecycle" }
    val info = selector.select(lenses)
    unbind()
    val d = synchronized(lock) {
      Delivery(
        Camera(info, CameraControl(info)),
        useCases.filterIsInstance<Preview>().firstOrNull(),
        useCases.filterIsInstance<ImageAnalysis>().firstOrNull(),
        epoch,
      ).also { delivery = it }
    }
    owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) stop(d) })
    d.start()
    return d.camera
  }

  internal fun unbind() {
    synchronized(lock) { delivery }?.let { stop(it) }
  }

  /** Ends [d]'s delivery; a frame still waiting is dropped, the one with the analyser may still be closed. */
  private fun stop(d: Delivery) {
    synchronized(lock) {
      if (delivery !== d) return
      delivery = null
      d.stopped = true
      if (d.waiting != null) framesDropped++
      d.waiting = null
    }
    d.interrupt()
    if (Thread.currentThread() !== d) d.join(1000)
  }

  private fun handOver(d: Delivery, proxy: ImageProxy) {
    val (executor, analyzer) = d.analysis!!.target!!
    try {
      executor.execute { analyzer.analyze(proxy) }
    } catch (e: RejectedExecutionException) {
      proxy.close()
    }
  }

  /** KEEP_ONLY_LATEST: the frame waiting (if any) goes to the analyser once the last one is closed. */
  private fun closed(d: Delivery) {
    val next = synchronized(lock) {
      if (d.epoch != epoch) return
      framesClosed++
      d.busy = false
      if (d.stopped) null else d.waiting?.also { d.waiting = null; d.busy = true; framesDelivered++ }
    }
    next?.let { handOver(d, it) }
  }

  /** Produces one source frame each frame interval, in order, while bound. */
  private class Delivery(
    val camera: Camera,
    val preview: Preview?,
    val analysis: ImageAnalysis?,
    val epoch: Int,
  ) : Thread("CameraStandIn frames") {
    @Volatile var stopped = false
    // Guarded by lock: a source frame is being made, a frame is with the analyser, the frame waiting.
    var producing = false
    var busy = false
    var waiting: ImageProxy? = null

    init {
      isDaemon = true
    }

    override fun run() {
      while (!stopped) {
        try {
          sleep(frameIntervalMs)
        } catch (e: InterruptedException) {
          return
        }
        val source = synchronized(lock) { if (stopped) null else sources.removeFirstOrNull()?.also { producing = true } } ?: continue
        val proxy = try {
          produce(source)
        } catch (t: Throwable) {
          Log.w("CameraStandIn", "frame not produced: ${t.message}")
          null
        }
        val next = synchronized(lock) {
          producing = false
          when {
            proxy == null || stopped || analysis?.target == null -> { framesDropped++; null }
            busy -> { if (waiting != null) framesDropped++; waiting = proxy; null }
            else -> { busy = true; framesDelivered++; proxy }
          }
        }
        next?.let { handOver(this, it) }
      }
    }

    /** The source scaled to the analysis resolution, shown in the preview, turned on output. */
    private fun produce(source: Any): ImageProxy? {
      val src = (if (source is File) BitmapFactory.decodeFile(source.path) else source as Bitmap) ?: return null
      val size = analysis?.resolution ?: Size(640, 480)
      val frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
      Canvas(frame).drawBitmap(src, null, Rect(0, 0, size.width, size.height), Paint(Paint.FILTER_BITMAP_FLAG))
      if (source is File) src.recycle()
      preview?.provider?.onFrame(frame)
      val degrees = if (analysis?.rotationEnabled == true) analysis.targetRotation * 90 else 0
      return ImageProxy(frame, degrees) { closed(this) }
    }
  }
}
