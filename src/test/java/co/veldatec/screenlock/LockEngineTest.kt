package co.veldatec.screenlock

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 6 to 11: the lock engine, as JS drives it through VeldatecLockModule. */
@RunWith(RobolectricTestRunner::class)
class LockEngineTest {
  private val app = RuntimeEnvironment.getApplication()
  private val lock = module<VeldatecLockModule>("VeldatecLockModule")
  private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))

  @Test
  fun setLockEnabledRunsTheServiceThatLocksOnScreenOff() {
    assertEquals(true, call { lock.setLockEnabled(true, it) }.value)
    assertTrue(LockState.isEnabled(app))
    val started = shadowOf(app).nextStartedService
    assertEquals(LockScreenService::class.java.name, started.component!!.className)
    val service = Robolectric.buildService(LockScreenService::class.java, started).create().startCommand(0, 1)
    assertEquals(R.drawable.ic_stat_lock, shadowOf(service.get()).lastForegroundNotification.smallIcon.resId)

    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    idle()
    assertEquals(LockActivity::class.java.name, startedActivity().component!!.className)
    assertTrue(LockState.isLocked(app))

    assertEquals(true, call { lock.setLockEnabled(false, it) }.value)
    assertFalse(LockState.isLocked(app))
    assertEquals(LockScreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun showLockMarksLockedAndBringsLockActivityToTheFront() {
    assertEquals(true, call(lock::showLock).value)
    assertTrue(LockState.isLocked(app))
    val intent = startedActivity()
    assertEquals(LockActivity::class.java.name, intent.component!!.className)
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    assertEquals(flags, intent.flags and flags)
  }

  @Test
  fun lockNowNeedsTheDeviceAdmin() {
    assertEquals(false, call(lock::lockNow).value)
    assertFalse(LockState.isLocked(app))

    shadowOf(app.getSystemService(DevicePolicyManager::class.java))
      .setActiveAdmin(ComponentName(app, VeldatecDeviceAdminReceiver::class.java))
    assertEquals(true, call(lock::lockNow).value)
    assertTrue(LockState.isLocked(app))
    assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
  }

  @Test
  fun signalUnlockClosesTheLockSurfaceInFront() {
    LockState.setLocked(app, true)
    val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    assertEquals(true, call(lock::signalUnlock).value)
    assertFalse(LockState.isLocked(app))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun triggerSystemCredentialUnlocksOnlyOnSuccess() {
    assertEquals(false, call(lock::triggerSystemCredential).value)

    // No secure keyguard (a swipe one; Robolectric's dismiss needs it locked): unlocked at once.
    LockState.setLocked(app, true)
    keyguard.setKeyguardLocked(true)
    var activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    assertEquals(true, call(lock::triggerSystemCredential).value)
    assertFalse(LockState.isLocked(app))
    assertTrue(activity.isFinishing)

    LockState.setLocked(app, true)
    val controller = Robolectric.buildActivity(LockActivity::class.java).setup()
    activity = controller.get()
    keyguard.setIsKeyguardSecure(true)
    val cancelled = call(lock::triggerSystemCredential)
    keyguard.setKeyguardLocked(true)
    assertEquals(false, cancelled.value)
    assertTrue(LockState.isLocked(app))
    assertFalse(activity.isFinishing)

    val succeeded = call(lock::triggerSystemCredential)
    // The credential prompt stops the lock surface; it is not raised again over the prompt.
    controller.pause().stop()
    shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(1))
    assertNull(startedActivity())
    keyguard.setKeyguardLocked(false)
    assertEquals(true, succeeded.value)
    assertFalse(LockState.isLocked(app))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun lockActivityHoldsItsGroundWhileLocked() {
    LockState.setLocked(app, true)
    val controller = Robolectric.buildActivity(LockActivity::class.java).setup()
    controller.get().onBackPressedDispatcher.onBackPressed()
    assertFalse(controller.get().isFinishing)
    startedActivity()

    // Stopped while awake: back after 250 ms, unless resumed before then.
    controller.pause().stop()
    shadowOf(app.mainLooper).idleFor(Duration.ofMillis(249))
    assertNull(startedActivity())
    shadowOf(app.mainLooper).idleFor(Duration.ofMillis(1))
    assertEquals(LockActivity::class.java.name, startedActivity().component!!.className)
    controller.restart().start().resume().pause().stop()
    controller.restart().start().resume()
    shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(1))
    assertNull(startedActivity())

    // Stopped with the screen off: stays down.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    controller.pause().stop()
    shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(1))
    assertNull(startedActivity())

    // Resumed once unlocked: it closes.
    LockState.setLocked(app, false)
    controller.restart().start().resume()
    assertTrue(controller.get().isFinishing)
  }
}
