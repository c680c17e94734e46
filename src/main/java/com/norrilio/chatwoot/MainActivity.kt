/*
 * Hosts the React Native root component "main" in a single activity. Before super.onCreate it sets
 * enableMediaProjectionService of WebRTCModuleOptions to true and calls
 * SplashScreenManager.registerOnActivity with this activity. On Android 11 and lower, back presses
 * send the task to the background. The React delegate is a DefaultReactActivityDelegate that is
 * handed to ReactActivityDelegateWrapper together with this activity and false.
 */
package com.norrilio.chatwoot

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * On Android 11 and below, moves the task to the back instead of finishing the root activity.
   */
  override fun invokeDefaultOnBackPressed() {
    // VERSION_CODES.R is API 30, so this branch covers API 30 and lower; newer versions always
    // take the else branch.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    } else {
      // Use the default back button implementation on Android S and above.
      super.invokeDefaultOnBackPressed()
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component. e.g. "main"
   */
  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = true

    // Set up the splash screen
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means super.onCreate never gets the saved state,
    // even when the activity is recreated.
    super.onCreate(null)
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // fabricEnabled is read from DefaultNewArchitectureEntryPoint rather than fixed here; whatever
    // ReactActivityDelegateWrapper returns is the delegate.
    return ReactActivityDelegateWrapper(
        this,
        false,
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled) {})
  }
}
