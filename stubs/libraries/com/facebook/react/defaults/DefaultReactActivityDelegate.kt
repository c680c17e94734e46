/*
 * Stand-in for React Native's DefaultReactActivityDelegate (React Native is not served here): the
 * delegate with the Fabric switch, which the stand-in renderer ignores.
 */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String,
    fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
