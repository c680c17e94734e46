/*
 * Stand-in for React Native's OpenSourceMergedSoMapping (React Native is not served here): the map
 * of merged native libraries that SoLoader is given. There are no native libraries here.
 */
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
