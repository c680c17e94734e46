/*
 * Stand-in for Expo's splash screen module (Expo is not served here): there is no splash view to
 * keep, so registering an activity only logs.
 */
package B9

import android.app.Activity
import android.util.Log

object d_2 {
  fun k(activity: Activity) {
    Log.i("ExpoSplashScreen", "REGISTERED activity=${activity.javaClass.simpleName}")
  }
}
