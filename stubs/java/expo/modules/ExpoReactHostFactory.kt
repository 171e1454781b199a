// Stand-in for Expo's ExpoReactHostFactory (expo.modules): Expo ships it as sources for its Gradle
// build, on AndroidX that is not reached here. It builds the app's ReactHost from its packages.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.runtime.ReactHostImpl

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHostImpl(context, packageList)
}
