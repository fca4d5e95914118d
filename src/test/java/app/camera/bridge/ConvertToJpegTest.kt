/*
 * Tests CameraStreamer.convertToJpeg on a hand-built YUV_420_888 frame by decoding the JPEG with
 * ImageIO. They cover rotation by sensor orientation, display rotation and lens facing, and check
 * that planar and interleaved chroma give the same colour. The sensor orientation is fixed at 90,
 * and only the facing and the display rotation change per case.
 */
package app.camera.bridge

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.media.Image
import android.view.Surface
import app.camera.bridge.stubs.ShadowFramePlanes.FramePlane
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A YUV_420_888 frame, 32 x 16, bright in its top half and dark below, with V=200 and U=85 chroma. */
class TestFrame(interleaved: Boolean) : Image() {
    /**
     * Image methods that check validity throw unless this flag is true.
     */
    init { mIsImageValid = true }

    /**
     * The luma plane is 32 wide with pixel stride 1. The first 8 rows (32*8 bytes) are 200 and the
     * last 8 rows are 40.
     */
    private val luma = FramePlane(32, 1, ByteBuffer.wrap(ByteArray(32 * 16) { if (it < 32 * 8) 200.toByte() else 40 }))
    /**
     * V=200 sits at even indices and U=85 at odd ones: 8 chroma rows of 16 pairs, 256 bytes.
     */
    private val vu = ByteArray(32 * 8) { if (it % 2 == 0) 200.toByte() else 85 }
    private val chroma = if (interleaved) {
        // Interleaved U starts at byte 1 and V at byte 0 of one array, both with pixel stride 2
        // and row stride 32. Each view is one byte short so it ends inside the array. Planar
        // chroma is two separate 16x8 planes.
        arrayOf(FramePlane(32, 2, ByteBuffer.wrap(vu, 1, vu.size - 1).slice()), FramePlane(32, 2, ByteBuffer.wrap(vu, 0, vu.size - 1).slice()))
    } else {
        arrayOf(FramePlane(16, 1, ByteBuffer.wrap(ByteArray(16 * 8) { 85 })), FramePlane(16, 1, ByteBuffer.wrap(ByteArray(16 * 8) { 200.toByte() })))
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = 32
    override fun getHeight() = 16
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    /**
     * The planes come in Y, U, V order.
     */
    override fun getPlanes(): Array<Image.Plane> = arrayOf(luma, chroma[0], chroma[1])
    override fun close() {}
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConvertToJpegTest {
    private val app = launchApp()
    private val streamer = app.streamer!!.apply { sensorOrientation = 90 }

    private fun convert(facing: Int, interleaved: Boolean = false): BufferedImage {
        streamer.lensFacing = facing
        return ImageIO.read(streamer.convertToJpeg(TestFrame(interleaved)).inputStream())
    }

    private fun BufferedImage.luma(x: Int, y: Int) = getRGB(x, y) shr 8 and 0xff

    @Test
    fun backLensTurnsTheFrameByTheSensorOrientation() {
        // A 90-degree sensor turns the 32x16 frame into a 16x32 image.
        val image = convert(CameraCharacteristics.LENS_FACING_BACK)
        assertEquals(16, image.width)
        assertEquals(32, image.height)
        // Turned clockwise: the frame's bright top is now on the right.
        assertTrue(image.luma(12, 16) > image.luma(3, 16) + 80)
    }

    @Test
    fun screenRotationIsSubtractedForTheBackLensAndAddedForTheFront() {
        // With the display at ROTATION_90, the back lens turns 90-90=0, so the bright top stays on
        // top. The front lens turns 90+90=180, so the bright half ends up at the bottom.
        shadowOf(app.display).setRotation(Surface.ROTATION_90)
        val back = convert(CameraCharacteristics.LENS_FACING_BACK)
        assertEquals(32, back.width)
        assertTrue(back.luma(16, 3) > back.luma(16, 12) + 80)
        val front = convert(CameraCharacteristics.LENS_FACING_FRONT)
        assertEquals(32, front.width)
        assertTrue(front.luma(16, 12) > front.luma(16, 3) + 80)
    }

    @Test
    fun interleavedChromaGivesTheColourOfPlanarChroma() {
        shadowOf(app.display).setRotation(Surface.ROTATION_90)
        // Pixel (16,4) lies in the bright upper half. Each of the three channels may differ by at
        // most 6, and red must exceed blue by 60 because V=200 is above 128 and U=85 below.
        val planar = convert(CameraCharacteristics.LENS_FACING_BACK).getRGB(16, 4)
        val interleaved = convert(CameraCharacteristics.LENS_FACING_BACK, interleaved = true).getRGB(16, 4)
        for (shift in intArrayOf(0, 8, 16)) {
            assertClose(planar shr shift and 0xff, interleaved shr shift and 0xff)
        }
        assertTrue((planar shr 16 and 0xff) > (planar and 0xff) + 60)
    }

    private fun assertClose(expected: Int, actual: Int) =
        assertTrue("$expected vs $actual", kotlin.math.abs(expected - actual) <= 6)
}
