/*
 * In a Gradle build React Native's plugin generates this list of autolinked packages; this project
 * holds it. No autolinked library is known, so it is React Native's own MainReactPackage alone.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
