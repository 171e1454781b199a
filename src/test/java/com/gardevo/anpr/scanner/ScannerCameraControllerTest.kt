package com.gardevo.anpr.scanner

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraStandIn
import androidx.camera.view.PreviewView
import com.gardevo.anpr.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class ScannerCameraControllerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val controller = ScannerCameraController(activity, PreviewView(activity))

    /**
     * Running the reset both before and after keeps lenses, frames and a live binding from leaking
     * into the next test class.
     */
    @Before
    @After
    fun resetCamera() {
        CameraStandIn.reset()
    }

    private fun start() {
        controller.start(activity) { }
        // Drains the main looper, so anything start queued there has run before the test reads
        // CameraStandIn.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws if nothing is bound yet, so call it only after start.
     */
    private fun fpsRange() = CameraStandIn.preview!!.captureRequestOptions[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE]

    @Test
    fun bindsTheMiddleBackLensByFocalLengthOrTheLongerOfTwo() {
        val mid = CameraInfo(focalLength = 4.4f)
        val tele = CameraInfo(focalLength = 6.8f)
        val wide = CameraInfo(focalLength = 2.2f)
        CameraStandIn.setLenses(tele, wide, CameraInfo(CameraSelector.LENS_FACING_FRONT, 5.0f), mid)
        start()
        assertSame(mid, CameraStandIn.camera!!.cameraInfo)
        CameraStandIn.setLenses(tele, wide)
        start()
        assertSame(tele, CameraStandIn.camera!!.cameraInfo)
    }

    @Test
    fun aeFpsRangeIsHighestUpToSixtyElseLowestUpper() {
        // Among ranges with an upper bound of at most 60, the tie at 60 goes to (30, 60). When
        // none is that low, the lowest upper bound, 90, picks (30, 90).
        CameraStandIn.setLenses(CameraInfo(fpsRanges = listOf(Range(15, 60), Range(30, 60), Range(60, 120), Range(30, 30))))
        start()
        assertEquals(Range(30, 60), fpsRange())
        CameraStandIn.setLenses(CameraInfo(fpsRanges = listOf(Range(60, 120), Range(30, 90), Range(120, 240))))
        start()
        assertEquals(Range(30, 90), fpsRange())
    }

    @Test
    fun analysesAt1280x960OrAt640x480InLowResModeFromTheNextStart() {
        start()
        assertEquals(Size(1280, 960), CameraStandIn.imageAnalysis!!.resolution)
        // The bound analysis keeps 1280x960. Only the next start picks up 640x480.
        controller.setLowResMode(true)
        assertEquals(Size(1280, 960), CameraStandIn.imageAnalysis!!.resolution)
        start()
        assertEquals(Size(640, 480), CameraStandIn.imageAnalysis!!.resolution)
    }

    @Test
    fun zoomIsKeptUntilBindClampedToTheLensAndThenAppliedLive() {
        CameraStandIn.setLenses(CameraInfo(minZoom = 0.6f, maxZoom = 6f))
        // Before a bind nothing reaches the camera. At bind time, 15 is clamped to the lens
        // maximum of 6.
        controller.setZoom(15f)
        assertNull(CameraStandIn.zoomRatio)
        start()
        assertEquals(6f, CameraStandIn.zoomRatio)
        controller.setZoom(2.5f)
        assertEquals(2.5f, CameraStandIn.zoomRatio)
        controller.setZoom(0.1f)
        assertEquals(0.6f, CameraStandIn.zoomRatio)
    }

    @Test
    fun deviceOrientationTurnsTheAnalysisOutput() {
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is added before start, so the controller can find it when it starts.
        sensors.addSensor(accelerometer)
        start()
        // Gravity along -x reads as orientation 90, which turns the output to ROTATION_270.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(-9.8f, 0f, 0f)).build())
        assertEquals(Surface.ROTATION_270, CameraStandIn.imageAnalysis!!.targetRotation)
    }

    @Test
    fun stopAndShutdownUnbindAndFramesStop() {
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Runs the same check once for stop and once for shutdown.
        for (end in listOf(controller::stop, controller::shutdown)) {
            // Resets inside the loop so the second pass starts with zero counters.
            CameraStandIn.reset()
            // A 5 ms interval makes the frame arrive quickly.
            CameraStandIn.frameIntervalMs = 5
            start()
            CameraStandIn.feed(listOf(frame))
            val deadline = System.currentTimeMillis() + 5_000
            // Waits up to 5 s for the frame to be produced, delivered and closed.
            while (!CameraStandIn.allFramesDone && System.currentTimeMillis() < deadline) Thread.sleep(5)
            assertEquals(1, CameraStandIn.framesDelivered)
            end()
            assertNull(CameraStandIn.camera)
            // Over 100 ms at 5 ms per frame, these three frames would be delivered if the camera
            // were still bound. The count staying at 1 shows frames stop.
            CameraStandIn.feed(List(3) { frame })
            Thread.sleep(100)
            assertEquals(1, CameraStandIn.framesDelivered)
        }
    }
}
