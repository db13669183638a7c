/*
 * The lock engine, started and stopped through LockState. It runs in the foreground and, while it
 * runs, raises the lock surface when the screen turns off, so the phone wakes to it.
 */
package co.veldatec.screenlock

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat

class LockScreenService : Service() {

  private val screenOff = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      LockState.showLock(context)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
      NotificationChannel("qlock_engine", "qLock lock engine", NotificationManager.IMPORTANCE_LOW),
    )
    registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF))
  }

  // Every startForegroundService call, not only the first, must be answered by startForeground.
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification = NotificationCompat.Builder(this, "qlock_engine")
      .setSmallIcon(R.drawable.ic_stat_lock)
      .setContentTitle("qLock is on")
      .setOngoing(true)
      .build()
    startForeground(1, notification)
    return START_STICKY
  }

  override fun onDestroy() {
    unregisterReceiver(screenOff)
    super.onDestroy()
  }
}
