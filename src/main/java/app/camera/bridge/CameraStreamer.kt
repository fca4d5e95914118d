/*
 * Captures frames from a Camera2 device, turns each into a JPEG rotated to the current display
 * orientation, and writes length-prefixed JPEGs to an output stream. startStream resets per-stream
 * state, starts the handler threads and launches a StreamWorker thread with this streamer, the
 * target host and port. startCamera then opens the camera; its callbacks and the image listener
 * run on the jpegHandler thread, where each frame is converted and parked in pendingFrame, and
 * waiters on frameLock are notified. sendFrame writes to output, and stopStream tears everything
 * down once; it runs on camera errors, session configuration failure and send failure.
 */
package app.camera.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.cpjccam.cpjccam_mobile.MainActivity
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import worker.StreamWorker

class CameraStreamer(
    activity: MainActivity
) {
    val context: Context = activity

    /**
     * Set by startStream and cleared by stopStream with getAndSet, so teardown runs at most once
     * per stream.
     */
    val streaming = AtomicBoolean(false)
    val ready = AtomicBoolean(false)
    /**
     * A single-slot mailbox holding only the newest JPEG: a new frame overwrites an unsent one, so
     * a slow reader skips frames instead of building a queue.
     */
    val pendingFrame = AtomicReference<ByteArray?>(null)

    var cameraManager: CameraManager? = null
    var cameraDevice: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null
    var imageReader: ImageReader? = null
    var jpegThread: HandlerThread? = null
    var jpegHandler: Handler? = null
    var encodeThread: HandlerThread? = null
    var encodeHandler: Handler? = null

    /**
     * True once the camera device opens; cleared in stopStream.
     */
    var running = false

    var socket: Socket? = null
    var output: DataOutputStream? = null

    /**
     * Per-window statistics that sendFrame logs and resets about once a second.
     */
    var frameCount = 0
    var byteCount = 0
    var lastReportTime = 0L
    var firstFrameSent = false

    var width = 1280
    var height = 720
    /**
     * startStream never stores "wifi_udp"; it is mapped to "wifi_tcp".
     */
    var transport = "wifi_tcp"
    var lensFacing = CameraCharacteristics.LENS_FACING_BACK
    var sensorArraySize: Rect? = null

    /**
     * A ratio of at least 1; startCamera caps it at maxZoom, and updateRepeatingRequest turns it
     * into a sensor crop region.
     */
    var zoom = 1.0f
    var maxZoom = 1.0f
    var sensorOrientation = 0
    var stabilize = false
    var videoStabilizationSupported = false
    var opticalStabilizationSupported = false
    /**
     * Monitor notified when pendingFrame goes from empty to filled, by offerFrame, and on stop.
     */
    val frameLock = Object()

    fun startStream(targetHost: String, targetPort: Int, w: Int, h: Int, trans: String, stabilizationEnabled: Boolean) {
        // Restarting while a stream is live tears down the previous one first.
        if (streaming.get()) stopStream()
        streaming.set(true)
        transport = if (trans == "wifi_udp") "wifi_tcp" else trans
        width = w
        height = h
        zoom = 1f
        lastReportTime = System.currentTimeMillis()
        firstFrameSent = false
        stabilize = stabilizationEnabled
        Log.i("CPJCCam", "stream start target=$targetHost:$targetPort transport=$transport size=${width}x${height}")

        // startCamera passes jpegHandler to its image listener and camera callbacks, so those
        // threads are created here before the camera is opened.
        jpegThread = HandlerThread("CPJCCam-Jpeg").also { it.start() }
        jpegHandler = Handler(jpegThread!!.looper)
        encodeThread = HandlerThread("CPJCCam-Jpeg-Encode").also { it.start() }
        encodeHandler = Handler(encodeThread!!.looper)
        // The worker gets this streamer, host, port and the constant 7.
        Thread(StreamWorker(this, targetHost, targetPort, 7)).start()
    }

    fun startCamera(w: Int, h: Int) {
        val manager =
            cameraManager ?: (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).also {
                cameraManager = it
            }

        // Prefers the first camera whose lens faces lensFacing, falls back to the first camera
        // listed, and returns without creating a reader if the device has no cameras.
        val cameraId = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing
        } ?: manager.cameraIdList.firstOrNull() ?: return
        val characteristics = manager.getCameraCharacteristics(cameraId)
        sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // A missing maximum digital zoom, or one below 1, is treated as 1, so zoom ratios stay at
        // 1 or above.
        maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
            ?.takeIf { it >= 1f } ?: 1f
        zoom = zoom.coerceAtMost(maxZoom)
        readCapabilities(characteristics)

        // Holds at most 2 YUV_420_888 images at the requested size, so every acquired image must
        // be closed or the reader stops delivering.
        imageReader = ImageReader.newInstance(w, h, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener({ reader ->
                val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
                try {
                    // Conversion runs on the jpegHandler thread. Waiters are notified only when
                    // the slot was empty, since a frame already waiting has triggered a notify.
                    val queued = pendingFrame.getAndSet(convertToJpeg(image))
                    if (queued == null) {
                        synchronized(frameLock) { frameLock.notifyAll() }
                    }
                } catch (e: Exception) {
                    Log.e("CPJCCam", "JPEG convert failed: ${e.message}")
                } finally {
                    // Closed in finally so a failed conversion still frees the reader slot.
                    image.close()
                }
            }, jpegHandler)
        }

        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                running = true
                // The reader's surface is the session's only output.
                val surfaces = mutableListOf<Surface>(imageReader!!.surface)
                camera.createCaptureSession(
                    surfaces,
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            captureSession = session
                            // Starts the repeating capture once the session exists; before this,
                            // updateRepeatingRequest would return early.
                            updateRepeatingRequest()
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            Log.e("CPJCCam", "Configure failed")
                            stopStream()
                        }
                    },
                    jpegHandler
                )
            }

            override fun onDisconnected(camera: CameraDevice) {
                Log.w("CPJCCam", "camera disconnected")
                stopStream()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                Log.e("CPJCCam", "camera error: $error")
                stopStream()
            }
        }, jpegHandler)
    }

    fun updateRepeatingRequest() {
        // Returns silently unless device, session and reader all exist, so early calls do nothing.
        val device = cameraDevice ?: return
        val session = captureSession ?: return
        val reader = imageReader ?: return
        val previewSurface = reader.surface ?: return
        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(previewSurface)
            set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            // Stabilization keys are set only for modes the camera reported in readCapabilities.
            if (videoStabilizationSupported) {
                set(
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    if (stabilize) {
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                    } else {
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
                    }
                )
            }
            // Optical stabilization is turned on only when stabilization is wanted and video
            // stabilization is unavailable, so the two are never on together.
            if (opticalStabilizationSupported) {
                set(
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    if (stabilize && !videoStabilizationSupported) {
                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                    } else {
                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
                    }
                )
            }
            val rect = sensorArraySize
            val z = zoom
            // Example: a 4000x3000 active array centred at (2000,1500) with zoom 2 gives dx=1000,
            // dy=750 and crop Rect(1000,750,3000,2250). At zoom 1 or less the full array is used;
            // with no array size the crop key is not set.
            val crop = if (rect == null || z <= 1f) {
                rect
            } else {
                val cx = rect.centerX()
                val cy = rect.centerY()
                val dx = ((rect.width() * 0.5f) / z).toInt()
                val dy = ((rect.height() * 0.5f) / z).toInt()
                Rect(cx - dx, cy - dy, cx + dx, cy + dy)
            }
            crop?.let { set(CaptureRequest.SCALER_CROP_REGION, it) }
        }.build()

        // No capture callback is given, so per-frame results are ignored.
        session.setRepeatingRequest(request, null, jpegHandler)
    }

    /**
     * Unlike the image listener, this always notifies, even if a frame was already waiting.
     */
    fun offerFrame(jpeg: ByteArray) {
        pendingFrame.set(jpeg)
        synchronized(frameLock) {
            frameLock.notifyAll()
        }
    }

    /**
     * Packs the visible YUV data into an NV21 array, compresses it to JPEG at quality 72, and
     * re-encodes a rotated copy when sensor and display orientation differ.
     */
    fun convertToJpeg(image: Image): ByteArray {
        val cropRect = image.cropRect
        val visibleWidth = cropRect.width()
        val visibleHeight = cropRect.height()
        // Full-size luma plus half-size interleaved chroma; for 1280x720 that is 921600 + 460800 =
        // 1382400 bytes.
        val yuv = ByteArray(visibleWidth * visibleHeight + visibleWidth * visibleHeight / 2)
        var outputOffset = 0
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        yBuffer.rewind()
        val yRowBytes = yPlane.rowStride
        val yRow = ByteArray(yRowBytes)
        for (row in 0 until visibleHeight) {
            // Each read takes one row stride, or less on the last row where the buffer may end
            // before a full stride, then only the first visibleWidth bytes are copied.
            yBuffer.get(yRow, 0, minOf(yRowBytes, yBuffer.remaining()))
            var x = 0
            while (x < visibleWidth) {
                yuv[outputOffset++] = yRow[x]
                x++
            }
        }

        // NV21 layout: chroma follows the Y plane as interleaved V/U pairs
        val chromaHeight = visibleHeight / 2
        val chromaWidth = visibleWidth / 2
        val vBuffer = vPlane.buffer
        val uBuffer = uPlane.buffer
        vBuffer.rewind()
        uBuffer.rewind()
        val vRow = ByteArray(vPlane.rowStride)
        val uRow = ByteArray(uPlane.rowStride)

        for (row in 0 until chromaHeight) {
            var vx = 0
            var ux = 0
            val vCount = minOf(vPlane.rowStride, vBuffer.remaining())
            val uCount = minOf(uPlane.rowStride, uBuffer.remaining())
            vBuffer.get(vRow, 0, vCount)
            uBuffer.get(uRow, 0, uCount)
            // Writes V then U per sample and steps by each plane's pixelStride, so both planar
            // (stride 1) and interleaved (stride 2) chroma layouts produce the same NV21 order.
            for (col in 0 until chromaWidth) {
                yuv[outputOffset++] = vRow[vx]
                yuv[outputOffset++] = uRow[ux]
                vx += vPlane.pixelStride
                ux += uPlane.pixelStride
            }
        }

        val originalJpeg = ByteArrayOutputStream().use {
            val yuvImage = YuvImage(
                yuv,
                ImageFormat.NV21,
                image.width,
                image.height,
                null
            )
            val rect = Rect(0, 0, image.width, image.height)
            yuvImage.compressToJpeg(rect, 72, it)
            it.toByteArray()
        }

        // Display rotation is converted to degrees; a missing display counts as 0.
        val rotation = context.display?.rotation ?: Surface.ROTATION_0
        val screenDegrees = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Front lenses add the screen angle and back lenses subtract it; for example a back sensor
        // at 90 gives 90 in natural orientation and 0 at ROTATION_90, which returns the first JPEG
        // unchanged.
        val rotationDegrees = if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            (sensorOrientation + screenDegrees) % 360
        } else {
            (sensorOrientation - screenDegrees + 360) % 360
        }
        if (rotationDegrees == 0) return originalJpeg

        // If the JPEG cannot be decoded, the unrotated bytes are returned.
        val bitmap = BitmapFactory.decodeByteArray(originalJpeg, 0, originalJpeg.size) ?: return originalJpeg
        val rotated = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            Matrix().apply { postRotate(rotationDegrees.toFloat()) },
            true
        )
        // createBitmap can return its source, so the source is recycled only when a new bitmap was
        // made.
        if (rotated !== bitmap) bitmap.recycle()
        return ByteArrayOutputStream().use { output ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 72, output)
            rotated.recycle()
            output.toByteArray()
        }
    }

    /**
     * Synchronized so concurrent callers cannot interleave frames. Each frame is a 4-byte
     * big-endian length followed by the JPEG bytes.
     */
    @Synchronized
    fun sendFrame(packet: ByteArray) {
        try {
            // Frames are dropped without error while no output stream is set.
            val out = output ?: return
            out.writeInt(packet.size)
            out.write(packet)
            out.flush()
            if (!firstFrameSent) {
                firstFrameSent = true
                Log.i("CPJCCam", "primeiro frame jpeg enviado (${packet.size} bytes)")
            }

            frameCount++
            byteCount += packet.size
            val now = System.currentTimeMillis()
            // Counts cover at least one second, so the logged rate is approximate.
            if (now - lastReportTime >= 1000L) {
                Log.i("CPJCCam", "JPEG/TCP sent ~${byteCount} bytes / ${frameCount} frames/s")
                frameCount = 0
                byteCount = 0
                lastReportTime = now
            }
        } catch (e: Exception) {
            Log.e("CPJCCam", "JPEG send failed: ${e.message}")
            // Any write failure ends the whole stream, closing camera and socket.
            stopStream()
        }
    }

    fun hasStabilization(): Boolean =
        videoStabilizationSupported || opticalStabilizationSupported

    /**
     * A null characteristics object, or missing keys, counts as no support for either mode.
     */
    fun readCapabilities(characteristics: CameraCharacteristics?) {
        val stabilizationModes = characteristics
            ?.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES) ?: IntArray(0)
        val opticalModes = characteristics
            ?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION) ?: IntArray(0)

        videoStabilizationSupported =
            stabilizationModes.contains(CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON)
        opticalStabilizationSupported =
            opticalModes.contains(CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON)
        // A stabilization request is cleared when the camera supports neither mode.
        if (!hasStabilization()) {
            stabilize = false
        }
    }

    fun stopStream() {
        // Only the first call after a start does the teardown; later calls return here.
        if (!streaming.getAndSet(false)) return
        ready.set(false)
        running = false
        pendingFrame.set(null)
        // Clears the slot, then wakes any thread blocked on frameLock.
        synchronized(frameLock) { frameLock.notifyAll() }
        // Each close is guarded on its own so one failure does not skip the rest.
        try { captureSession?.close() } catch (_: Exception) {}
        try { cameraDevice?.close() } catch (_: Exception) {}
        try { imageReader?.close() } catch (_: Exception) {}
        try { output?.flush() } catch (_: Exception) {}
        try { output?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        // quitSafely lets messages already due finish before the loopers stop.
        jpegThread?.quitSafely()
        encodeThread?.quitSafely()
        jpegThread = null
        encodeThread = null
        jpegHandler = null
        encodeHandler = null
        imageReader = null
        socket = null
        output = null
        captureSession = null
        cameraDevice = null
        // cameraManager, zoom, lensFacing and stabilization settings survive a stop and are reused
        // by the next start.
        sensorArraySize = null
    }

}
