/*
 * Drives HunterScannerView end to end under Robolectric. Each test mounts the view through the
 * registered view manager inside MainActivity's surface and feeds CameraStandIn synthetic plate
 * frames made by Plates. It then lets wall-clock time pass for the worker threads while it
 * advances the main looper. Every event sent to JavaScript is recorded as a plain map and checked.
 * Private fields of the view and its controller are read by reflection. CameraStandIn is shared
 * static state, so the After hook resets it.
 */
package com.gardevo.anpr.scanner

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.util.Size
import android.view.ViewGroup.LayoutParams
import androidx.camera.core.CameraStandIn
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.gardevo.anpr.MainActivity
import com.gardevo.anpr.MainApplication
import expo.modules.ReactActivityDelegateWrapper
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HunterScannerViewTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity, React
     * context and event list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val context = (activity.application as MainApplication).reactHost.currentReactContext as ReactApplicationContext
    /**
     * single() fails as soon as more than one view manager is registered.
     */
    private val manager = context.viewManagers.single() as HunterScannerViewManager
    /**
     * A copy-on-write list lets the JS listener append events while the test thread filters them,
     * without a concurrent-modification error.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

    @After
    fun reset() = CameraStandIn.reset()

    /** Mounts the view full screen through its view manager, as the JavaScript app does. */
    private fun mount(props: Map<String, Any?>): HunterScannerView {
        // Each mount adds a listener, and every payload becomes a plain map so that assertions can
        // index it by key.
        context.jsListeners.add { name, payload -> events += name to (payload as WritableMap).toHashMap() }
        val surface = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).delegate.reactSurface!!
        val view = manager.createView(7, ThemedReactContext(context, activity, "main", surface.surfaceId), props)
        surface.view.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The condition never reports done, so this always waits the full 300 ms, which gives the
        // camera time to bind before tests inspect it.
        runFor(300) { false }
        return view
    }

    /**
     * Steps in 33 ms slices until done() holds or ms of wall time have passed. Each slice sleeps
     * in real time, then advances the main looper by the same amount. A timeout returns silently,
     * so callers assert on the outcome afterwards.
     */
    private fun runFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(33)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
        }
    }

    private fun locks() = events.filter { it.first == "onPlateLocked" }.map { it.second }

    @Test
    fun locksAPlateFromFramesAndEmitsTracksAndPlateLocked() {
        val view = mount(emptyMap())
        val frame = Plates.frame("KL4829")
        // Allows up to 90 seconds. Whenever the last batch is used up, the condition refills the
        // camera with 30 copies of the frame, and it stops at the second lock event.
        runFor(90_000) {
            // The camera keeps filming the plate until it is locked.
            if (CameraStandIn.allFramesDone) CameraStandIn.feed(List(30) { frame })
            locks().size >= 2
        }
        // The first lock is expected without a colour, and the second must repeat the same plate
        // with a colour label.
        val (locked, coloured) = locks()
        assertEquals("KL4829", locked["plate"])
        assertNull(locked["colorLabel"])
        assertTrue((locked["confidence"] as Double) > 0.04 && (locked["detectionConfidence"] as Double) > 0.5)
        // Plates.frame draws this plate with its left edge at x=480 in a 1280-wide frame, so the
        // normalized bbox x must be 0.375, within 0.02.
        assertEquals(480.0 / 1280, (locked["bbox"] as Map<*, *>)["x"] as Double, 0.02)
        // 0xFF 0xD8 opens every JPEG file, so the crop written to disk must be a JPEG.
        assertTrue(File(URI(locked["cropImageUri"] as String)).readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
        assertNotNull(coloured["colorLabel"])
        assertEquals(locked["plate"], coloured["plate"])
        // The last onTracks event must hold a single track that carries the locked plate and the
        // same crop URI.
        val track = events.last { it.first == "onTracks" }.second["tracks"].let { (it as List<*>).single() as Map<*, *> }
        assertEquals("KL4829", track["plate"])
        assertEquals(locked["cropImageUri"], track["cropImageUri"])

        manager.onDropViewInstance(view)
        // Dropping the view must unbind the camera and shut down the controller's analyzer
        // executor.
        assertNull(CameraStandIn.camera)
        val controller = HunterScannerView::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(view)
        val analyzer = ScannerCameraController::class.java.getDeclaredField("analyzerExecutor").apply { isAccessible = true }
        assertTrue((analyzer.get(controller) as ExecutorService).isShutdown)
    }

    @Test
    fun propsReachTheCameraAndThePipeline() {
        // Zoom 15 reaches the camera as 8 and a later 0.5 as 1, so zoom is bounded to 1..8.
        // Low-res mode gives a 640x480 analysis size.
        val view = mount(mapOf("active" to false, "lowResMode" to true, "zoom" to 15.0))
        assertEquals(Size(640, 480), CameraStandIn.imageAnalysis!!.resolution)
        assertEquals(8f, CameraStandIn.zoomRatio)
        manager.updateProperties(view, mapOf("zoom" to 0.5))
        assertEquals(1f, CameraStandIn.zoomRatio)
        // A 640x480 frame with the plate at (240, 300) and 40 px high, matching the low-res
        // analysis size.
        val frame = Plates.frame("KL4829", 640, 480, 240f, 300f, 40f)
        CameraStandIn.feed(List(20) { frame })
        runFor(20_000) { CameraStandIn.allFramesDone }
        assertTrue(CameraStandIn.framesDelivered > 0)
        // While active is false, frames still reach the analyzer, but every onTracks event is
        // empty.
        assertTrue(events.filter { it.first == "onTracks" }.all { (it.second["tracks"] as List<*>).isEmpty() })

        val throttled = HunterScannerView::class.java.getDeclaredField("thermalThrottled").apply { isAccessible = true }
        val power = shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // A moderate thermal status sets thermalThrottled, and setting the thermalThrottle prop to
        // false then clears it.
        power.thermalStatusListeners.forEach { (it as PowerManager.OnThermalStatusChangedListener).onThermalStatusChanged(PowerManager.THERMAL_STATUS_MODERATE) }
        assertTrue(throttled.getBoolean(view))
        manager.updateProperties(view, mapOf("thermalThrottle" to false))
        assertFalse(throttled.getBoolean(view))

        // The plate's detection confidence (about 0.9) is under the confidence prop: it starts no track.
        val inferred = HunterScannerView::class.java.getDeclaredField("mFrames").apply { isAccessible = true }
        // Activating with a confidence threshold of 1.0 sets a bar that no detection passes.
        manager.updateProperties(view, mapOf("active" to true, "confidence" to 1.0))
        runFor(30_000) {
            if (CameraStandIn.allFramesDone) CameraStandIn.feed(List(10) { frame })
            // At least three inferred frames in mFrames prove that inference ran, so the empty
            // tracks come from the threshold and not from idleness.
            inferred.getLong(view) >= 3
        }
        assertTrue(inferred.getLong(view) >= 3)
        assertTrue(events.filter { it.first == "onTracks" }.all { (it.second["tracks"] as List<*>).isEmpty() })
        manager.onDropViewInstance(view)
    }

    @Test
    fun aDifferentPlateThatReplacesTheLockCarriesItsOwnCrop() {
        // Colour is off, so the lock events come from plate reading alone.
        val view = mount(mapOf("colorEnabled" to false))
        val (first, second) = Plates.frame("OQOQOQ") to Plates.frame("KL4829")
        runFor(90_000) {
            // The first plate reads less surely than the second, which takes its place once it is locked.
            if (CameraStandIn.allFramesDone) CameraStandIn.feed(List(3) { if (locks().isEmpty()) first else second })
            locks().size >= 2
        }
        // Waits 100 ms more so the onTracks event that follows the replacing lock is recorded.
        runFor(100) { false }
        val (locked, replaced) = locks()
        assertEquals("OQOQOQ" to "KL4829", locked["plate"] to replaced["plate"])
        // The crop name ends with the new plate's text, so the replacing lock carries a crop of
        // its own and not the first plate's crop.
        assertTrue((replaced["cropImageUri"] as String).endsWith("_KL4829.jpg"))
        val track = events.last { it.first == "onTracks" }.second["tracks"].let { (it as List<*>).single() as Map<*, *> }
        assertEquals(replaced["cropImageUri"], track["cropImageUri"])
        manager.onDropViewInstance(view)
    }
}
