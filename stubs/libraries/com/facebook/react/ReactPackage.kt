/*
 * Stand-in for React Native's ReactPackage (React Native is not served here): a package of native
 * modules that the host loads. No module is ever created, as there is no JS engine.
 */
package com.facebook.react

interface ReactPackage
