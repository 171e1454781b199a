package com.gardevo.anpr.scanner

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

/**
 * Native scanner view.
 *
 * Pipeline: CameraX frame → PlateDetector → MotorcyclePlateMerger → PlateTracker
 *           → per-track OCR → emit `tracks` and `plateLocked` events to JS.
 *
 * Inference runs on a single-thread executor. A "drop-if-busy" guard keeps only
 * the freshest frame in flight — frames that arrive while we're still scoring
 * the previous one are skipped.
 */
class HunterScannerView(private val reactContext: ReactContext) : FrameLayout(reactContext) {

  companion object {
    private const val TAG = "HunterScannerView"

    /**
     * The on-prefixed names are JS prop names. The top-prefixed names are what the events'
     * `getEventName` returns, so the two must stay paired.
     */
    @JvmField
    val TRACKS_JS_NAME = "onTracks"

    @JvmField
    val TRACKS_EVENT = "topTracks"

    @JvmField
    val PLATE_LOCKED_JS_NAME = "onPlateLocked"

    @JvmField
    val PLATE_LOCKED_EVENT = "topPlateLocked"

    /** Minimum source-space aspect ratio (w/h) a detection must have to pass the plate gate. */
    private const val MIN_PLATE_ASPECT_RATIO = 1.80f

    /** Maximum normalised area a detection may cover to pass the plate gate. */
    private const val MAX_PLATE_AREA_NORM = 0.12f

    /** Minimum number of votes for the top bucket before we lock. */
    private const val LOCK_MIN_VOTES = 2

    /** Minimum fraction of top-bucket reads required before locking. */
    private const val LOCK_MIN_SHARE = 0.35f

    /** Minimum bucket length required to lock or to save an eager crop. */
    private const val LOCK_MIN_LEN = 4

    /**
     * Minimum edge-density (mean horizontal gradient on sampled rows) for the
     * crop to be worth running OCR on. Crops below it are skipped.
     */
    private const val MIN_EDGE_DENSITY = 3.0

    /** Hard minimum crop width before OCR. */
    private const val MIN_CROP_WIDTH_PX = 32

    /** Minimum mean OCR confidence for a reading to enter the voting window. */
    private const val MIN_OCR_CONF = 0.04f

    /**
     * Confidence margin a new crop needs over the already-saved one to replace
     * it. At 0.12, a save with conf=0.34 is only replaced if a future crop hits
     * ≥ 0.46. Does NOT affect locks (those use [CONFIDENCE_REPLACE_MARGIN]).
     */
    private const val EAGER_CROP_UPGRADE_MARGIN = 0.12f

    /**
     * Per-track post-lock re-verification budget: the number of OCR reads after
     * LOCK during which a reading at ≥ current + [CONFIDENCE_REPLACE_MARGIN]
     * confidence replaces the lock. Once spent, the track is no longer OCR'd.
     */
    private const val POST_LOCK_VERIFY_BUDGET = 10

    /** Confidence margin required for a post-lock REPLACE. */
    private const val CONFIDENCE_REPLACE_MARGIN = 0.10f

    /**
     * The number of recent normalized readings per track that take part in the pre-lock vote.
     */
    private const val VOTE_WINDOW = 12

    /** Interval between track redraw emissions (≈30 fps). */
    private const val REDRAW_INTERVAL_MS = 33L

    /** YOLO confidence floor used while thermally throttled. */
    private const val THERMAL_LOW_THRESHOLD = 0.4f

    /**
     * YOLO confidence floor used when not throttled; kept low so ByteTrack's
     * stage-2 association has low-confidence candidates to re-match against.
     */
    private const val BYTETRACK_LOW_THRESHOLD = 0.35f

    /**
     * Logcat tag for aggregated metrics (p50/p95, EP, counts), logged at most
     * once every [METRICS_INTERVAL_MS].
     * Filter in logcat with: `HunterScannerMetrics:V '*:S'`.
     */
    private const val METRICS_TAG = "HunterScannerMetrics"
    private const val METRICS_INTERVAL_MS = 5_000L
  }

  private val previewView: PreviewView = PreviewView(reactContext).apply {
    scaleType = PreviewView.ScaleType.FILL_CENTER
    // PERFORMANCE = SurfaceView-backed preview.
    implementationMode = PreviewView.ImplementationMode.PERFORMANCE
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
  }

  /**
   * Opaque black overlay over the PreviewView while the camera starts. It is
   * faded out over 250 ms, 700 ms after the camera is started, and restored
   * when the camera stops.
   */
  private val startupOverlay: View = View(reactContext).apply {
    setBackgroundColor(Color.BLACK)
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    alpha = 1.0f
  }

  private var powerManager: PowerManager? = null

  private val controller = ScannerCameraController(reactContext, previewView)
  /**
   * One thread means tracker updates, OCR state changes and metrics from inference never overlap
   * each other.
   */
  private val inferenceExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  @Volatile
  private var detector: PlateDetector? = null

  @Volatile
  private var ocr: PlateOcr? = null

  @Volatile
  private var colorClassifier: VehicleColorClassifier? = null
  @Volatile private var colorInitFailed = false

  @Volatile private var initFailed = false
  private val inFlight = AtomicBoolean(false)

  /** Snapshot of YOLO's effective provider, known once after first detector init. */
  @Volatile private var activeProviderLabel: String = "unknown"

  private val tracker = PlateTracker()
  /**
   * Keyed by tracker id and pruned to the live ids on every inferred frame. Concurrent, since the
   * redraw loop reads it on the main thread while inference updates it.
   */
  private val ocrState = ConcurrentHashMap<Int, OcrTrackState>()

  @Volatile private var confidenceThreshold = 0.65f
  @Volatile private var active = true
  @Volatile private var released = false
  private var started = false

  // ## Frame-rate governor ##
  @Volatile private var lastInferenceMs = 0L
  /**
   * Tier intervals: 100 ms ≈ 10, 200 ms = 5, 400 ms = 2.5 and 1000 ms = 1 inference per second at
   * most.
   */
  private val fastIntervalMs = 100L
  private val slowIntervalMs = 200L
  private val idleIntervalMs = 400L
  private val deepIdleIntervalMs = 1000L
  @Volatile private var lastDetectionMs = 0L
  private val idleThresholdMs = 5_000L
  private val deepIdleThresholdMs = 30_000L

  // ## Thermal throttling ##
  @Volatile private var thermalThrottled = false
  @Volatile private var thermalEnabled = true
  @Volatile private var colorEnabled = true

