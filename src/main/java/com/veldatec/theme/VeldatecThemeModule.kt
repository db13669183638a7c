/*
 * Exposes a theme preference held by a content provider to React Native JavaScript as startup
 * constants, as a promise result and as change events. Every read goes through readPreference,
 * which calls the provider's "get" method and falls back to a midnight, non-high-contrast map on a
 * null result or any exception. A content observer is registered in initialize and removed in
 * invalidate. On each change it re-reads the preference and emits it.
 */
package com.veldatec.theme

import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class VeldatecThemeModule(
  private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {
  private val uri = Uri.parse("content://co.veldatec.qtheme.preferences/current")
  /**
   * The main-looper handler makes onChange, and so each emit, run on the main thread.
   */
  private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) {
      emitPreference()
    }
  }

  override fun getName(): String = "VeldatecThemeModule"

  override fun getConstants(): MutableMap<String, Any> {
    val preference = readPreference()
    return linkedMapOf(
      "palette" to (preference.getString("palette") ?: "midnight"),
      "highContrast" to preference.getBoolean("highContrast")
    )
  }

  override fun initialize() {
    super.initialize()
    // A registration failure is swallowed, so the module still loads but sends no change events.
    runCatching {
      appContext.contentResolver.registerContentObserver(uri, true, observer)
    }
  }

  override fun invalidate() {
    runCatching {
      appContext.contentResolver.unregisterContentObserver(observer)
    }
    super.invalidate()
  }

  /**
   * These no-ops let the JavaScript event emitter subscribe. Events are sent whatever the listener
   * count.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  @ReactMethod
  fun getPreference(promise: Promise) {
    try {
      promise.resolve(readPreference())
    } catch (_: Exception) {
      promise.resolve(defaultPreference())
    }
  }

  private fun readPreference(): WritableMap {
    return try {
      // A null bundle and any provider exception both yield the defaults, so callers always get a
      // complete map.
      val result = appContext.contentResolver.call(uri, "get", null, null)
      if (result != null) {
        bundleToMap(result)
      } else {
        defaultPreference()
      }
    } catch (_: Exception) {
      defaultPreference()
    }
  }

  private fun bundleToMap(bundle: Bundle): WritableMap {
    val map: WritableMap = Arguments.createMap()
    map.putString("palette", bundle.getString("palette") ?: "midnight")
    // A missing key reads as false, matching the default.
    map.putBoolean("highContrast", bundle.getBoolean("highContrast", false))
    return map
  }

  private fun defaultPreference(): WritableMap {
    val defaults = Arguments.createMap()
    defaults.putString("palette", "midnight")
    defaults.putBoolean("highContrast", false)
    return defaults
  }

  private fun emitPreference() {
    // This skips the emit when no JavaScript runtime is active.
    if (!appContext.hasActiveCatalystInstance()) return
    appContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(CHANGE_EVENT, readPreference())
  }

  private companion object {
    const val CHANGE_EVENT = "VeldatecThemeChanged"
  }
}
