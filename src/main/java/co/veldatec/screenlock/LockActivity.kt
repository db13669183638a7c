/*
 * Hosts the React component "VeldatecLockScreen" as a lock surface that shows over the keyguard,
 * driven by the persisted locked flag in LockState. Stopping while locked and awake schedules a
 * relaunch through LockState.showLock. onResume cancels that relaunch and closes the surface if
 * the flag was cleared. Unlocking goes through the device credential via requestSystemCredential,
 * or through finishUnlocked. A stop caused by the system credential prompt schedules no relaunch.
 */
package co.veldatec.screenlock

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class LockActivity : ReactActivity() {

  override fun getMainComponentName(): String = "VeldatecLockScreen"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  /**
   * True while Android's own credential prompt is being shown over this
   * surface after [requestSystemCredential].
   */
  @Volatile private var systemCredentialPending = false

  /**
   * Bound to the main looper, so relaunch runs on the UI thread; posting and removing must use
   * this same instance.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Rechecks both conditions when it fires, because the lock may have been lifted or the screen
   * turned off during the delay.
   */
  private val relaunch = Runnable {
    // Re-raise only while the device is awake.
    if (LockState.isLocked(this) && isInteractive()) LockState.showLock(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means no saved state is restored when the
    // activity is recreated.
    super.onCreate(null)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // API 27 and later use this method; older versions use the window flag below.
      setShowWhenLocked(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
    // Block back.
    onBackPressedDispatcher.addCallback(
        this,
        object : OnBackPressedCallback(true) {
          // An enabled callback with an empty body consumes every back press, so the default
          // handling that finishes the activity never runs.
          override fun handleOnBackPressed() {
            /* intentionally blocked while locked */
          }
        })
  }

  override fun onResume() {
    super.onResume()
    // Cancels a relaunch posted by onStop, since the surface is already in front.
    handler.removeCallbacks(relaunch)
    if (!LockState.isLocked(this)) finishUnlocked()
  }

  override fun onStop() {
    super.onStop()
    // Re-raise the lock shortly after being stopped while still locked and awake, unless the
    // system credential prompt is what stopped it.
    if (!systemCredentialPending && LockState.isLocked(this) && isInteractive()) {
      // Leaving via Home with the screen on relaunches 250 ms later, unless onResume removes the
      // runnable first.
      handler.postDelayed(relaunch, 250)
    }
  }

  override fun onDestroy() {
    handler.removeCallbacks(relaunch)
    super.onDestroy()
  }

  /**
   * Show Android's native credential prompt (PIN / pattern / password /
   * biometric fallback). On success the lock comes down here; on cancel or
   * error [onCancelled] is called.
   */
  fun requestSystemCredential(
      onSuccess: (() -> Unit)? = null,
      onCancelled: (() -> Unit)? = null,
  ) {
    val km = getSystemService(KeyguardManager::class.java)
    // Without a KeyguardManager the lock stays up and the caller gets the cancel path.
    if (km == null) {
      onCancelled?.invoke()
      return
    }
    if (!km.isKeyguardSecure) {
      // No credential configured — dismiss the system keyguard and drop the lock.
      km.requestDismissKeyguard(this, null)
      finishUnlocked()
      onSuccess?.invoke()
      return
    }

    // Each of the three callbacks clears this flag before invoking the caller's lambda.
    systemCredentialPending = true
    km.requestDismissKeyguard(
        this,
        object : KeyguardManager.KeyguardDismissCallback() {
          override fun onDismissSucceeded() {
            systemCredentialPending = false
            finishUnlocked()
            onSuccess?.invoke()
          }

          override fun onDismissCancelled() {
            systemCredentialPending = false
            onCancelled?.invoke()
          }

          override fun onDismissError() {
            systemCredentialPending = false
            onCancelled?.invoke()
          }
        },
    )
  }

  /** Drop the lock and close this surface. */
  fun finishUnlocked() {
    // The flag is cleared first, so a relaunch that still fires sees the device as unlocked.
    LockState.setLocked(this, false)
    handler.removeCallbacks(relaunch)
    finishAndRemoveTask()
  }

  private fun isInteractive(): Boolean {
    // A missing PowerManager counts as not interactive, which suppresses relaunch.
    val pm = getSystemService(PowerManager::class.java)
    return pm != null && pm.isInteractive
  }
}
