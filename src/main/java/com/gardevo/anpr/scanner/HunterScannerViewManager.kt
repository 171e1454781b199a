package com.gardevo.anpr.scanner

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * The view manager for the native `<HunterScannerView>`. Each prop is passed straight to the
 * matching setter on [HunterScannerView].
 */
class HunterScannerViewManager(
  private val appContext: ReactApplicationContext,
) : SimpleViewManager<HunterScannerView>() {

  /**
   * Must match the component name the JS side requests.
   */
  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext): HunterScannerView =
    HunterScannerView(reactContext)

  /** Releases the view's resources when React drops the view instance. */
  override fun onDropViewInstance(view: HunterScannerView) {
    // The view is released before the base class handles the drop.
    view.release()
    super.onDropViewInstance(view)
  }

  /** `confidence` — detector confidence threshold, 0..1. */
  @ReactProp(name = "confidence", defaultDouble = 0.5)
  fun setConfidence(view: HunterScannerView, value: Double) {
    // When JS omits or clears a prop, React passes the annotation default instead, here 0.5.
    view.setConfidence(value)
  }

  /** `active` — whether the scanner processes frames. */
  @ReactProp(name = "active", defaultBoolean = true)
  fun setActive(view: HunterScannerView, value: Boolean) {
    view.setActive(value)
  }

  /** `zoom` — zoom multiplier. */
  @ReactProp(name = "zoom", defaultDouble = 1.0)
  fun setZoom(view: HunterScannerView, value: Double) {
    view.setZoom(value)
  }

  /** `thermalThrottle` — whether the scanner throttles itself when the device runs hot. */
  @ReactProp(name = "thermalThrottle", defaultBoolean = true)
  fun setThermalThrottle(view: HunterScannerView, value: Boolean) {
    view.setThermalThrottle(value)
  }

  /** `colorEnabled` — whether vehicle colour classification is enabled. */
  @ReactProp(name = "colorEnabled", defaultBoolean = true)
  fun setColorEnabled(view: HunterScannerView, value: Boolean) {
    view.setColorEnabled(value)
  }

  /** `lowResMode` — see [HunterScannerView.setLowResMode]. */
  @ReactProp(name = "lowResMode", defaultBoolean = false)
  fun setLowResMode(view: HunterScannerView, value: Boolean) {
    view.setLowResMode(value)
  }

  /**
   * Maps the native `topXxx` event names to the `registrationName` the JS side listens on
   * ("onTracks", "onPlateLocked").
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf(
      HunterScannerView.TRACKS_EVENT to MapBuilder.of("registrationName", HunterScannerView.TRACKS_JS_NAME),
      HunterScannerView.PLATE_LOCKED_EVENT to MapBuilder.of("registrationName", HunterScannerView.PLATE_LOCKED_JS_NAME),
    )

  /**
   * Returned by getName.
   */
  companion object {
    /** Name under which the native component is registered. */
    const val REACT_CLASS = "HunterScannerView"
  }
}
