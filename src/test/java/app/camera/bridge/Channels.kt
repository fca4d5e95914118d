/*
 * Test helpers that play the Dart side against MainActivity. launchApp builds the activity under
 * Robolectric. call sends a MethodCall through the engine's messenger on
 * "app.camera.bridge/<channel>" and returns a Reply recording the answer. addCamera registers a
 * camera with the CameraManager shadow.
 */
package app.camera.bridge

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.cpjccam.cpjccam_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Plays the Dart side: one reply per call, as the Flutter engine hands it back. */
class Reply : MethodChannel.Result {
    /**
     * Kind stays "none" while no answer has come. An error stores only its code in value.
     */
    var kind = "none"
    var value: Any? = null
    override fun success(result: Any?) { kind = "success"; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { kind = "error"; value = errorCode }
    override fun notImplemented() { kind = "notImplemented" }
}

fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply =
    Reply().also {
        // The Reply is returned as soon as send returns, so it shows only answers the handler gave
        // synchronously.
        flutterEngine!!.dartExecutor.binaryMessenger.send("app.camera.bridge/$channel", MethodCall(method, arguments), it)
    }

/** Puts a camera into Robolectric's camera service; [extra] sets more characteristics. */
fun MainActivity.addCamera(
    id: String,
    facing: Int,
    orientation: Int = 0,
    extra: ShadowCameraCharacteristics.() -> Unit = {}
) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        // Extra runs last, so it can override the facing and the orientation.
        extra()
    }
    shadowOf(getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
}
