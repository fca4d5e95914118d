// Stand-in for the camera's pixels under Robolectric: the planes of an ImageReader image, YUV_420_888
// of the reader's size, planar, filled with one colour (FRAME_Y, FRAME_U, FRAME_V).
package app.camera.bridge.stubs

import android.media.Image
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowFramePlanes : ShadowImageReader.ShadowSurfaceImage() {

    // Made once per image, as the platform does: convertToJpeg asks for the planes three times.
    private val framePlanes by lazy {
        arrayOf<Image.Plane>(
            filled(width, width * height, FRAME_Y),
            filled(width / 2, width / 2 * (height / 2), FRAME_U),
            filled(width / 2, width / 2 * (height / 2), FRAME_V)
        )
    }

    private fun filled(stride: Int, size: Int, value: Int) =
        FramePlane(stride, 1, ByteBuffer.wrap(ByteArray(size) { value.toByte() }))

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> = framePlanes

    class FramePlane(val stride: Int, val pixel: Int, val data: ByteBuffer) : Image.Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = pixel
        override fun getBuffer() = data
    }

    companion object {
        // Pure red in YUV.
        const val FRAME_Y = 76
        const val FRAME_U = 85
        const val FRAME_V = 255
    }
}
