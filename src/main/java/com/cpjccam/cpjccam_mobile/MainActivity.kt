/*
 * A Flutter host activity that, once the engine is configured, creates the NSD controller and the
 * camera streamer and binds the nsd and camera method channels, each to a CameraCallHandler told
 * apart by 0 or 1.
 */
package com.cpjccam.cpjccam_mobile

import app.camera.bridge.CameraCallHandler
import app.camera.bridge.CameraStreamer
import app.camera.bridge.NsdController
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    var nsdController: NsdController? = null
    var streamer: CameraStreamer? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Both fields stay null until the engine is configured, which is why callers read them
        // with !!.
        nsdController = NsdController(this)
        streamer = CameraStreamer(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "app.camera.bridge/nsd").setMethodCallHandler(CameraCallHandler(this, 0))
        MethodChannel(messenger, "app.camera.bridge/camera").setMethodCallHandler(CameraCallHandler(this, 1))
    }
}
