package com.veldatec.theme

import co.veldatec.screenlock.call
import co.veldatec.screenlock.host
import co.veldatec.screenlock.idle
import co.veldatec.screenlock.module
import co.veldatec.stubs.ThemePreferencesProvider
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 13: the theme module reads the theme app's provider and tells JS when it changes. */
@RunWith(RobolectricTestRunner::class)
class ThemeModuleTest {
  private val theme = module<VeldatecThemeModule>("VeldatecThemeModule")

  private fun preference() = (call(theme::getPreference).value as ReadableMap).toHashMap()

  @Test
  fun withoutTheProviderItFallsBackToMidnight() {
    val defaults = mapOf("palette" to "midnight", "highContrast" to false)
    assertEquals(defaults, theme.constants)
    assertEquals(defaults, preference())
  }

  @Test
  fun readsTheProviderAndEmitsItsChanges() {
    val provider = Robolectric.setupContentProvider(
      ThemePreferencesProvider::class.java, ThemePreferencesProvider.AUTHORITY,
    )
    provider.set("ocean", true)
    val ocean = mapOf("palette" to "ocean", "highContrast" to true)
    assertEquals(ocean, theme.constants)
    assertEquals(ocean, preference())
    idle()
    host.emitted.clear()

    provider.set("sunrise", false)
    idle()
    val (event, payload) = host.emitted.single()
    assertEquals("VeldatecThemeChanged", event)
    assertEquals(mapOf("palette" to "sunrise", "highContrast" to false), (payload as ReadableMap).toHashMap())
  }
}
