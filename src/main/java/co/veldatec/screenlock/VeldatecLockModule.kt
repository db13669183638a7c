/*
 * Acts as the React Native bridge through which JS reads permission and lock status, opens system
 * settings screens, runs automation actions, controls the lock service and uses two crypto
 * helpers. Screen-opening methods go through launchFirst, which tries its intents in order and
 * resolves with whether any screen started, not whether access was granted. Lock state lives in
 * LockState: both device-admin lock paths mark it locked before calling lockNow, while unlocking
 * and disabling clear it. The two methods that reach LockActivity do that work on the UI thread.
 */
package co.veldatec.screenlock

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Bridge exposing qLock's native features to JS:
 *
 *  - status / permission probes + launchers
 *  - automation actions (SMS, email, calls, notifications, alarm, lock)
 *  - overlay lock-service control (start/stop, instant lock, signal unlock)
 *  - instant lock-now via device admin
 *  - SHA-256 + recovery-code helpers
 */
class VeldatecLockModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  /**
   * JS reaches this bridge as NativeModules.VeldatecLockModule, so renaming this string breaks
   * every JS call site.
   */
  override fun getName(): String = "VeldatecLockModule"

  /**
   * Looked up again on each access rather than cached; the same holds for admin below.
   */
  private val dpm: DevicePolicyManager
    get() = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

  private val admin: ComponentName
    get() = ComponentName(ctx, VeldatecDeviceAdminReceiver::class.java)

  @ReactMethod
  fun getStatus(promise: Promise) {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    val map = Arguments.createMap().apply {
      putBoolean("deviceAdmin", dpm.isAdminActive(admin))
      putBoolean("overlay", Settings.canDrawOverlays(ctx))
      // Before Android 13 notifications need no runtime permission, so the flag is reported as
      // granted there.
      putBoolean(
        "notifications",
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
          ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.POST_NOTIFICATIONS
          ) == PackageManager.PERMISSION_GRANTED,
      )
      putBoolean(
        "camera",
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
          PackageManager.PERMISSION_GRANTED,
      )
      putBoolean("batteryUnrestricted", pm.isIgnoringBatteryOptimizations(ctx.packageName))
      putBoolean("lockEnabled", LockState.isEnabled(ctx))
      putBoolean("locked", LockState.isLocked(ctx))
    }
    promise.resolve(map)
  }

  // ── Permission launchers ─────────────────────────────────────────────────

  @ReactMethod
  fun openOverlaySettings(promise: Promise) {
    val pkg = pkgUri
    val opened = launchFirst(
      Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg),
      // Fall back to the global overlay screen, then the app details screen.
      Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
    )
    // Resolves true once any of the three screens starts, not when overlay access is granted.
    promise.resolve(opened)
  }

  @ReactMethod
  fun requestDeviceAdmin(promise: Promise) {
    val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
      putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
      putExtra(
        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
        "Lets qLock lock your phone instantly and stops it being uninstalled without your PIN."
      )
    }
    // True only means the system's add-admin prompt opened; the user can still decline, so check
    // getStatus afterwards.
    promise.resolve(launchFirst(intent))
  }

  @ReactMethod
  fun requestBatteryUnrestricted(promise: Promise) {
    val pkg = pkgUri
    val opened = launchFirst(
      Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg),
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
    )
    promise.resolve(opened)
  }

  @ReactMethod
  fun openAppSettings(promise: Promise) {
    promise.resolve(launchFirst(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri)))
  }

  @ReactMethod
  fun openBiometricEnrollment(promise: Promise) {
    // The enrollment action exists from Android 11 (R) and asks for strong biometrics or a device
    // credential; older versions get only security settings.
    val enroll = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
        androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG or
          androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL,
      )
    } else null
    val opened = if (enroll != null) {
      launchFirst(enroll, Intent(Settings.ACTION_SECURITY_SETTINGS))
    } else {
      launchFirst(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
    promise.resolve(opened)
  }

  @ReactMethod
  fun captureSelfie(promise: Promise) {
    SelfieCapture.capture(ctx, promise)
  }

  @ReactMethod
  fun performAutomationAction(
    action: String,
    rawParams: String,
    promise: Promise,
  ) {
    val parameters = try {
      // A string that is not JSON, e.g. "abc", rejects with E_AUTOMATION_PARAMS before any action
      // runs.
      JSONObject(rawParams)
    } catch (e: Exception) {
      promise.reject("E_AUTOMATION_PARAMS", "Automation parameters are invalid.", e)
      return
    }
    try {
      // Here require throws IllegalArgumentException and check throws IllegalStateException, and
      // the catch below passes their text on as the rejection message, e.g. send_sms with an empty
      // "to" rejects with "Enter a phone number."
      when (action) {
        "send_location_sms", "send_sms" -> {
          val to = parameters.optString("to")
          require(to.isNotBlank()) { "Enter a phone number." }
          // An opaque smsto: Uri drops its number on buildUpon(), so the query is written here.
          val uri = Uri.parse(
            "smsto:${Uri.encode(to)}?body=${Uri.encode(parameters.optString("message"))}"
          )
          // Uri.encode keeps spaces and symbols from breaking the URI, e.g. the body "at home"
          // becomes body=at%20home.
          check(launchFirst(Intent(Intent.ACTION_SENDTO, uri))) {
            "No messaging app can open this message."
          }
          promise.resolve(true)
        }
        "send_location_email" -> {
          // No recipient check here, so a blank "to" still opens a mail composer with an empty
          // address; the subject default applies only when the key is absent.
          val uri = Uri.parse(
            "mailto:${Uri.encode(parameters.optString("to"))}" +
              "?subject=${Uri.encode(parameters.optString("subject", "Emergency — my location"))}"
          )
          check(launchFirst(Intent(Intent.ACTION_SENDTO, uri))) {
            "No email app can open this address."
          }
          promise.resolve(true)
        }
        "call_emergency", "make_call", "run_ussd" -> {
          // call_emergency falls back to 112 only when the number key is absent; make_call reads
          // "to" and run_ussd reads "code".
          val number = if (action == "call_emergency") {
            parameters.optString("number", "112")
          } else {
            parameters.optString(if (action == "run_ussd") "code" else "to")
          }
          require(number.isNotBlank()) { "Enter a phone number or USSD code." }
          // ACTION_DIAL only fills in the dialer and the user still places the call; Uri.encode
          // turns # into %23, so a code like *100# is not cut off as a URI fragment.
          check(launchFirst(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(number)}")))) {
            "No phone app can open this number."
          }
          promise.resolve(true)
        }
        "show_notification" -> {
          // Android 13 and later need the runtime grant; without it this throws and the action
          // rejects with the message.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
          ) {
            throw SecurityException("Allow qLock notifications in Android Settings first.")
          }
          val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
          // Creating a channel whose id already exists does not add a second one, so this can run
          // on every call.
          manager.createNotificationChannel(
            NotificationChannel(
              "qlock_automation",
              "qLock automation",
              NotificationManager.IMPORTANCE_DEFAULT,
            ),
          )
          val notification = NotificationCompat.Builder(ctx, "qlock_automation")
            .setSmallIcon(R.drawable.ic_stat_lock)
            .setContentTitle(parameters.optString("title", "qLock automation"))
            .setContentText(parameters.optString("body"))
            .setAutoCancel(true)
            .build()
          // The id is the current time modulo Int.MAX_VALUE, so it fits in an Int and successive
          // notifications rarely share an id and replace each other.
          manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
          promise.resolve(true)
        }
        "sound_siren", "play_alarm" -> {
          // MAX_VOLUME is full volume on the 0–100 scale.
          val tone = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
          // The tone lasts 1500 ms and the release is posted at 1700 ms, leaving a 200 ms margin;
          // the promise resolves at once, before the sound ends.
          tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500)
          // Release the generator shortly after the tone has finished.
          Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 1700)
          promise.resolve(true)
        }
        "lock_screen" -> {
          check(dpm.isAdminActive(admin)) {
            "Grant Device Admin access in qLock settings first."
          }
          // Marked locked before lockNow so the stored state already says locked when the screen
          // turns off; without admin the check above rejects, unlike lockNow below, which resolves
          // false.
          LockState.setLocked(ctx, true)
          dpm.lockNow()
          promise.resolve(true)
        }
        else -> throw UnsupportedOperationException(
          "The “$action” action is not supported by this qLock version."
        )
      }
    } catch (e: Exception) {
      promise.reject("E_AUTOMATION_ACTION", e.message ?: "Automation action failed.", e)
    }
  }

  // ── Lock-engine control ──────────────────────────────────────────────────

  @ReactMethod
  fun setLockEnabled(enabled: Boolean, promise: Promise) {
    // The enabled flag is stored before the try, so it stays written even if starting or stopping
    // the service throws.
    LockState.setEnabled(ctx, enabled)
    try {
      if (enabled) LockState.startService(ctx)
      else {
        // Disabling clears the locked flag first, so the app is not left marked locked with no
        // service running.
        LockState.setLocked(ctx, false)
        LockState.stopService(ctx)
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_SERVICE", e.message, e)
    }
  }

  @ReactMethod
  fun showLock(promise: Promise) {
    try {
      LockState.showLock(ctx)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_LOCK", e.message, e)
    }
  }

  @ReactMethod
  fun lockNow(promise: Promise) {
    // Without device admin the screen can't be locked; report false.
    if (!dpm.isAdminActive(admin)) {
      promise.resolve(false)
      return
    }
    LockState.setLocked(ctx, true)
    dpm.lockNow()
    promise.resolve(true)
  }

  @ReactMethod
  fun signalUnlock(promise: Promise) {
    // Cleared before the UI-thread hop; the lock activity is finished only if it is current, and
    // the promise resolves true either way.
    LockState.setLocked(ctx, false)
    UiThreadUtil.runOnUiThread {
      val activity = ctx.currentActivity as? LockActivity
      activity?.finishUnlocked()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun triggerSystemCredential(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // Resolves false when the current activity is not a LockActivity; otherwise the first
      // callback resolves true and the second false.
      val activity = ctx.currentActivity as? LockActivity
      if (activity == null) {
        promise.resolve(false)
        return@runOnUiThread
      }
      activity.requestSystemCredential(
        { promise.resolve(true) },
        { promise.resolve(false) },
      )
    }
  }

  // ── Crypto helpers ───────────────────────────────────────────────────────

  @ReactMethod
  fun sha256(text: String, promise: Promise) {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(text.toByteArray(Charsets.UTF_8))
    // %02x writes each byte as two lowercase hex digits, adding 256 to negative bytes, so the
    // result is always 64 characters, e.g. 0x0a gives "0a" and -1 gives "ff".
    promise.resolve(digest.joinToString("") { "%02x".format(it) })
  }

  @ReactMethod
  fun generateRecoveryCode(promise: Promise) {
    val secure = SecureRandom()
    // 32 symbols that leave out I, O, 0 and 1; each character carries 5 bits, so 12 characters
    // give 60 bits.
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val raw = buildList {
      repeat(12) { add(alphabet[secure.nextInt(alphabet.length)]) }
    }.joinToString("")
    // The 12 characters are split into three groups of four, e.g. "ABCD-EFGH-JKLM", 14 characters
    // in all.
    promise.resolve(raw.chunked(4).joinToString("-"))
  }

  // ── Internals ────────────────────────────────────────────────────────────

  private val pkgUri: Uri
    get() = Uri.parse("package:${ctx.packageName}")

  /** Try each intent in turn; the first one that doesn't throw wins. */
  private fun launchFirst(vararg intents: Intent): Boolean {
    // Starting from the current activity opens the screen in its task; with no activity the
    // application context needs FLAG_ACTIVITY_NEW_TASK.
    val activity = ctx.currentActivity
    for (intent in intents) {
      try {
        if (activity != null) activity.startActivity(intent)
        else ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Only ActivityNotFoundException and SecurityException move on to the next intent; any
        // other exception propagates to the caller.
        return true
      } catch (_: ActivityNotFoundException) {
        // try the next fallback
      } catch (_: SecurityException) {
        // try the next fallback
      }
    }
    // False when every intent failed or none was passed.
    return false
  }
}
