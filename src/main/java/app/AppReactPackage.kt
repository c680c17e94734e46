/*
 * The app's own React Native package, which MainApplication adds after the autolinked ones.
 * Nothing names a module of it, so it holds none.
 */
package app

import com.facebook.react.ReactPackage

class AppReactPackage : ReactPackage
