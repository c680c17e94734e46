/*
 * Checks that creating MainApplication, which Robolectric does before the test body runs, asks to
 * start NativeCallRealtimeService with start_reason application_on_create.
 */
package com.norrilio.chatwoot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startAsksForTheRealtimeService() {
    val application = RuntimeEnvironment.getApplication()
    assertTrue(application is MainApplication)

    // Reads the oldest start request that the shadow recorded, since the service is not really
    // started here.
    val started = shadowOf(application).nextStartedService
    assertEquals(NativeCallRealtimeService::class.java.name, started.component?.className)
    assertEquals("application_on_create", started.getStringExtra("start_reason"))
  }
}
