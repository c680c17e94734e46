/*
 * Sets up the React Native runtime for the process. A DefaultReactNativeHost is configured with
 * developer support off, Hermes on and the new architecture off, and loads the autolinked packages
 * plus app.AppReactPackage. That host is passed through ReactNativeHostWrapper and kept as
 * reactNativeHost. At startup the app initializes SoLoader, starts NativeCallRealtimeService,
 * registers a ModuleProviderFactory with ProcessorProvider under a string key and calls
 * ApplicationLifecycleDispatcher.onApplicationCreate. Configuration changes are forwarded to
 * ApplicationLifecycleDispatcher.onConfigurationChanged.
 */
package com.norrilio.chatwoot

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): MutableList<ReactPackage> {
              return PackageList(this).packages.apply {
                // It is added after the autolinked list, so AppReactPackage always comes last.
                add(app.AppReactPackage())
              }
            }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false

            override val isHermesEnabled: Boolean = true
          })

  /**
   * This is a getter, not a stored value, so ReactNativeHostWrapper.createReactHost runs again on
   * every access with the same reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be initialized before any native React library loads, so it runs first,
    // ahead of the service start and the registrations.
    SoLoader.init(this, OpenSourceMergedSoMapping)

    // Start the native call realtime service on app startup
    NativeCallRealtimeService.launcher.start(this, "application_on_create")

    // Register the horizontal-flip effect provider
    ProcessorProvider.addProcessor("ourbook-horizontal-flip", ModuleProviderFactory())

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  // Provider factory for the horizontal-flip effect
  class ModuleProviderFactory : VideoFrameProcessorFactoryInterface {
    /**
     * Each call builds a new HorizontalFlipProcessor instead of reusing one.
     */
    override fun build(): VideoFrameProcessor {
      return app.HorizontalFlipProcessor()
    }
  }
}
