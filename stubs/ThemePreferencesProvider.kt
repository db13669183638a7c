/*
 * Stand-in for the theme app's preferences provider (authority co.veldatec.qtheme.preferences),
 * which is a separate app. It answers call("get") with the palette and highContrast it holds and
 * notifies observers of content://co.veldatec.qtheme.preferences/current when set() changes them.
 */
package co.veldatec.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

class ThemePreferencesProvider : ContentProvider() {
  private var palette = "midnight"
  private var highContrast = false

  fun set(palette: String, highContrast: Boolean) {
    this.palette = palette
    this.highContrast = highContrast
    context!!.contentResolver.notifyChange(Uri.parse("content://$AUTHORITY/current"), null)
  }

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
    if (method != "get") null
    else Bundle().apply {
      putString("palette", palette)
      putBoolean("highContrast", highContrast)
    }

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "co.veldatec.qtheme.preferences"
  }
}