  // API 29+ thermal listener — null on older OS, registered in startCamera.
  private val thermalListener: Any? by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      PowerManager.OnThermalStatusChangedListener { status ->
        thermalThrottled = thermalEnabled && status >= PowerManager.THERMAL_STATUS_MODERATE
        Log.i(TAG, "thermal status=$status throttled=$thermalThrottled")
      }
    } else null
  }

  /**
   * Uses tracker state and detection confidence ≥ 0.55, not `OcrTrackState.locked`. An empty list
   * returns false, so having no tracks never selects the slow tier.
   */
  private fun allTracksLocked(): Boolean {
    val tracks = lastTracksForRedraw
    if (tracks.isEmpty()) return false
    return tracks.all { it.state == TrackState.TRACKED && it.confidence >= 0.55f }
  }

  // ## Tracks cache for redraws without inference ##
  @Volatile private var lastTracksForRedraw: List<TrackedDetection> = emptyList()

  // ## Per-frame metrics for the ANPR logcat tag ##
  @Volatile private var mLastSnapshotMs = 0L

  /**
   * Guards every m* counter and `mTotalSamples`.
   */
  private val metricsLock = Any()
  private var mFrames = 0L
  private var mRawDetections = 0L
  private var mDetections = 0L
  private var mOcrCalls = 0L
  private var mOcrSuccess = 0L
  private var mLocks = 0L
  private var mYoloMsSum = 0.0
  private var mOcrMsSum = 0.0
  private var mTotalMsSum = 0.0
  private var mYoloMsMax = 0L
  private var mOcrMsMax = 0L
  private var mYoloConfSum = 0.0    // sum of detection.confidence per frame (avg = sum/detections)
  private var mOcrConfSum = 0.0     // sum of ocr.meanConfidence per successful OCR (avg = sum/success)
  private val mTotalSamples = ArrayDeque<Long>(128)

  /**
   * Stores the requested detection confidence threshold, clamped to 0.05..0.95. The tracker takes it
   * as its high threshold: only detections at or above it start tracks or match in the first stage.
   */
  fun setConfidence(value: Double) {
    // Example: 0.01 becomes 0.05 and 1.2 becomes 0.95.
    confidenceThreshold = value.toFloat().coerceIn(0.05f, 0.95f)
  }

  fun setActive(value: Boolean) {
    active = value
  }

  fun setZoom(value: Double) {
    // Zoom is clamped to 1..10 before it reaches the controller.
    controller.setZoom(value.toFloat().coerceIn(1f, 10f))
  }

  fun setThermalThrottle(value: Boolean) {
    thermalEnabled = value
    // Turning throttling off clears it at once. Turning it on waits for the next thermal status
    // change or camera start to set it.
    if (!value) thermalThrottled = false   // disengage immediately when off
  }

  fun setColorEnabled(value: Boolean) {
    colorEnabled = value
  }

  /** Toggle the camera controller's low-res mode. */
  fun setLowResMode(value: Boolean) {
    controller.setLowResMode(value)
  }

  /**
   * Per-frame metric capture. Called from [runInference] on the inference
   * thread. Aggregates are flushed to logcat via [logMetricsSnapshot] at most
   * once per [METRICS_INTERVAL_MS].
   */
  private fun recordFrameMetrics(
    yoloMs: Long,
    ocrTotalMs: Long,
    totalMs: Long,
    rawDetections: Int,
    detections: Int,
    ocrCalls: Int,
    ocrSuccesses: Int,
    locks: Int,
    sumYoloConf: Double,
    sumOcrConf: Double,
  ) {
    synchronized(metricsLock) {
      mFrames += 1
      mRawDetections += rawDetections
      mDetections += detections
      mOcrCalls += ocrCalls
      mOcrSuccess += ocrSuccesses
      mLocks += locks
      mYoloMsSum += yoloMs.toDouble()
      mOcrMsSum += ocrTotalMs.toDouble()
      mTotalMsSum += totalMs.toDouble()
      if (yoloMs > mYoloMsMax) mYoloMsMax = yoloMs
      if (ocrTotalMs > mOcrMsMax) mOcrMsMax = ocrTotalMs
      mYoloConfSum += sumYoloConf
      mOcrConfSum += sumOcrConf
      // Keeps only the newest 128 frame totals for the percentiles.
      if (mTotalSamples.size >= 128) mTotalSamples.removeFirst()
      mTotalSamples.addLast(totalMs)
    }
    // Checked outside the lock; only the inference thread calls this.
    val now = System.currentTimeMillis()
    if (now - mLastSnapshotMs >= METRICS_INTERVAL_MS) {
      mLastSnapshotMs = now
      logMetricsSnapshot()
    }
  }

  private fun resetMetrics() {
    synchronized(metricsLock) {
      mFrames = 0
      mRawDetections = 0
      mDetections = 0
      mOcrCalls = 0
      mOcrSuccess = 0
      mLocks = 0
      mYoloMsSum = 0.0
      mOcrMsSum = 0.0
      mTotalMsSum = 0.0
      mYoloMsMax = 0
      mOcrMsMax = 0
      mYoloConfSum = 0.0
      mOcrConfSum = 0.0
      mTotalSamples.clear()
    }
  }

  /**
   * Snapshot & log current metrics. Called from the inference thread (via
   * [recordFrameMetrics]); trackCount = [lastTracksForRedraw] at snapshot time.
   */
  private fun logMetricsSnapshot() {
    synchronized(metricsLock) {
      // Returning inside `synchronized` still releases `metricsLock`.
      if (mFrames == 0L) return
      val samples = mTotalSamples.toLongArray().sortedArray()
      // With an even count this picks the upper middle, for example index 2 of 4.
      val p50 = if (samples.isEmpty()) 0L else samples[samples.size / 2]
      // The index is clamped into range. Example: 128 samples use index 121; 1 sample uses index
      // 0.
      val p95 = if (samples.isEmpty()) 0L else samples[(samples.size * 95 / 100).coerceAtMost(samples.size - 1)]
      val yoloAvg = mYoloMsSum / mFrames
      val ocrAvg = if (mOcrCalls > 0) mOcrMsSum / mOcrCalls else 0.0
      val totalAvg = mTotalMsSum / mFrames
      // Derived from summed processing time, not wall-clock time. Example: 10 frames totalling 500
      // ms report 20 fps, whatever the governor's skip rate.
      val fps = if (mTotalMsSum > 0) (mFrames * 1000.0) / mTotalMsSum else 0.0
      val detConfAvg = if (mDetections > 0) mYoloConfSum / mDetections else 0.0
      val ocrConfAvg = if (mOcrSuccess > 0) mOcrConfSum / mOcrSuccess else 0.0
      Log.i(
        METRICS_TAG,
        "ep=$activeProviderLabel frames=$mFrames fps=${"%.1f".format(fps)} " +
          "yolo=avg/p50/p95=${yoloAvg.toInt()}/$p50/${p95}ms " +
          "ocr=avg=${ocrAvg.toInt()}ms " +
          "total=avg=${totalAvg.toInt()}ms " +
          "conf=det:${"%.2f".format(detConfAvg)}/ocr:${"%.2f".format(ocrConfAvg)} " +
          "det=raw:$mRawDetections/passed:$mDetections " +
          "tracks=${lastTracksForRedraw.size} " +
          "ocrCalls=$mOcrCalls success=$mOcrSuccess " +
          "locks=$mLocks",
      )
    }
  }

  private val mainHandler = Handler(Looper.getMainLooper())

  private val redrawRunnable = object : Runnable {
    override fun run() {
      if (!started) return
      val now = System.currentTimeMillis()
      // The tracker is also updated on the inference thread, hence the lock.
      val snap = synchronized(tracker) { tracker.snapshot(now) }
      emitTracks(snap)
      // Re-posts itself every REDRAW_INTERVAL_MS until `started` is false or the callback is
      // removed.
      mainHandler.postDelayed(this, REDRAW_INTERVAL_MS)
    }
  }
  private var redrawScheduled = false

  init {
    addView(previewView)
    addView(startupOverlay)
  }

  // Re-measures and lays out this view at its current size after a layout request.
  private val measureAndLayout = Runnable {
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  /**
   * Per-track vote window, lock state and saved crop. Created on the first OCR read that passes
   * the gates.
   */
  private data class OcrTrackState(
    val readings: ArrayDeque<String> = ArrayDeque(VOTE_WINDOW),
    val displayForms: HashMap<String, String> = HashMap(),
    var locked: Boolean = false,
    var current: String = "",
    var currentConfidence: Float = 0f,
    // Per-track re-verification budget. Decrements on every OCR read that
    // happens *after* LOCK fires. While > 0 we accept a higher-confidence
    // reading as a `PLATE_REPLACE`. Reset to [POST_LOCK_VERIFY_BUDGET] when
    // a different plate replaces the lock.
    var postLockBudget: Int = POST_LOCK_VERIFY_BUDGET,

    // ## Eager crop cache ##
    // Set on the first sufficiently-confident OCR read and re-written if a
    // clearly better crop comes through; a lock without one saves it, and a
    // different plate that replaces the lock saves its own. Sent with
    // `PLATE_LOCKED` events and in every tracks emit.
    var cropUri: String? = null,
    var cropConfidence: Float = 0f,
  )

  override fun requestLayout() {
    super.requestLayout()
    /**
     * Posting runs the measure after this call returns. The pass uses EXACTLY the current width
     * and height so the children fill this view.
     */
    post(measureAndLayout)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Schedule the camera start AFTER the first layout pass. `started` is set
    // inside `startCamera()` so subsequent layout passes skip cleanly.
    post {
      // Starts only once the view has a non-zero size; `onSizeChanged` covers views attached at
      // zero size.
      if (width > 0 && height > 0 && !started) {
        startCamera()
      }
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (w > 0 && h > 0 && !started) {
      post {
        if (!started && width > 0 && height > 0) startCamera()
      }
    }
  }

  override fun onDetachedFromWindow() {
    // `released` is one-way: after detach, `onFrame` drops every frame even if the view is
    // attached again.
    release()
    super.onDetachedFromWindow()
  }

  private fun startCamera() {
    if (started) return
    val activity = reactContext.currentActivity as? LifecycleOwner
    if (activity == null) {
      Log.e(TAG, "currentActivity is not a LifecycleOwner — cannot start camera")
      return
    }
    // Set only after the LifecycleOwner check, so a later post can retry when no activity was
    // available.
    started = true
    controller.start(activity) { bitmap -> onFrame(bitmap) }

    // Fade the startup overlay out over 250 ms, 700 ms after the camera starts.
    mainHandler.postDelayed({
      ValueAnimator.ofFloat(1f, 0f).apply {
        duration = 250L
        addUpdateListener { startupOverlay.alpha = it.animatedValue as Float }
        start()
      }
    }, 700L)

    if (!redrawScheduled) {
      // Guards against queuing a second redraw loop when the camera is restarted.
      redrawScheduled = true
      mainHandler.post(redrawRunnable)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val pm = powerManager
        (thermalListener as? PowerManager.OnThermalStatusChangedListener)?.let {
          if (pm != null) {
            pm.addThermalStatusListener(it)
            // Takes the current status at registration instead of waiting for the first change.
            thermalThrottled = thermalEnabled &&
              pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_MODERATE
          }
        }
      } catch (t: Throwable) {
        Log.w(TAG, "thermal listener register failed: ${t.message}")
      }
    }

    // Reset idle tracker.
    lastDetectionMs = System.currentTimeMillis()
    resetMetrics()
  }

  private fun stopCamera() {
    if (!started) return
    started = false
    redrawScheduled = false
    mainHandler.removeCallbacks(redrawRunnable)
    // Restores the black overlay so the next start fades in again.
    startupOverlay.alpha = 1f
    controller.stop()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        (thermalListener as? PowerManager.OnThermalStatusChangedListener)?.let {
          powerManager?.removeThermalStatusListener(it)
        }
      } catch (_: Throwable) {
        // Ignore unregister failures.
      }
    }
  }

  fun release() {
    if (released) return
    released = true
    stopCamera()
    controller.shutdown()

    // The models are closed only after the executor has drained or the 1500 ms wait has expired.
    inferenceExecutor.shutdown()
    try {
      if (!inferenceExecutor.awaitTermination(1500, TimeUnit.MILLISECONDS)) {
        Log.w(TAG, "inferenceExecutor didn't drain in 1500ms; forcing shutdownNow")
        inferenceExecutor.shutdownNow()
      }
    } catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
      inferenceExecutor.shutdownNow()
    }

    try {
      detector?.close()
    } catch (t: Throwable) {
      // Best-effort close.
    }
    try {
      ocr?.close()
    } catch (t: Throwable) {
      // Best-effort close.
    }
    try {
      colorClassifier?.close()
    } catch (t: Throwable) {
      // Best-effort close.
    }
    detector = null
    ocr = null
    colorClassifier = null

    synchronized(tracker) { tracker.reset() }
    ocrState.clear()
  }

  private fun onFrame(bitmap: Bitmap) {
    if (released || !active || initFailed) {
      bitmap.recycle()
      return
    }

    // ## Frame-rate governor ##
    // Idle and all-locked tiers slow inference down; redrawRunnable keeps
    // emitting the last tracks in the meantime.
    val now = System.currentTimeMillis()
    // No detection for 5 s → idle tier; for 30 s → deep-idle tier.
    val isIdle = now - lastDetectionMs > idleThresholdMs
    val isDeepIdle = now - lastDetectionMs > deepIdleThresholdMs
    // Deep idle must be tested before idle, because both are true after 30 s.
    val targetInterval = when {
      isDeepIdle -> deepIdleIntervalMs
      isIdle -> idleIntervalMs
      allTracksLocked() -> slowIntervalMs
      else -> fastIntervalMs
    }
    // Throttling stretches each tier by 1.5×, for example 100 → 150 ms or 1000 → 1500 ms.
    val intervalMs = if (thermalThrottled) (targetInterval * 3 / 2) else targetInterval
    if (now - lastInferenceMs < intervalMs) {
      bitmap.recycle()
      return
    }

    // Drop-if-busy: only one frame may be queued or running. Every exit path after this must
    // recycle the bitmap and clear `inFlight`, or inference stops for good.
    if (!inFlight.compareAndSet(false, true)) {
      bitmap.recycle()
      return
    }
    // Set only after the slot is taken, so frames dropped as busy do not push back the next
    // allowed inference.
    lastInferenceMs = now

    try {
      inferenceExecutor.execute {
        // `release` can run between submission and execution. The frame is recycled and the slot
        // freed without touching models that may be closed.
        if (released) {
          bitmap.recycle()
          inFlight.set(false)
          return@execute
        }
        try {
          runInference(bitmap)
        } catch (t: Throwable) {
          Log.w(TAG, "inference error: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
          bitmap.recycle()
          inFlight.set(false)
        }
      }
    } catch (_: RejectedExecutionException) {
      bitmap.recycle()
      inFlight.set(false)
    }
  }

  private fun runInference(source: Bitmap) {
    if (released) return
    val det = ensureDetector() ?: return
    val rec = ensureOcr() ?: return
    if (released) return

    val tickStart = System.currentTimeMillis()
    // Under thermal pressure, raise the YOLO threshold so the post-NMS output is smaller.
    val effectiveConf = if (thermalThrottled) THERMAL_LOW_THRESHOLD else BYTETRACK_LOW_THRESHOLD
    val detections = det.detect(source, effectiveConf)
    var merged = MotorcyclePlateMerger.merge(detections)

    // Filter detections by aspect ratio + area. The check uses the SOURCE-image
    // geometry: the source may not be square, so YOLO-space AR isn't the
    // source-frame AR. Convert via yoloNormToSource first, then check.
    val rawCount = merged.size
    val beforeGate: List<Detection> = merged
    val afterGate = beforeGate.mapNotNull { d ->
      val srcRect = det.yoloNormToSource(d.rect, source.width, source.height)
      // A zero-height rect yields ratio 0 and is always rejected by the aspect check.
      val srcAr = if (srcRect.height > 0f) srcRect.width / srcRect.height else 0f
      val srcArea = srcRect.width * srcRect.height
      val rejectReason = when {
        srcAr < MIN_PLATE_ASPECT_RATIO -> "ar=${"%.2f".format(srcAr)}<$MIN_PLATE_ASPECT_RATIO"
        // Example: a 0.3 × 0.3 box (0.09) passes, a 0.4 × 0.4 box (0.16) is rejected.
        srcArea > MAX_PLATE_AREA_NORM -> "area=${"%.3f".format(srcArea)}>$MAX_PLATE_AREA_NORM"
        else -> null
      }
      if (rejectReason != null) {
        Log.d(TAG, "DET_FILTER $rejectReason conf=${"%.2f".format(d.confidence)} SKIP")
        null
      } else {
        // The rect is replaced with the source-space one, so the tracker and the later crops work
        // in source coordinates.
        d.copy(rect = srcRect)
      }
    }
    if (beforeGate.isNotEmpty()) {
      Log.d(TAG, "DET_GATE raw=${beforeGate.size} passed=${afterGate.size}")
    }
    merged = afterGate
    // Includes merge and gate time as well as `detect`.
    val yoloMsFrame = System.currentTimeMillis() - tickStart
    var sumYoloConfFrame = 0.0
    for (d in merged) sumYoloConfFrame += d.confidence

    if (merged.isNotEmpty()) {
      // Only detections that passed the gate count as activity for the governor.
      lastDetectionMs = System.currentTimeMillis()
    }

    val now = System.currentTimeMillis()
    val tracks = synchronized(tracker) {
      tracker.highDetThreshold = confidenceThreshold
      tracker.update(merged, now)
    }
    lastTracksForRedraw = tracks

    // ## Deep-idle: skip OCR entirely ##
    // If no detection has fired in [deepIdleThresholdMs], YOLO still runs so
    // wake-up is instant, but per-track OCR is skipped.
    val deepIdle = System.currentTimeMillis() - lastDetectionMs > deepIdleThresholdMs

    // Drop OCR state of tracks the tracker no longer reports.
    val liveIds = tracks.mapTo(HashSet()) { it.id }
    // `retainAll` on the key view removes the map entries themselves, so state for dropped track
    // ids is discarded.
    ocrState.keys.retainAll(liveIds)

    if (deepIdle && tracks.isNotEmpty()) {
      Log.d(TAG, "DEEP_IDLE no_detection_for=${(System.currentTimeMillis() - lastDetectionMs) / 1000}s " +
        "tracks=${tracks.size} OCR_SKIPPED")
    }
    var ocrMsFrame = 0L
    var ocrCallsFrame = 0
    var ocrSuccessesFrame = 0
    var locksFrame = 0
    var sumOcrConfFrame = 0.0
    for (track in tracks) {
      if (deepIdle) continue
      if (track.state == TrackState.LOST) continue
      val ocrTrackState = ocrState[track.id]
      // Locked tracks keep being OCR'd while their post-lock budget lasts, so a
      // higher-confidence reading can still replace the lock.
      if (ocrTrackState != null && ocrTrackState.locked && ocrTrackState.postLockBudget <= 0) {
        // Verification phase is over for this track; nothing else to do.
        continue
      }

      // ## Pre-OCR quality gate ##
      // Run a cheap edge-density check on a coarse grayscale sample of the
      // crop and skip OCR for crops with uniformly low edge density.
      val bmp = cropBitmap(source, track.rect)
      if (bmp == null) {
        val cropW = ((track.rect.right - track.rect.left) * source.width).toInt()
        val cropH = ((track.rect.bottom - track.rect.top) * source.height).toInt()
        Log.d(TAG, "CROP_SKIP track=${track.id} srcPx=${cropW}x${cropH} minW=$MIN_CROP_WIDTH_PX reason=too_small")
        continue
      }
      val edgeDensity = meanEdgeGradient(bmp)
      Log.v(TAG, "CROP_EDGE track=${track.id} cropPx=${bmp.width}x${bmp.height} edge=${"%.2f".format(edgeDensity)} threshold=$MIN_EDGE_DENSITY")
      if (edgeDensity < MIN_EDGE_DENSITY) {
        Log.d(TAG, "CROP_BLUR track=${track.id} edge=${"%.2f".format(edgeDensity)} SKIP")
        bmp.recycle()
        continue
      }
      val ocrStartMs = System.currentTimeMillis()
      val result = rec.recognize(bmp)
      ocrMsFrame += System.currentTimeMillis() - ocrStartMs
      ocrCallsFrame++
      if (result == null || result.text.isBlank() || result.text.length < 2) {
        Log.d(TAG, "OCR_EMPTY track=${track.id} result=${result?.text?.ifBlank { "<blank>" } ?: "<null>"} conf=${result?.let { "%.2f".format(it.meanConfidence) } ?: "n/a"}")
        bmp.recycle()
        continue
      }
      // Confidence gate: reads below [MIN_OCR_CONF] are kept out of the vote.
      if (result.meanConfidence < MIN_OCR_CONF) {
        Log.d(TAG, "OCR_LOWCONF track=${track.id} text=${result.text} conf=${"%.3f".format(result.meanConfidence)} cropPx=${bmp.width}x${bmp.height} srcW=${((track.rect.right - track.rect.left) * source.width).toInt()}px SKIP")
        bmp.recycle()
        continue
      }
      ocrSuccessesFrame++
      sumOcrConfFrame += result.meanConfidence.toDouble()
      // This creates the track's OcrTrackState if it is missing; the eager-crop lookup below
      // depends on that.
      val lockResult = updateLockIn(track.id, result.text, result.meanConfidence)
      // `ocrTrackState` was read before `updateLockIn`, so `locked` and `budget` here show the
      // state before this read. For a new track they show false and the default budget.
      Log.d(TAG, "OCR track=${track.id} text=${result.text} conf=${"%.2f".format(result.meanConfidence)} det=${"%.2f".format(track.confidence)} state=${track.state} locked=${ocrTrackState?.locked ?: false} budget=${ocrTrackState?.postLockBudget ?: POST_LOCK_VERIFY_BUDGET}")

      // ## Eager crop cache ##
      // Even before LOCK fires, write the crop to disk if it's the best
      // confidence we've seen for this track. The cropUri is included in the
      // PlateLocked payload AND in every TracksEvent emit.
      val trackState = ocrState[track.id]
      if (trackState != null) {
        // Replace an existing crop only when the new read is clearly more confident.
        val eagerIsHigherConf = result.meanConfidence >= (trackState.cropConfidence + EAGER_CROP_UPGRADE_MARGIN)
        // `updateLockIn` has already run, so on the read that locks, `locked` is true and no eager
        // save happens here. The lock branch below then saves the crop instead.
        val shouldEagerWrite = !trackState.locked && result.text.length >= LOCK_MIN_LEN &&
          (trackState.cropUri == null || eagerIsHigherConf)
        if (shouldEagerWrite) {
          val savedUri = saveCropForEvent(bmp, result.text, track.id)
          if (savedUri != null) {
            val op = if (trackState.cropUri == null) "SAVE" else "UPGRADE(${"%+.2f".format(result.meanConfidence - trackState.cropConfidence)})"
            Log.d(TAG, "EAGER_CROP_$op track=${track.id} plate=${result.text} conf=${"%.2f".format(result.meanConfidence)}")
            trackState.cropUri = savedUri
            trackState.cropConfidence = result.meanConfidence
          }
        }
      }

      if (lockResult.justLocked || lockResult.replacedAfterLock) {
        locksFrame++
        val eventName = if (lockResult.justLocked) "LOCK" else "REPLACE"
        // Reuse the eager crop if one was saved; otherwise save this crop now and keep it for the
        // track. A different plate that replaced the lock has no crop yet.
        val finalCropUri = trackState?.cropUri ?: saveCropForEvent(bmp, lockResult.displayed, track.id)?.also {
          trackState?.cropUri = it
          trackState?.cropConfidence = result.meanConfidence
        }
        emitPlateLocked(track, lockResult.displayed, result.meanConfidence, colorLabel = null, colorConfidence = 0f, cropImageUri = finalCropUri)
        Log.i(TAG, "PLATE_${eventName}_EMIT track=${track.id} plate=${lockResult.displayed} ocrConf=${"%.2f".format(result.meanConfidence)} det=${"%.2f".format(track.confidence)} ep=$activeProviderLabel")

        // ## Colour classification ##
        // Run the colour classifier on a vehicle-body crop only when colour
        // mode is enabled.
        val clf = if (colorEnabled) ensureColorClassifier() else null
        if (clf != null) {
          val bodyCrop = cropVehicleBody(source, track.rect)
          if (bodyCrop != null) {
            try {
              val colourResult = clf.classify(bodyCrop)
              if (colourResult != null) {
                Log.i(TAG, "PLATE_COLOR track=${track.id} plate=${lockResult.displayed} color=${colourResult.label} colorConf=${"%.2f".format(colourResult.confidence)}")
                // Re-emit PlateLocked with colour info.
                emitPlateLocked(track, lockResult.displayed, result.meanConfidence, colourResult.label, colourResult.confidence, cropImageUri = finalCropUri)
              }
            } catch (t: Throwable) {
              Log.w(TAG, "colour classify failed: ${t.message}")
            } finally {
              bodyCrop.recycle()
            }
          }
        }
      }
      // `bmp` must stay alive until the eager save and the lock save are done, so it is recycled
      // only here.
      bmp.recycle()
    }
    recordFrameMetrics(
      yoloMs = yoloMsFrame,
      ocrTotalMs = ocrMsFrame,
      totalMs = System.currentTimeMillis() - tickStart,
      rawDetections = rawCount,
      detections = merged.size,
      ocrCalls = ocrCallsFrame,
      ocrSuccesses = ocrSuccessesFrame,
      locks = locksFrame,
      sumYoloConf = sumYoloConfFrame,
      sumOcrConf = sumOcrConfFrame,
    )
    // Redraw will be triggered by redrawRunnable on its next tick — no need
    // to double-emit here.
  }

  /**
   * Crop a normalised bbox region from [source]. Returns null if the crop
   * would be narrower than [MIN_CROP_WIDTH_PX] or shorter than 8 px, or if
   * cropping fails. Crops shorter than 48 px are bilinearly upscaled to 64 px
   * high (width scaled proportionally, at least 48 px).
   */
  private fun cropBitmap(source: Bitmap, normalized: Rect): Bitmap? {
    val left = (normalized.left * source.width).toInt().coerceAtLeast(0)
    val top = (normalized.top * source.height).toInt().coerceAtLeast(0)
    val right = (normalized.right * source.width).toInt().coerceAtMost(source.width)
    val bottom = (normalized.bottom * source.height).toInt().coerceAtMost(source.height)
    val w = right - left
    val h = bottom - top
    // Example: a 30 px wide or 7 px high crop returns null.
    if (w < MIN_CROP_WIDTH_PX || h < 8) return null
    val raw = try {
      Bitmap.createBitmap(source, left, top, w, h)
    } catch (_: Throwable) {
      null
    } ?: return null

    val SR_THRESHOLD = 48
    val SR_TARGET = 64
    if (h >= SR_THRESHOLD) return raw

    // Example: 120×30 scales by 2.13 to 256×64. A 32×47 crop scales to 43 wide, which is raised to
    // 48.
    val scale = SR_TARGET.toFloat() / h
    val newW = (w * scale).toInt().coerceAtLeast(SR_THRESHOLD)
    return try {
      val upscaled = Bitmap.createBitmap(newW, SR_TARGET, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(upscaled)
      val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
      }
      canvas.drawBitmap(raw, android.graphics.Rect(0, 0, raw.width, raw.height),
        android.graphics.Rect(0, 0, newW, SR_TARGET), paint)
      if (raw !== upscaled) raw.recycle()
      upscaled
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Save [crop] as a JPEG to `cacheDir/anpr-crops` and return a `file://` URI.
   *
   * Returns null on any failure (disk full, permission denied, etc.). Files
   * are named by timestamp, track id and sanitized [plate]. No eviction is
   * performed here.
   *
   * @param crop the bitmap to save
   * @param plate the plate text (used only for the filename)
   * @param trackId the tracker ID
   */
  private fun saveCropForEvent(crop: Bitmap, plate: String, trackId: Int): String? {
    return try {
      val dir = File(reactContext.cacheDir, "anpr-crops").apply { mkdirs() }
      // Only A–Z and 0–9 reach the filename, so plate text cannot add path separators.
      val safePlate = plate.uppercase().replace(Regex("[^A-Z0-9]"), "")
      // The millisecond timestamp keeps repeat saves for one track from overwriting each other.
      val name = "${System.currentTimeMillis()}_${trackId}_${safePlate.ifBlank { "UNKNOWN" }}.jpg"
      val out = File(dir, name)
      FileOutputStream(out).use { stream ->
        if (!crop.compress(Bitmap.CompressFormat.JPEG, 88, stream)) {
          // This return leaves `saveCropForEvent` with null; `use` still closes the stream.
          return null
        }
      }
      Uri.fromFile(out).toString()
    } catch (t: Throwable) {
      Log.w(TAG, "failed to save ANPR crop: ${t.message}")
      null
    }
  }

  /**
   * Mean absolute horizontal gradient |I(x+1) − I(x−1)| over a coarse grid
   * (about 64 samples per row, 32 rows). A cheap blur/quality proxy that does
   * not need OpenCV. Returns 0.0 for crops smaller than 16×8.
   */
  private fun meanEdgeGradient(crop: Bitmap): Double {
    val w = crop.width
    val h = crop.height
    if (w < 16 || h < 8) return 0.0
    // Example: a 256-px-wide crop gives stride 4, about 64 samples per row. A 64-px-high crop
    // gives yStep 2, about 31 rows.
    val stride = (w / 64).coerceAtLeast(1)
    var sum = 0L
    var n = 0
    val yStep = (h / 32).coerceAtLeast(1)
    for (y in 1 until (h - 1) step yStep) {
      for (x in 1 until (w - 1) step stride) {
        val leftPixel = crop.getPixel(x - 1, y)
        val rightPixel = crop.getPixel(x + 1, y)
        // Approximate luma: (R + 2G + B) / 4.
        val rightRed = (rightPixel shr 16) and 0xFF
        val rightGreen = (rightPixel shr 8) and 0xFF
        val rightBlue = rightPixel and 0xFF
        // Example: R=200, G=100, B=50 gives (200 + 200 + 50) >> 2 = 112. The result and the mean
        // both stay within 0..255.
        val rightLuma = (rightRed + rightGreen * 2 + rightBlue) shr 2
        val leftRed = (leftPixel shr 16) and 0xFF
        val leftGreen = (leftPixel shr 8) and 0xFF
        val leftBlue = leftPixel and 0xFF
        val leftLuma = (leftRed + leftGreen * 2 + leftBlue) shr 2
        sum += kotlin.math.abs(rightLuma - leftLuma)
        n++
      }
    }
    return if (n == 0) 0.0 else sum.toDouble() / n
  }

  /**
   * `displayed` is the text to show after this read; at most one of the two flags is true.
   */
  private data class LockInResult(
    val displayed: String,
    val justLocked: Boolean,
    /**
     * True when the track was already locked AND this reading replaced the
     * displayed one: either the same plate after normalization, or a different
     * plate of at least [LOCK_MIN_LEN] chars, at ≥ [CONFIDENCE_REPLACE_MARGIN]
     * higher confidence.
     */
    val replacedAfterLock: Boolean = false,
  )

  private fun updateLockIn(trackId: Int, reading: String, confidence: Float): LockInResult {
    val state = ocrState.getOrPut(trackId) { OcrTrackState() }
    val key = normalizeForVote(reading)
    /**
     * `getOrPut` has already created the state entry, so a reading with no A–Z/0–9 still leaves an
     * unlocked entry behind.
     */
    if (key.isBlank()) return LockInResult(state.current, false)

    // ## Post-lock re-verification ##
    // While locked, the voter is frozen — we DON'T touch the deques. Instead
    // we just decide whether THIS reading is an upgrade over the displayed
    // value: ≥ CONFIDENCE_REPLACE_MARGIN higher confidence. If yes, update
    // `current` + `currentConfidence` and signal `replacedAfterLock`.
    if (state.locked) {
      // The budget is spent on every post-lock read that gets here, including reads that change
      // nothing.
      state.postLockBudget -= 1
      val sameAsCurrent = normalizeForVote(state.current) == key
      if (sameAsCurrent) {
        val upgrade = confidence >= (state.currentConfidence + CONFIDENCE_REPLACE_MARGIN)
        if (upgrade) {
          state.current = reading
          state.currentConfidence = confidence
          return LockInResult(state.current, justLocked = false, replacedAfterLock = true)
        }
        // Same plate but not a meaningful upgrade: still take the reading if
        // its confidence is strictly higher, without signalling a replace.
        if (confidence > state.currentConfidence) {
          state.current = reading
          state.currentConfidence = confidence
        }
        // `upgrade` is always false on this path, so no replace is signalled even when `current`
        // changed above.
        return LockInResult(state.current, justLocked = false, replacedAfterLock = upgrade)
      }
      // Different plate after lock: replace only if confidence is meaningfully
      // higher and the reading is long enough. Otherwise, ignore.
      if (confidence >= state.currentConfidence + CONFIDENCE_REPLACE_MARGIN && key.length >= LOCK_MIN_LEN) {
        state.current = reading
        state.currentConfidence = confidence
        // Only a different plate resets the budget; a same-plate upgrade keeps counting down.
        state.postLockBudget = POST_LOCK_VERIFY_BUDGET  // reset budget for the new plate
        // The saved crop shows the old plate; the lock site saves this read's crop instead.
        state.cropUri = null
        return LockInResult(state.current, justLocked = false, replacedAfterLock = true)
      }
      return LockInResult(state.current, justLocked = false, replacedAfterLock = false)
    }

    // ## Pre-lock voting ## — Bounded ring-buffer of recent normalized readings.
    if (state.readings.size == VOTE_WINDOW) {
      val oldest = state.readings.removeFirst()
      val stillUsed = state.readings.any { it == oldest }
      if (!stillUsed) state.displayForms.remove(oldest)
    }
    state.readings.addLast(key)
    state.displayForms[key] = reading

    val grouped = state.readings.groupingBy { it }.eachCount()
    /**
     * The window always holds at least the reading just added, so the map is never empty and `!!`
     * cannot throw. `eachCount` keeps first-seen order and `maxByOrNull` returns the first
     * maximum, so a tie goes to the bucket that entered the window earliest.
     */
    val top = grouped.maxByOrNull { it.value }!!
    val displayedBucket = top.key
    val topCount = top.value
    val share = topCount.toFloat() / state.readings.size
    Log.d(TAG, "VOTE track=$trackId bucket=$displayedBucket " +
      "reads=${state.readings.size}/$VOTE_WINDOW " +
      "topCount=$topCount share=${"%.2f".format(share)} " +
      "needVotes=$LOCK_MIN_VOTES needShare=$LOCK_MIN_SHARE needLen=$LOCK_MIN_LEN")

    // Position-wise majority — uses ALL readings of the same length as the top bucket
    val sameLength = state.readings.filter { it.length == displayedBucket.length }
    val sb = StringBuilder(displayedBucket.length)
    for (i in displayedBucket.indices) {
      val posCounts = HashMap<Char, Int>(8)
      for (r in sameLength) {
        // Every string in `sameLength` has the top bucket's length, so `r[i]` stays in range.
        val ch = r[i]
        posCounts[ch] = (posCounts[ch] ?: 0) + 1
      }
      // The first position prefers letters; fall back to all counts if none.
      val filtered = if (i == 0) posCounts.filterKeys { it in 'A'..'Z' } else posCounts
      val candidates = if (filtered.isNotEmpty()) filtered else posCounts
      // `sameLength` always contains the top bucket itself, so `posCounts` has at least one entry
      // and `!!` cannot throw. Ties between characters follow HashMap order, which is unspecified.
      val winner = candidates.entries.maxByOrNull { it.value }!!
      sb.append(winner.key)
    }
    /**
     * `current` is rewritten on every pre-lock read, locked or not, so the tracks emit shows the
     * running vote winner.
     */
    state.current = sb.toString()

    /**
     * With LOCK_MIN_VOTES = 2 and LOCK_MIN_SHARE = 0.35, two identical 4+ char reads lock at once
     * (2/2 = 1.0). A top count of 2 locks with 5 reads in the window (0.40) but not with 6 (0.33).
     */
    val wouldLock = topCount >= LOCK_MIN_VOTES && share >= LOCK_MIN_SHARE && displayedBucket.length >= LOCK_MIN_LEN
    if (wouldLock) {
      state.locked = true
      // The confidence of the locking read becomes the baseline that later replace margins are
      // measured against.
      state.currentConfidence = confidence
    }
    return LockInResult(state.current, justLocked = wouldLock, replacedAfterLock = false)
  }

  /** Uppercase + ASCII A–Z/0–9 only — vote is over the *plate text*, not formatting. */
  private fun normalizeForVote(s: String): String =
    s.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

  private fun ensureDetector(): PlateDetector? {
    detector?.let { return it }
    // `initFailed` is shared: a failure of either the detector or the OCR stops all inference, and
    // `onFrame` drops every later frame.
    if (initFailed) return null
    return try {
      val d = PlateDetector(reactContext.applicationContext)
      detector = d
      activeProviderLabel = d.activeProviderLabel
      Log.i(TAG, "PlateDetector ready ep=$activeProviderLabel input=${d.inputWidth}x${d.inputHeight}")
      d
    } catch (t: Throwable) {
      Log.e(TAG, "PlateDetector init failed", t)
      initFailed = true
      null
    }
  }

  private fun ensureOcr(): PlateOcr? {
    ocr?.let { return it }
    if (initFailed) return null
    return try { PlateOcr(reactContext.applicationContext).also { ocr = it } } catch (t: Throwable) {
      Log.e(TAG, "PlateOcr init failed", t); initFailed = true; null
    }
  }

  /** Lazily creates the colour classifier; a failed init disables colour for this view. */
  private fun ensureColorClassifier(): VehicleColorClassifier? {
    colorClassifier?.let { return it }
    if (colorInitFailed) return null
    return try {
      VehicleColorClassifier(reactContext.applicationContext).also { colorClassifier = it }
    } catch (t: Throwable) {
      Log.w(TAG, "VehicleColorClassifier init failed (colour will be omitted): ${t.message}")
      // After one failure colour is omitted for the life of this view, even if colour is
      // re-enabled.
      colorInitFailed = true
      null
    }
  }

  /**
   * Crop a vehicle-body region around the plate for the colour classifier.
   * Clamps to source bounds; returns null if the crop is under 64×64 px.
   */
  private fun cropVehicleBody(source: Bitmap, plate: Rect): Bitmap? {
    // Plate rect is normalized 0..1; widen by 2.5× plate width on each side
    // of its centre, extend 4× plate height above and 1× below.
    val plateW = (plate.right - plate.left).coerceAtLeast(0.001f)
    // The floor keeps a degenerate plate from producing a zero-size body box.
    val plateH = (plate.bottom - plate.top).coerceAtLeast(0.001f)
    val cx = (plate.left + plate.right) * 0.5f
    // Example: plate left 0.45, right 0.55, top 0.60, bottom 0.64 gives body 0.25..0.75 wide and
    // 0.44..0.68 high.
    val bodyLeft = (cx - plateW * 2.5f).coerceIn(0f, 1f)
    val bodyRight = (cx + plateW * 2.5f).coerceIn(0f, 1f)
    val bodyTop = (plate.top - plateH * 4f).coerceIn(0f, 1f)
    val bodyBottom = (plate.bottom + plateH * 1f).coerceIn(0f, 1f)

    val px = (bodyLeft * source.width).toInt().coerceAtLeast(0)
    val py = (bodyTop * source.height).toInt().coerceAtLeast(0)
    val pr = (bodyRight * source.width).toInt().coerceAtMost(source.width)
    val pb = (bodyBottom * source.height).toInt().coerceAtMost(source.height)
    val w = pr - px
    val h = pb - py
    // Below 64×64 the colour classifier is not run.
    if (w < 64 || h < 64) return null
    return try {
      Bitmap.createBitmap(source, px, py, w, h)
    } catch (_: Throwable) {
      null
    }
  }

  private fun emitTracks(snap: List<TrackedDetection>) {
    val items = ArrayList<TrackItemData>(snap.size)
    for (t in snap) {
      // LOST tracks are never sent to JS.
      if (t.state == TrackState.LOST) continue
      val s = ocrState[t.id]
      // The track's current plate text: the position-wise vote winner before
      // lock, or the locked/replaced reading after it.
      val plate = s?.current ?: ""
      // Eager crop, if one has been saved for this track.
      val cropUri = s?.cropUri
      items.add(
        TrackItemData(
          trackId = t.id,
          plate = plate,
          state = t.state.name,
          detectionConfidence = t.confidence.toDouble(),
          durationSeconds = t.durationSeconds,
          bx = t.rect.left.toDouble(),
          by = t.rect.top.toDouble(),
          bw = t.rect.width.toDouble(),
          bh = t.rect.height.toDouble(),
          cropImageUri = cropUri,
        ),
      )
    }
    val eventDispatcher: EventDispatcher? =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
    val surfaceId = UIManagerHelper.getSurfaceId(this)
    eventDispatcher?.dispatchEvent(TracksEvent(surfaceId, id, items))
  }

  private fun emitPlateLocked(
    t: TrackedDetection,
    plate: String,
    ocrConfidence: Float,
    colorLabel: String?,
    colorConfidence: Float,
    cropImageUri: String?,
  ) {
    val data = PlateLockedData(
      trackId = t.id,
      plate = plate,
      confidence = ocrConfidence.toDouble(),
      detectionConfidence = t.confidence.toDouble(),
      durationSeconds = t.durationSeconds,
      bx = t.rect.left.toDouble(),
      by = t.rect.top.toDouble(),
      bw = t.rect.width.toDouble(),
      bh = t.rect.height.toDouble(),
      colorLabel = colorLabel,
      colorConfidence = colorConfidence.toDouble(),
      cropImageUri = cropImageUri,
    )
    val eventDispatcher: EventDispatcher? =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
    val surfaceId = UIManagerHelper.getSurfaceId(this)
    eventDispatcher?.dispatchEvent(PlateLockedEvent(surfaceId, id, data))
  }

  private data class TrackItemData(
    val trackId: Int,
    val plate: String,
    val state: String,
    val detectionConfidence: Double,
    val durationSeconds: Double,
    val bx: Double, val by: Double, val bw: Double, val bh: Double,
    val cropImageUri: String?,
  )

  private data class PlateLockedData(
    val trackId: Int,
    val plate: String,
    val confidence: Double,
    val detectionConfidence: Double,
    val durationSeconds: Double,
    val bx: Double, val by: Double, val bw: Double, val bh: Double,
    val colorLabel: String?,
    val colorConfidence: Double,
    /** `file://` URI of the plate crop, or null if none was saved. */
    val cropImageUri: String?,
  )

  /**
   * Event payload: a snapshot of the active tracks plus their current OCR state.
   * Rects are normalized 0..1 so JS can render without knowledge of the source
   * image dimensions.
   */
  private class TracksEvent(
    surfaceId: Int,
    viewId: Int,
    private val items: List<TrackItemData>,
  ) : Event<TracksEvent>(surfaceId, viewId) {

    override fun getEventName(): String = TRACKS_EVENT

    override fun getEventData(): WritableMap {
      val tracks: WritableArray = Arguments.createArray()
      items.forEach { item ->
        val row = Arguments.createMap()
        row.putInt("trackId", item.trackId)
        row.putString("plate", item.plate)
        row.putString("state", item.state)
        row.putDouble("detectionConfidence", item.detectionConfidence)
        row.putDouble("durationSeconds", item.durationSeconds)

        val bbox = Arguments.createMap()
        bbox.putDouble("x", item.bx)
        bbox.putDouble("y", item.by)
        bbox.putDouble("width", item.bw)
        bbox.putDouble("height", item.bh)
        row.putMap("bbox", bbox)
        if (item.cropImageUri != null) {
          row.putString("cropImageUri", item.cropImageUri)
        } else {
          // Always present in the payload, as an explicit null when no crop was saved.
          row.putNull("cropImageUri")
        }
        tracks.pushMap(row)
      }

      val payload = Arguments.createMap()
      payload.putArray("tracks", tracks)
      return payload
    }
  }

  private class PlateLockedEvent(
    surfaceId: Int,
    viewId: Int,
    private val data: PlateLockedData,
  ) : Event<PlateLockedEvent>(surfaceId, viewId) {

    override fun getEventName(): String = PLATE_LOCKED_EVENT

    override fun getEventData(): WritableMap {
      val payload = Arguments.createMap()
      payload.putInt("trackId", data.trackId)
      payload.putString("plate", data.plate)
      payload.putDouble("confidence", data.confidence)
      payload.putDouble("detectionConfidence", data.detectionConfidence)
      payload.putDouble("durationSeconds", data.durationSeconds)
      val bbox = Arguments.createMap()
      bbox.putDouble("x", data.bx)
      bbox.putDouble("y", data.by)
      bbox.putDouble("width", data.bw)
      bbox.putDouble("height", data.bh)
      payload.putMap("bbox", bbox)
      if (data.colorLabel != null) {
        payload.putString("colorLabel", data.colorLabel)
        payload.putDouble("colorConfidence", data.colorConfidence)
      } else {
        // Colour confidence is nulled together with the label, so JS never sees a confidence
        // without a label.
        payload.putNull("colorLabel")
        payload.putNull("colorConfidence")
      }
      // Crop URI; null when no crop was saved for this plate.
      if (data.cropImageUri != null) {
        payload.putString("cropImageUri", data.cropImageUri)
      } else {
        payload.putNull("cropImageUri")
      }
      return payload
    }
  }
}
