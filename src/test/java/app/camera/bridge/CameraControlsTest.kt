/*
 * Robolectric tests that drive the camera channel as the Dart side would and check lens switching,
 * stabilization, zoom and display rotation. Most tests first stream to a loopback Receiver so that
 * a capture session exists. awaitRequest then polls the last repeating request recorded by
 * ShadowCameraFrames, because the settings reach the session on another thread. After each test,
 * tearDown stops the camera and closes the receiver.
 */
package app.camera.bridge

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.view.Surface
import app.camera.bridge.stubs.ShadowCameraFrames
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraControlsTest {
    private val app = launchApp()
    private val receiver = Receiver()
    private val back = CameraCharacteristics.LENS_FACING_BACK

    @After
    fun tearDown() {
        app.call("camera", "stop")
        receiver.close()
    }

    /**
     * Adds back camera "0" with the extra characteristics, starts a 32x24 stream and blocks until
     * the first frame arrives, so the camera is open before any control is sent.
     */
    private fun stream(extra: ShadowCameraCharacteristics.() -> Unit = {}) {
        app.addCamera("0", back, extra = extra)
        app.call("camera", "start", mapOf("targetIp" to "127.0.0.1", "port" to receiver.port, "width" to 32, "height" to 24))
        receiver.readFrame()
    }

    /** Waits for the camera's repeating request to satisfy [check]. */
    private fun awaitRequest(check: (CaptureRequest) -> Boolean): CaptureRequest {
        // Polls every 20 ms for up to 10 s. While the camera reopens, captureSession can be null,
        // which gives a null request and another try.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val request = app.streamer!!.captureSession?.let { Shadow.extract<ShadowCameraFrames>(it).lastRequest }
            if (request != null && check(request)) return request
            Thread.sleep(20)
        }
        throw AssertionError("no matching capture request")
    }

    @Test
    fun switchLensOpensTheFrontCameraAndFramesKeepComing() {
        // Before any camera or stream exists, switchLens still replies success, and the facing
        // read afterwards is back.
        assertEquals("success", app.call("camera", "switchLens").kind)
        assertEquals(back, app.streamer!!.lensFacing)

        // Front camera "1" gives the reopen after the switch a lens to open. The test waits for a
        // session on device "1", then reads five more frames to show the stream survived the
        // reopen.
        app.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        stream()
        app.call("camera", "switchLens")
        awaitRequest { app.streamer!!.cameraDevice?.id == "1" }
        repeat(5) { receiver.readFrame() }
    }

    @Test
    fun setStabilizationTurnsVideoStabilizationOnAndOff() {
        val video = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE
        // The lens lists video stabilization modes 0 and 1 (off and on), so the request should
        // follow each setStabilization call.
        stream { set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(0, 1)) }
        app.call("camera", "setStabilization", mapOf("enabled" to true))
        awaitRequest { it.get(video) == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON }
        app.call("camera", "setStabilization", mapOf("enabled" to false))
        awaitRequest { it.get(video) == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF }
    }

    @Test
    fun setStabilizationFallsBackToOpticalStabilization() {
        // Only optical stabilization is listed, so enabling it sets the lens OIS mode and leaves
        // the video stabilization key unset.
        stream { set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf(0, 1)) }
        app.call("camera", "setStabilization", mapOf("enabled" to true))
        val request = awaitRequest {
            it.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE) == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
        }
        assertNull(request.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE))
    }

    @Test
    fun stabilizationStaysOffWithoutSupport() {
        // With no stabilization keys, setStabilization(true) leaves stabilize false and the state
        // reports unsupported and disabled.
        stream()
        app.call("camera", "setStabilization", mapOf("enabled" to true))
        assertFalse(app.streamer!!.stabilize)
        assertEquals(mapOf("supported" to false, "enabled" to false), app.call("camera", "getStabilizationState").value)
    }

    @Test
    fun getStabilizationStateReadsTheCurrentLensWhenNotStreaming() {
        // Without a stream the state comes from the lens named by lensFacing. Setting the facing
        // to front, which lists no modes, turns the answer to unsupported.
        app.addCamera("0", back) { set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(0, 1)) }
        app.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        assertEquals(mapOf("supported" to true, "enabled" to false), app.call("camera", "getStabilizationState").value)
        app.call("camera", "setStabilization", mapOf("enabled" to true))
        assertEquals(mapOf("supported" to true, "enabled" to true), app.call("camera", "getStabilizationState").value)
        app.streamer!!.lensFacing = CameraCharacteristics.LENS_FACING_FRONT
        assertEquals(mapOf("supported" to false, "enabled" to false), app.call("camera", "getStabilizationState").value)
    }

    @Test
    fun setZoomCropsACentredWindowCappedAtMaxZoom() {
        // Worked example with a 4000x3000 active array and a max zoom of 4. Level 2 gives a
        // centred 2000x1500 crop at (1000,750)-(3000,2250). Level 9 is capped at 4, which gives
        // 1000x750 at (1500,1125)-(2500,1875).
        stream {
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        }
        app.call("camera", "setZoom", mapOf("level" to 2.0))
        awaitRequest { it.get(CaptureRequest.SCALER_CROP_REGION) == Rect(1000, 750, 3000, 2250) }
        app.call("camera", "setZoom", mapOf("level" to 9.0))
        awaitRequest { it.get(CaptureRequest.SCALER_CROP_REGION) == Rect(1500, 1125, 2500, 1875) }
    }

    @Test
    fun getDisplayRotationAndOtherMethods() {
        // The rotation starts at ROTATION_0 and follows the shadow display. Record answers
        // notImplemented.
        assertEquals(Surface.ROTATION_0, app.call("camera", "getDisplayRotation").value)
        shadowOf(app.display).setRotation(Surface.ROTATION_270)
        assertEquals(Surface.ROTATION_270, app.call("camera", "getDisplayRotation").value)
        assertEquals("notImplemented", app.call("camera", "record").kind)
    }
}
