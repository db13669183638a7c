package co.veldatec.screenlock

import co.veldatec.stubs.StandInReactHost
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The running app's React host (the stand-in), as MainApplication built it. */
val host: StandInReactHost
  get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost as StandInReactHost

/** A native module as JS reaches it: by name, through the host's React context. */
inline fun <reified T : NativeModule> module(name: String): T =
  host.currentReactContext.getNativeModule(name) as T

/** Runs what is waiting on the main (UI) looper, as UiThreadUtil.runOnUiThread posts there. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The next activity the app started (a settings screen, another app, the lock surface), or null. */
fun startedActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Calls a promise method as JS does and hands back the promise, once the UI thread has run. */
fun call(method: (Promise) -> Unit) = JsPromise().also { method(it); idle() }

/** Plays JS's side of a promise: records how the native method settled it. */
class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code
    this.message = message
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)
}
