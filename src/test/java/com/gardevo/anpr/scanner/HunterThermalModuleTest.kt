/*
 * Tests HunterThermalModule against Robolectric's PowerManager shadow and sticky
 * ACTION_BATTERY_CHANGED broadcasts. Status changes are pushed by calling the registered thermal
 * status listeners, and battery temperatures are sent in tenths of a degree. Every
 * HunterThermalChange event and promise answer is turned into a plain map. The expected values
 * show a level of status/6 clamped to 0..1, and celsius null until a battery broadcast exists.
 * Events are expected only while a JS listener is added.
 */
package com.gardevo.anpr.scanner

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.gardevo.anpr.MainActivity
import com.gardevo.anpr.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HunterThermalModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
  private val events = mutableListOf<Map<String, Any?>>()

  /**
   * Calls each registered listener as the platform would on a status change. With no listener
   * registered, nothing happens.
   */
  private fun setStatus(status: Int) =
    power.thermalStatusListeners.forEach { (it as PowerManager.OnThermalStatusChangedListener).onThermalStatusChanged(status) }

  private fun setBattery(celsius: Double) {
    // EXTRA_TEMPERATURE is in tenths of a degree, so 31.2 °C is sent as 312. The looper is then
    // idled so the module's receiver runs before the caller asserts.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round(celsius * 10).toInt()))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Collects the HunterThermalChange events that reach JavaScript. */
  private fun listen(context: ReactApplicationContext) {
    context.jsListeners.add { name, payload -> if (name == "HunterThermalChange") events += (payload as WritableMap).toHashMap() }
  }

  /**
   * The bare context has no React host behind it, so initialize() is called by hand to start the
   * module's listening.
   */
  private fun module(): HunterThermalModule {
    val context = ReactApplicationContext(app).also(::listen)
    return HunterThermalModule(context).also { it.initialize() }
  }

  private fun answer(call: (Promise) -> Unit): Any? {
    var answer: Any? = null
    call(object : Promise {
      override fun resolve(value: Any?) { answer = value }
      // Any rejection fails the test at once with its code and cause.
      override fun reject(code: String, throwable: Throwable?) = throw AssertionError(code, throwable)
    })
    // Map answers become plain maps, while scalar answers such as the level pass through
    // unchanged.
    return (answer as? WritableMap)?.toHashMap() ?: answer
  }

  @Test
  fun reportsThermalStateToJavaScriptThroughTheApp() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val context = (app as MainApplication).reactHost.currentReactContext as ReactApplicationContext
    listen(context)
    val thermal = context.getNativeModule(HunterThermalModule::class.java)!!
    thermal.addListener("HunterThermalChange")
    setStatus(PowerManager.THERMAL_STATUS_SEVERE)
    setBattery(31.2)
    // Severe is status 3, so the level is 3/6 = 0.5.
    val expected = mapOf("celsius" to 31.2, "status" to 3, "level" to 0.5)
    assertEquals(expected, events.last())
    assertEquals(expected, answer(thermal::getThermal))
    assertEquals(0.5, answer(thermal::getLevel))
  }

  @Test
  fun initializeReadsCurrentStatusAndStickyBattery() {
    power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
    // A status set before initialize() is read at once. Before any battery broadcast, celsius is
    // null, and status 2 gives a level of 2/6.
    assertEquals(mapOf("celsius" to null, "status" to 2, "level" to 2 / 6.0), answer(module()::getThermal))
    setBattery(25.0)
    // The broadcast is sticky, so a module created after it still reads 25 °C during initialize.
    assertEquals(mapOf("celsius" to 25.0, "status" to 2, "level" to 2 / 6.0), answer(module()::getThermal))
  }

  @Test
  fun levelIsClampedAndScaled() {
    val thermal = module()
    // Status 9 lies above the scale and clamps to 1.0, and -1 clamps to 0.0.
    setStatus(9)
    assertEquals(1.0, answer(thermal::getLevel))
    setStatus(-1)
    assertEquals(0.0, answer(thermal::getLevel))
  }

  @Test
  fun emitsOnlyToListenersAndOnWholeDegreeOrStatusChanges() {
    val thermal = module()
    setStatus(1)
    // With no JS listener added yet, the status change emits nothing.
    assertTrue(events.isEmpty())
    thermal.addListener("HunterThermalChange")
    setBattery(31.2)
    setBattery(31.4)
    setBattery(32.6)
    setStatus(4)
    // 31.2 to 31.4 stays within the same whole degree and emits nothing. 32.6 crosses into a new
    // degree, and status 4 emits again with the last known celsius.
    assertEquals(listOf(31.2, 32.6, 32.6), events.map { it["celsius"] })
    assertEquals(listOf(1, 1, 4), events.map { it["status"] })
    // After removeListeners, status 5 is not emitted, and adding a listener again lets status 6
    // through.
    thermal.removeListeners(5)
    setStatus(5)
    thermal.addListener("HunterThermalChange")
    setStatus(6)
    assertEquals(listOf(1, 1, 4, 6), events.map { it["status"] })
  }

  @Test
  fun invalidateUnregistersReceiverAndListener() {
    val thermal = module()
    setBattery(30.0)
    thermal.invalidate()
    // invalidate must remove the status listener and stop the battery updates, so the 40 °C
    // broadcast leaves the stored 30 °C.
    assertTrue(power.thermalStatusListeners.isEmpty())
    setBattery(40.0)
    assertEquals(30.0, (answer(thermal::getThermal) as Map<*, *>)["celsius"])
  }
}
