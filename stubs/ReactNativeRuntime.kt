/*
 * Stand-in for React Native's native runtime, which cannot load on the JVM. These are Robolectric
 * shadows, registered for every test in src/test/resources/robolectric.properties, so that the real
 * MainApplication from the manifest runs unchanged: native libraries "load" without loading
 * anything, React Native's own pure-JVM feature flags stand in for the native ones,
 * getDefaultReactHost returns a StandInReactHost, and Arguments.createMap gives a JavaOnlyMap.
 */
package co.veldatec.stubs

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** An implementation of [type] whose every method does nothing and answers null, false or 0. */
@Suppress("UNCHECKED_CAST")
private fun <T> nothing(type: Class<T>): T =
  Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
    when (method.returnType) {
      java.lang.Boolean.TYPE -> false
      Integer.TYPE -> 0
      java.lang.Long.TYPE -> 0L
      else -> null
    }
  } as T

/**
 * The React host that MainApplication builds. It keeps the packages it was handed, creates their
 * native modules with a BridgeReactContext whose JS side records the events it is sent, passes the
 * activity lifecycle on to that context and answers createSurface with an empty ReactRootView.
 */
class StandInReactHost(context: Context, val packages: List<ReactPackage>) :
  ReactHost by nothing(ReactHost::class.java) {

  /** Events emitted to JS through RCTDeviceEventEmitter, as name and payload. */
  val emitted = mutableListOf<Pair<String, Any?>>()

  /** The component names asked for through createSurface. */
  val surfaces = mutableListOf<String>()

  private val reactContext = BridgeReactContext(context)

  val modules: List<NativeModule> =
    packages.filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(reactContext) }

  private val jsInstance = object : CatalystInstance by nothing(CatalystInstance::class.java) {
    override val reactQueueConfiguration = object : ReactQueueConfiguration {
      private val thread = nothing(MessageQueueThread::class.java)
      override fun getUIQueueThread() = thread
      override fun getNativeModulesQueueThread() = thread
      override fun getJSQueueThread() = thread
      override fun destroy() = Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          emitted += eventName to data
        }
      } as T

    override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>) =
      modules.any { nativeModuleInterface.isInstance(it) }

    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
      modules.filterIsInstance(nativeModuleInterface).firstOrNull()

    // BaseReactPackages (MainReactPackage) create a module only when it is asked for by name.
    override fun getNativeModule(moduleName: String): NativeModule? =
      modules.firstOrNull { it.name == moduleName }
        ?: packages.firstNotNullOfOrNull { it.getModule(moduleName, reactContext) }

    override val nativeModules: Collection<NativeModule>
      get() = modules
  }

  init {
    reactContext.initializeWithInstance(jsInstance)
    modules.forEach { it.initialize() }
  }

  override val currentReactContext: ReactContext
    get() = reactContext

  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) =
    reactContext.onHostResume(activity)

  override fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)

  override fun onHostPause(activity: Activity?) = reactContext.onHostPause()

  override fun onHostPause() = reactContext.onHostPause()

  override fun onHostDestroy(activity: Activity?) = reactContext.onHostDestroy()

  override fun onHostDestroy() = reactContext.onHostDestroy()

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface {
    surfaces += moduleName
    val view = ReactRootView(context)
    return object : ReactSurface by nothing(ReactSurface::class.java) {
      override val view = view
      override val moduleName = moduleName
      override val context = context
    }
  }
}

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    /** React Native's pure-JVM flags go in before DefaultNewArchitectureEntryPoint.load() reads them. */
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping?) {
      SoLoader.setInTestMode()
      ReactNativeFeatureFlagsForTests.setUp()
    }

    @JvmStatic @Implementation fun loadLibrary(shortName: String): Boolean = true
  }
}

@Implements(NativeLoader::class)
class ShadowNativeLoader {
  companion object {
    @JvmStatic @Implementation fun loadLibrary(shortName: String): Boolean = true
  }
}

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    @JvmStatic
    @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
      exceptionHandler: (Exception) -> Unit,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = StandInReactHost(context, packageList)
  }
}

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
