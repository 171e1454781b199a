package com.gardevo.anpr.start

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import androidx.camera.core.CameraStandIn
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.uimanager.ThemedReactContext
import com.gardevo.anpr.MainActivity
import com.gardevo.anpr.MainApplication
import com.gardevo.anpr.scanner.HunterScannerViewManager
import com.gardevo.anpr.scanner.HunterThermalModule
import expo.modules.ReactActivityDelegateWrapper
import java.io.File
import java.net.URI
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric stands for the phone and starts the app as the phone does
 * (MainApplication, then MainActivity). The JavaScript app is not here, so the start then does its
 * part: it mounts one HunterScannerView full screen through the registered view manager with the
 * props given, feeds the camera the images of the given folder, subscribes to HunterThermalChange,
 * sets the device's thermal status and battery temperature where given, prints each event that
 * reaches JavaScript as one line (JS name, then the payload as JSON), prints getThermal() and
 * getLevel(), then drops the view and finishes.
 *
 * Arguments: frames=DIR props=name=value,... thermal=STATUS battery=CELSIUS (empty ones are left
 * out).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    say("app: MainApplication started")
    val frames = arg("frames")?.let { File(it) }
    if (frames != null) say("camera: ${CameraStandIn.feedFolder(frames)} frames from $frames")

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val delegate = activity.get().reactActivityDelegate as ReactActivityDelegateWrapper
    val surface = delegate.delegate.reactSurface!!
    say("app: MainActivity started, component ${surface.moduleName}")

    val host = app.reactHost as ReactHostImpl
    val context = host.currentReactContext!!
    val crops = java.util.concurrent.CopyOnWriteArraySet<String>()
    context.jsListeners.add { name, payload ->
      say("$name ${json(payload)}")
      if (name == "onPlateLocked") ((payload as WritableMap).toHashMap()["cropImageUri"] as? String)?.let(crops::add)
    }
    val thermal = context.getNativeModule(HunterThermalModule::class.java)!!
    thermal.addListener("HunterThermalChange")

    val manager = context.viewManagers.first { it.getName() == "HunterScannerView" } as HunterScannerViewManager
    val themed = ThemedReactContext(context, activity.get(), surface.moduleName, surface.surfaceId)
    val view = manager.createView(REACT_TAG, themed, props())
    surface.view.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    idle(200)
    CameraStandIn.imageAnalysis?.let { say("camera: bound, analysis ${it.resolution}, zoom ${CameraStandIn.zoomRatio}") }

    arg("thermal")?.toInt()?.let { status ->
      val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
      power.setCurrentThermalStatus(status)
      power.thermalStatusListeners.forEach { (it as PowerManager.OnThermalStatusChangedListener).onThermalStatusChanged(status) }
    }
    arg("battery")?.toDouble()?.let { celsius ->
      val battery = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round(celsius * 10).toInt())
      app.sendStickyBroadcast(battery)
    }

    // Runs until the camera has no frame left and the scanner's last inference is over.
    var quiet = 0
    while (quiet < QUIET_STEPS) {
      idle(33)
      quiet = if (CameraStandIn.allFramesDone) quiet + 1 else 0
    }

    // The app's cache goes with Robolectric's temporary folder, so the crops are kept in target/crops.
    for (uri in crops) {
      val crop = File(URI(uri))
      val kept = crop.copyTo(File("target/crops", crop.name), overwrite = true)
      say("crop: $uri kept as $kept (${kept.length()} bytes)")
    }
    thermal.getThermal(printer("getThermal"))
    thermal.getLevel(printer("getLevel"))
    manager.onDropViewInstance(view)
    surface.view.removeView(view)
    activity.pause().stop().destroy()
    host.destroy()
    idle(100)
    say("app: view dropped, activity finished")
  }

  /** Lets [ms] pass on the phone: real time for the camera and inference threads, and the main looper. */
  private fun idle(ms: Long) {
    Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  }

  private fun props(): Map<String, Any?> =
    arg("props")?.split(',')?.associate { pair ->
      val (name, value) = pair.split('=', limit = 2).map { it.trim() }
      name to (value.toBooleanStrictOrNull() ?: value.toDouble())
    } ?: emptyMap()

  private fun printer(name: String) =
    object : Promise {
      override fun resolve(value: Any?) = say("$name ${json(value)}")

      override fun reject(code: String, throwable: Throwable?) = say("$name rejected $code ${throwable?.message}")
    }

  companion object {
    private const val REACT_TAG = 11
    private const val QUIET_STEPS = 45

    private fun arg(name: String): String? = System.getProperty("start.$name")?.takeIf { it.isNotBlank() }

    @Synchronized
    private fun say(line: String) = println(line)

    private fun json(value: Any?): String =
      when (value) {
        null -> "null"
        is WritableMap -> json(value.toHashMap())
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${json(it.key.toString())}:${json(it.value)}" }
        is List<*> -> value.joinToString(",", "[", "]") { json(it) }
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        else -> value.toString()
      }

    @JvmStatic
    fun main(args: Array<String>) {
      for (a in args) a.split('=', limit = 2).let { System.setProperty("start.${it[0]}", it.getOrElse(1) { "" }) }
      val result = JUnitCore().run(Request.method(AppStart::class.java, "run"))
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
