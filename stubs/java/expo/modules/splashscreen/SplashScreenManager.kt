// Stand-in for Expo's SplashScreenManager (expo.modules.splashscreen): Expo ships it as sources on
// AndroidX that is not reached here. It keeps the activity that shows the splash screen.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var activity = WeakReference<Activity>(null)

  val registeredActivity: Activity?
    get() = activity.get()

  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    this.activity = WeakReference(activity)
  }
}
