package app.camera.bridge

/** Sets the zoom level, capped at the camera's max zoom, and applies it to the capture request. */
class ZoomTask(
    val streamer: CameraStreamer,
    val level: Double
) : Runnable {

    override fun run() {
        streamer.zoom = level.toFloat().coerceAtMost(streamer.maxZoom)
        streamer.updateRepeatingRequest()
    }
}
