/*
 * Robolectric tests of the streaming path. Start opens back camera "0" and sends length-prefixed
 * JPEG frames over TCP to a loopback Receiver, a second start moves to a new target, and stop
 * closes the socket and the camera. Frames come from ShadowCameraFrames and ShadowFramePlanes,
 * which fill every frame with red.
 */
package app.camera.bridge

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraStreamTest {
    private val app = launchApp().apply { addCamera("0", CameraCharacteristics.LENS_FACING_BACK) }
    private val receiver = Receiver()

    @After
    fun tearDown() {
        app.call("camera", "stop")
        receiver.close()
    }

    private fun start(port: Int = receiver.port) = app.call(
        "camera", "start",
        mapOf("targetIp" to "127.0.0.1", "port" to port, "width" to 64, "height" to 48, "fps" to 30,
            "bitrateKbps" to 2000, "transport" to "wifi_tcp", "stabilizationEnabled" to false)
    )

    @Test
    fun startStreamsLengthPrefixedJpegFramesOfTheCamera() {
        assertEquals("success", start().kind)
        repeat(3) {
            val image = receiver.readImage()
            assertEquals(64, image.width)
            assertEquals(48, image.height)
            val rgb = image.getRGB(32, 24)
            // The centre pixel must decode as red, with a red channel above 200 and green and blue
            // below 60.
            assertTrue("red frame, got ${Integer.toHexString(rgb)}", (rgb shr 16 and 0xff) > 200 && (rgb shr 8 and 0xff) < 60 && (rgb and 0xff) < 60)
        }
    }

    @Test
    fun stopClosesTheSocketAndTheCameraAndStartRestartsOnANewTarget() {
        start()
        receiver.readFrame()
        val device = app.streamer!!.cameraDevice!!
        // Starting on a second receiver makes the first one read end of stream. Stop then ends the
        // second, and afterwards the old device throws as closed, streaming is false and
        // cameraDevice is null.
        Receiver().use { second ->
            start(second.port)
            assertTrue(receiver.readsEnd())
            second.readFrame()
            app.call("camera", "stop")
            assertTrue(second.readsEnd())
        }
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) }
        assertFalse(app.streamer!!.streaming.get())
        assertNull(app.streamer!!.cameraDevice)
    }

    @Test
    fun startWithoutTargetOrListenerDoesNotStream() {
        // A start with no targetIp leaves streaming false.
        app.call("camera", "start", mapOf("port" to receiver.port))
        assertFalse(app.streamer!!.streaming.get())

        // Binding and then closing a server socket gives a port with no listener. The connect
        // fails, StreamWorker calls stopStream, and streaming must drop within 10 s.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        start(closedPort)
        val deadline = System.currentTimeMillis() + 10_000
        while (app.streamer!!.streaming.get() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(app.streamer!!.streaming.get())
    }

    @Test
    fun offeredJpegReachesTheReceiverUnchanged() {
        app.call("camera", "start", mapOf("targetIp" to "127.0.0.1", "port" to receiver.port))
        val jpeg = byteArrayOf(-1, -40, 1, 2, 3, -1, -39)
        // Ready turns true once StreamWorker has connected. Camera frames may still arrive before
        // the offered one, so reads skip them until the offered bytes appear.
        while (!app.streamer!!.ready.get()) Thread.sleep(10)
        app.streamer!!.offerFrame(jpeg)
        var frame = receiver.readFrame()
        while (!frame.contentEquals(jpeg)) frame = receiver.readFrame()
        assertArrayEquals(jpeg, frame)
    }
}
