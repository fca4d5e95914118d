package app.camera.bridge

import android.hardware.camera2.CameraCharacteristics

/**
 * Camera work posted to jpegHandler. Mode 1 switches between the back and the front lens and, while
 * the camera is open, reopens it with the new facing; mode 0 re-applies the capture request.
 */
class CameraTask(
    val streamer: CameraStreamer,
    val mode: Int
) : Runnable {

    override fun run() {
        val s = streamer
        if (mode != 1) {
            s.updateRepeatingRequest()
            return
        }
        s.lensFacing = if (s.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        if (!s.running) return
        s.running = false
        try { s.captureSession?.close() } catch (_: Exception) {}
        try { s.cameraDevice?.close() } catch (_: Exception) {}
        try { s.imageReader?.close() } catch (_: Exception) {}
        s.captureSession = null
        s.cameraDevice = null
        s.startCamera(s.width, s.height)
    }
}
