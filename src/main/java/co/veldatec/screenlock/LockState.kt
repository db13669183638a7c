/*
 * Keeps the enabled and locked flags in a private SharedPreferences file and starts or stops
 * LockScreenService. showLock sets the locked flag before launching LockActivity, so that
 * activity's checks see it set.
 */
package co.veldatec.screenlock

import android.content.Context
import android.content.Intent

object LockState {
    private const val PREFS = "veldatec_lock_state"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LOCKED = "locked"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)

    fun setEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, v).apply()
    }

    /**
     * A missing key reads as false, so the state starts unlocked.
     */
    fun isLocked(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_LOCKED, false)

    fun setLocked(ctx: Context, v: Boolean) {
        // Unlike apply for the enabled flag, commit writes synchronously, so locked is on disk
        // before callers continue.
        prefs(ctx).edit().putBoolean(KEY_LOCKED, v).commit()
    }

    fun startService(ctx: Context) {
        ctx.startForegroundService(Intent(ctx, LockScreenService::class.java))
    }

    fun stopService(ctx: Context) {
        ctx.stopService(Intent(ctx, LockScreenService::class.java))
    }

    fun showLock(ctx: Context) {
        setLocked(ctx, true)
        // NEW_TASK allows starting from a non-activity context. REORDER_TO_FRONT brings an
        // existing LockActivity forward instead of stacking another.
        ctx.startActivity(
            Intent(ctx, LockActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION),
        )
    }
}
