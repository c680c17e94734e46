/*
 * Stand-in for Expo's application lifecycle dispatcher (Expo is not served here): there are no
 * Expo modules to tell, so each event is logged.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration
import android.util.Log

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {
    Log.i("ExpoLifecycle", "APPLICATION_ON_CREATE package=${application.packageName}")
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    Log.i("ExpoLifecycle", "CONFIGURATION_CHANGED orientation=${newConfig.orientation}")
  }
}
