/*
 * Registers the lock bridge with React Native, giving each React context a new VeldatecLockModule
 * and contributing no view managers.
 */
package co.veldatec.screenlock

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VeldatecLockPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(VeldatecLockModule(context))

  override fun createViewManagers(context: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
