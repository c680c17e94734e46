/*
 * Stand-in for Expo's wrapper of the ReactNativeHost (Expo is not served here): answers with the
 * packages, JS entry module and developer-support switch of the host that it wraps.
 * createReactHost() gives the ReactHost, which holds nothing while the new architecture is off.
 */
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  override fun getPackages(): MutableList<ReactPackage> = host.getPackages()

  override fun getJSMainModuleName(): String = host.getJSMainModuleName()

  override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

  companion object {
    fun createReactHost(context: Context, host: ReactNativeHost): ReactHost = object : ReactHost {}
  }
}
