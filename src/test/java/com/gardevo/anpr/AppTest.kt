/*
 * Checks under Robolectric that the app boots as a phone would. MainApplication loads the New
 * Architecture and owns one ReactHostImpl that carries HunterScannerPackage. MainActivity runs the
 * "main" component through the Expo delegate wrapper. Configuration changes reach Expo's lifecycle
 * listeners, and back handling depends on the SDK level. Each test builds its activity with
 * setup(), which takes it through create, start and resume before anything is asserted.
 */
package com.gardevo.anpr

import android.content.res.Configuration
import android.os.Build
import org.robolectric.RuntimeEnvironment
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.runtime.ReactHostImpl
import com.gardevo.anpr.scanner.HunterScannerPackage
import com.gardevo.anpr.scanner.HunterThermalModule
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsAndRunsMainThroughExpoWrapper() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // Getting the application must already have loaded the New Architecture with Fabric on and the
    // STABLE release level.
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val host = app.reactHost as ReactHostImpl
    // Reading reactHost a second time must give the very same object, so a fresh host per access
    // would fail here.
    assertSame(host, app.reactHost)
    assertTrue(host.reactPackages.any { it is HunterScannerPackage })

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The splash screen must be registered with the activity that was just set up.
    assertSame(activity, SplashScreenManager.registeredActivity)
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertEquals("main", delegate.getMainComponentName())
    val surface = delegate.delegate.reactSurface!!
    assertEquals("main", surface.moduleName)
    assertTrue(surface.isRunning)
    val context = host.currentReactContext!!
    // The host's context must point at the activity that was just set up.
    assertSame(activity, context.currentActivity)
    assertNotNull(context.getNativeModule(HunterThermalModule::class.java))
    // Exactly one view manager is expected, so a newly registered manager must also be added to
    // this list.
    assertEquals(listOf("HunterScannerView"), context.viewManagers.map { it.getName() })
  }

  @Test
  fun configurationChangesReachExpoModules() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val seen = mutableListOf<Configuration>()
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    // The dispatcher's listener list is static, so it is cleared before the assertion, where a
    // failure can no longer leave this listener behind for later tests.
    ApplicationLifecycleDispatcher.listeners.clear()
    // Exactly one delivery is expected, so forwarding the change twice would fail.
    assertEquals(listOf(config), seen)
  }

  @Test
  fun backOnSdk35UsesTheDefaultAndFinishes() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.invokeDefaultOnBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnApiRMovesTheTaskBack() {
    // SDK_INT is a static field, so it is set by reflection to make MainActivity take its API R
    // branch. Without it, the runner's default level applies, as in the test above.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.invokeDefaultOnBackPressed()
    assertFalse(activity.isFinishing)
    // On this branch the task moves to the back instead of the activity finishing.
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }
}
