package co.veldatec.screenlock

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Camera
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** Jobs 2 to 5 and 12: VeldatecLockModule's status, settings screens, selfie, actions and helpers. */
@RunWith(RobolectricTestRunner::class)
class LockModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val lock = module<VeldatecLockModule>("VeldatecLockModule")

  private fun run(action: String, params: String) = call { lock.performAutomationAction(action, params, it) }

  @Test
  fun getStatusReportsTheDevicesState() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    LockState.setEnabled(app, true)
    val status = (call(lock::getStatus).value as ReadableMap).toHashMap()
    val expected = mapOf(
      "deviceAdmin" to false, "overlay" to false, "notifications" to false, "camera" to true,
      "batteryUnrestricted" to false, "lockEnabled" to true, "locked" to false,
    )
    assertEquals(expected, status)
  }

  @Test
  fun openOverlaySettingsFallsBackInOrder() {
    assertEquals(true, call(lock::openOverlaySettings).value)
    val first = startedActivity()
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, first.action)
    assertEquals(Uri.parse("package:co.veldatec.screenlock"), first.data)

    shadowOf(app).checkActivities(true)
    assertEquals(false, call(lock::openOverlaySettings).value)

    val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "S" } }
    shadowOf(app.packageManager)
      .addResolveInfoForIntent(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), settings)
    assertEquals(true, call(lock::openOverlaySettings).value)
    assertEquals(null, startedActivity().data)
  }

  @Test
  fun captureSelfieSavesAFrontCameraPhoto() {
    assertEquals("E_CAMERA_PERMISSION", call(lock::captureSelfie).code)

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    val uri = Uri.parse(call(lock::captureSelfie).value as String)
    assertEquals("file", uri.scheme)
    assertTrue(File(uri.path!!).exists())
  }

  @Test
  fun automationActionsOpenTheirApps() {
    assertEquals(true, run("send_sms", """{"to":"+1 555","message":"I'm safe"}""").value)
    assertEquals("smsto:%2B1%20555?body=I'm%20safe", startedActivity().dataString)
    run("send_location_email", """{"to":"a@b.co","subject":"Here"}""")
    assertEquals("mailto:a%40b.co?subject=Here", startedActivity().dataString)
    run("run_ussd", """{"code":"*100#"}""")
    assertEquals("tel:*100%23", startedActivity().dataString)
    run("call_emergency", "{}")
    assertEquals("tel:112", startedActivity().dataString)
    assertEquals(true, run("sound_siren", "{}").value)
  }

  @Test
  fun showNotificationNeedsThePermission() {
    assertEquals("Allow qLock notifications in Android Settings first.", run("show_notification", "{}").message)

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(true, run("show_notification", """{"title":"Alert"}""").value)
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Alert", shadowOf(posted).contentTitle)
    assertEquals(R.drawable.ic_stat_lock, posted.smallIcon.resId)
  }

  @Test
  fun automationActionsRejectWithTheirMessages() {
    assertEquals("E_AUTOMATION_PARAMS", run("send_sms", "not json").code)
    assertEquals("Enter a phone number.", run("send_sms", """{"to":" "}""").message)
    assertEquals("Grant Device Admin access in qLock settings first.", run("lock_screen", "{}").message)
    assertEquals("The “fly” action is not supported by this qLock version.", run("fly", "{}").message)
  }

  @Test
  fun hashesAndRecoveryCodes() {
    assertEquals(
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
      call { lock.sha256("abc", it) }.value,
    )
    val code = call(lock::generateRecoveryCode).value as String
    assertTrue(code, code.matches(Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")))
  }
}
