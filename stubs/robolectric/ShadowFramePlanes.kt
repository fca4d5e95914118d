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
            FramePlane(width, width * height, FRAME_Y),
            FramePlane(width / 2, width / 2 * (height / 2), FRAME_U),
            FramePlane(width / 2, width / 2 * (height / 2), FRAME_V)
        )
    }

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> = framePlanes

    class FramePlane(val stride: Int, size: Int, value: Int) : Image.Plane() {
        val data: ByteBuffer = ByteBuffer.wrap(ByteArray(size) { value.toByte() })
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer() = data
    }

    companion object {
        // Pure red in YUV.
        const val FRAME_Y = 76
        const val FRAME_U = 85
        const val FRAME_V = 255
    }
}
