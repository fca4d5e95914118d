// Stand-in for the camera device under Robolectric: a capture session whose repeating request keeps
// posting frames, about ten a second, into the request's target surfaces until the session closes or
// a newer request replaces it. It keeps the last request for the tests to read.
package app.camera.bridge.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false, minSdk = 28)
class ShadowCameraFrames : ShadowCameraCaptureSessionImpl() {
    @Volatile var lastRequest: CaptureRequest? = null
    @Volatile var closed = false

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?
    ): Int {
        lastRequest = request
        thread(isDaemon = true, name = "camera-frames") {
            while (!closed && lastRequest === request) {
                // Robolectric's ImageReader surface queues an image and calls the reader's listener.
                for (surface in request.targets) surface.unlockCanvasAndPost(surface.lockCanvas(null))
                Thread.sleep(100)
            }
        }
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }
}
