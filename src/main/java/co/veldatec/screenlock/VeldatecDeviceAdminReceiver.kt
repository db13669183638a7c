/*
 * The device admin that VeldatecLockModule asks for; its policy (res/xml/device_admin.xml) allows
 * force-lock, which lockNow and the lock_screen action use.
 */
package co.veldatec.screenlock

import android.app.admin.DeviceAdminReceiver

class VeldatecDeviceAdminReceiver : DeviceAdminReceiver()
