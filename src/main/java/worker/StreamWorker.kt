package worker

import android.util.Log
import app.camera.bridge.CameraStreamer
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Connects to the receiver, starts the camera on jpegHandler, then sends the newest frame of
 * pendingFrame until the stream stops or a newer stream takes over the streamer.
 */
class StreamWorker(
    val streamer: CameraStreamer,
    val host: String,
    val port: Int,
    val timeoutSeconds: Int
) : Runnable {

    override fun run() {
        val s = streamer
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), timeoutSeconds * 1000)
        } catch (e: Exception) {
            Log.e("CPJCCam", "connect to $host:$port failed: ${e.message}")
            s.stopStream()
            return
        }
        s.socket = socket
        s.output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        s.ready.set(true)
        s.jpegHandler?.post { s.startCamera(s.width, s.height) }
        while (s.streaming.get() && s.socket === socket) {
            val frame = s.pendingFrame.getAndSet(null)
            if (frame != null) {
                s.sendFrame(frame)
                continue
            }
            synchronized(s.frameLock) {
                if (s.pendingFrame.get() == null && s.streaming.get()) s.frameLock.wait()
            }
        }
    }
}
