// Stand-in for YuvImage's native JPEG encoder, which Robolectric lacks: compressToJpeg turns the NV21
// pixels inside the rect into RGB and encodes them with javax.imageio at the given quality.
package app.camera.bridge.stubs

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvEncoder {
    @RealObject lateinit var image: YuvImage

    /**
     * Unlike YuvImage, which throws for a rectangle outside the image or a quality outside 0..100
     * and evens the rectangle's edges, this stub checks neither, reads every image as NV21 and
     * always returns true.
     */
    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData
        val (yStride, cStride) = image.strides
        val chromaStart = yStride * image.height
        val rgb = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in 0 until rectangle.height()) for (x in 0 until rectangle.width()) {
            val px = rectangle.left + x
            val py = rectangle.top + y
            val lum = data[py * yStride + px].toInt() and 0xff
            val c = chromaStart + py / 2 * cStride + px / 2 * 2
            val v = (data[c].toInt() and 0xff) - 128
            val u = (data[c + 1].toInt() and 0xff) - 128
            val r = (lum + 1.402 * v).toInt().coerceIn(0, 255)
            val g = (lum - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
            val b = (lum + 1.772 * u).toInt().coerceIn(0, 255)
            rgb.setRGB(x, y, (r shl 16) or (g shl 8) or b)
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use {
            writer.output = it
            writer.write(null, IIOImage(rgb, null, null), param)
        }
        writer.dispose()
        return true
    }
}
