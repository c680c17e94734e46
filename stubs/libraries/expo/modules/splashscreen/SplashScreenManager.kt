/*
 * Stand-in for Expo's splash screen module (Expo is not served here): there is no splash view to
 * keep, so registering an activity only logs.
 */
package expo.modules.splashscreen

import android.app.Activity
import android.util.Log

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    Log.i("ExpoSplashScreen", "REGISTERED activity=${activity.javaClass.simpleName}")
  }
}
