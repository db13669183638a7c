/*
 * Takes one photo with the front camera, with no preview on screen, saves it as a JPEG in the app's
 * files folder and resolves the promise with its file:// URI.
 */
package co.veldatec.screenlock

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File

@Suppress("DEPRECATION")
object SelfieCapture {

  fun capture(ctx: ReactApplicationContext, promise: Promise) {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("E_CAMERA_PERMISSION", "Allow qLock to use the camera first.")
      return
    }
    val info = Camera.CameraInfo()
    val front = (0 until Camera.getNumberOfCameras()).firstOrNull {
      Camera.getCameraInfo(it, info)
      info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    }
    if (front == null) {
      promise.reject("E_NO_FRONT_CAMERA", "This phone has no front camera.")
      return
    }
    var camera: Camera? = null
    try {
      camera = Camera.open(front)
      // The camera needs a preview target before it takes a picture; an offscreen texture shows none.
      camera.setPreviewTexture(SurfaceTexture(0))
      camera.startPreview()
      camera.takePicture(null, null) { jpeg, cam ->
        cam.release()
        try {
          val file = File(ctx.filesDir, "selfie_${System.currentTimeMillis()}.jpg")
          file.writeBytes(jpeg)
          promise.resolve(Uri.fromFile(file).toString())
        } catch (e: Exception) {
          promise.reject("E_CAMERA", "The photo could not be saved.", e)
        }
      }
    } catch (e: Exception) {
      camera?.release()
      promise.reject("E_CAMERA", "The front camera failed.", e)
    }
  }
}
