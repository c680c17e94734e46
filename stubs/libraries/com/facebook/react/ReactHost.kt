/*
 * Stand-in for React Native's ReactHost (React Native is not served here): the host of the new
 * architecture, which this app keeps off. It holds nothing.
 */
package com.facebook.react

interface ReactHost
