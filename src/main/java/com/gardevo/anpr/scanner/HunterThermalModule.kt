/*
 * Exposes the device thermal status and battery temperature to JavaScript, both as promise reads
 * and as a HunterThermalChange event. initialize seeds the cached status and temperature, then
 * registers a thermal listener (API 29+) and a battery broadcast receiver; both callbacks update
 * the cached fields and call emitIfChanged. invalidate unregisters both. The JavaScript
 * addListener/removeListeners calls keep a subscriber count, and events are emitted only while it
 * is positive.
 */
package com.gardevo.anpr.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.math.roundToInt

/**
 * React Native wrapper for Android thermal telemetry.
 *
 * Thermal status is read on API 29+; battery temperature is read through the sticky
 * [Intent.ACTION_BATTERY_CHANGED] intent. Below API 29 `status` stays at 0.
 */
class HunterThermalModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  private val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
  private var listenerCount = 0
  private var lastCelsius: Double? = null
  private var lastStatus = PowerManager.THERMAL_STATUS_NONE
  /**
   * MIN_VALUE never equals a real status, so the first emitIfChanged call made while a subscriber
   * exists always emits.
   */
  private var emittedCelsius = Int.MIN_VALUE
  private var emittedStatus = Int.MIN_VALUE

  private val thermalListener: PowerManager.OnThermalStatusChangedListener? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      PowerManager.OnThermalStatusChangedListener { status ->
        lastStatus = status
        emitIfChanged()
      }
    } else {
      null
    }

  private val batteryReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        applyBatteryIntent(intent)
        emitIfChanged()
      }
    }

  override fun getName(): String = "HunterThermal"

  override fun initialize() {
    super.initialize()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalListener != null) {
      runCatching {
        lastStatus = powerManager?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE
        powerManager?.addThermalStatusListener(thermalListener)
      }
    }
    runCatching {
      // registerReceiver returns the current sticky battery intent, so a temperature is cached
      // before any broadcast arrives.
      val intent =
        reactContext.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      applyBatteryIntent(intent)
    }
  }

  override fun invalidate() {
    super.invalidate()
    runCatching { reactContext.unregisterReceiver(batteryReceiver) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalListener != null) {
      runCatching { powerManager?.removeThermalStatusListener(thermalListener) }
    }
  }

  // Battery temperature arrives in tenths of a degree Celsius.
  private fun applyBatteryIntent(intent: Intent?) {
    val tenths = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
    // Readings that are zero or missing (default -1) keep the previous value; a reading of 312
    // becomes 31.2 °C.
    if (tenths > 0) lastCelsius = tenths / 10.0
  }

  private fun snapshot(): WritableMap =
    Arguments.createMap().apply {
      val celsius = lastCelsius
      if (celsius == null) putNull("celsius") else putDouble("celsius", celsius)
      putInt("status", lastStatus)
      // Maps status 0..6 onto 0..1 after clamping, so status 3 gives 0.5.
      putDouble("level", lastStatus.coerceIn(0, 6) / 6.0)
    }

  private fun emitIfChanged() {
    if (listenerCount <= 0) return
    // Temperatures are compared after rounding to whole degrees, so a move from 31.2 to 31.4 emits
    // nothing unless the status also changed; an unknown temperature compares as MIN_VALUE.
    val roundedCelsius = lastCelsius?.roundToInt() ?: Int.MIN_VALUE
    if (roundedCelsius == emittedCelsius && lastStatus == emittedStatus) return
    emittedCelsius = roundedCelsius
    emittedStatus = lastStatus
    runCatching {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("HunterThermalChange", snapshot())
    }
  }

  @ReactMethod
  fun getThermal(promise: Promise) {
    try {
      promise.resolve(snapshot())
    } catch (t: Throwable) {
      promise.reject("THERMAL_ERR", t)
    }
  }

  @ReactMethod
  fun getLevel(promise: Promise) {
    try {
      promise.resolve(lastStatus.coerceIn(0, 6) / 6.0)
    } catch (t: Throwable) {
      promise.reject("THERMAL_ERR", t)
    }
  }

  @ReactMethod fun addListener(eventName: String) {
    listenerCount += 1
  }

  @ReactMethod fun removeListeners(count: Int) {
    // Clamped at zero so that extra removals cannot drive the count negative and suppress later
    // events.
    listenerCount = (listenerCount - count).coerceAtLeast(0)
  }
}
