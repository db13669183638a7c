/*
 * Supplies the process-wide React host that both activities render through. It holds the
 * autolinked packages plus VeldatecLockPackage and VeldatecThemePackage.
 */
package co.veldatec.screenlock

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.veldatec.theme.VeldatecThemePackage

class MainApplication : Application(), ReactApplication {

  /**
   * lazy builds the host once per process on first access and reuses it afterwards.
   */
  override val reactHost: ReactHost by
      lazy {
        getDefaultReactHost(
            context = applicationContext,
            packageList =
                PackageList(this)
                    .packages
                    .apply {
                      // Packages registered in addition to the autolinked ones.
                      add(VeldatecLockPackage())
                      add(VeldatecThemePackage())
                    })
      }

  override fun onCreate() {
    super.onCreate()
    // Runs React Native's native initialization at process start, before any ReactActivity is
    // created.
    loadReactNative(this)
  }
}
