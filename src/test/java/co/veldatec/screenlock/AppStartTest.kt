package co.veldatec.screenlock

import com.veldatec.theme.VeldatecThemeModule
import com.veldatec.theme.VeldatecThemePackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 1, and the README's start command: the app from the manifest brings MainActivity up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun mainActivityRendersQLockThroughTheAppsReactHost() {
    Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
    println("React host packages: ${host.packages.map { it.javaClass.simpleName }}")
    println("Native modules: ${host.modules.map { it.name }}")
    println("MainActivity asked for: ${host.surfaces}")
    assertTrue(host.packages.any { it is VeldatecLockPackage } && host.packages.any { it is VeldatecThemePackage })
    assertTrue(host.modules.any { it is VeldatecLockModule } && host.modules.any { it is VeldatecThemeModule })
    assertEquals(listOf("qLock"), host.surfaces)
  }
}
