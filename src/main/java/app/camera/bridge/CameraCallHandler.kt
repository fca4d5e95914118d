/*
 * Routes Flutter method-channel calls either to a network service announcement or to a camera
 * streamer, and the constructor's mode picks one of the two for good. With mode 0, start and stop
 * manage a DNS-SD registration whose manager and listener live in the activity's nsdController.
 * Any other mode forwards stream control, lens switching, stabilization, zoom and rotation queries
 * to activity.streamer. Camera changes are posted as tasks to the streamer's jpegHandler, so they
 * run on that handler's thread and not on the caller's. Calls still answer success when the
 * controller or streamer is null.
 */
package app.camera.bridge

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import android.view.Surface
import com.cpjccam.cpjccam_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Because mode is fixed here, one instance answers only one call set, and methods from the other
 * set get notImplemented.
 */
class CameraCallHandler(
    val activity: MainActivity,
    val mode: Int
) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: Result) {
        // modo 0: anuncio NSD; qualquer outro: streaming da camera
        when (mode) {
            0 -> {
                when (call.method) {
                    "start" -> {
                        // Missing arguments fall back to defaults, so start with no arguments
                        // advertises "CPJCCam" on port 8855 with status "idle".
                        val name = call.argument<String>("name") ?: "CPJCCam"
                        val port = call.argument<Int>("port") ?: 8855
                        val deviceId = call.argument<String>("deviceId") ?: "unknown"
                        val status = call.argument<String>("status") ?: "idle"
                        val nsd = activity.nsdController
                        if (nsd != null) {
                            // Unregistering first makes a repeated start replace the earlier
                            // announcement rather than add a second one. Any exception is ignored,
                            // such as one from a listener that was never registered.
                            try { nsd.nsdManager?.unregisterService(nsd.listener) } catch (_: Exception) {}
                            nsd.nsdManager = null
                            nsd.listener = null
                            nsd.nsdManager = nsd.context.getSystemService(Context.NSD_SERVICE) as NsdManager
                            val serviceInfo = NsdServiceInfo().apply {
                                serviceName = name; serviceType = "_cpjccam._tcp."; this.port = port
                                // Below Android R (API 30) the record carries no attributes, only
                                // name, type and port.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    setAttribute("platform", "android"); setAttribute("deviceId", deviceId)
                                    setAttribute("name", name); setAttribute("status", status)
                                }
                            }
                            // Each registration gets a new listener, because NsdManager rejects a
                            // listener that is already in use.
                            nsd.listener = NsdRegistrationListener()
                            nsd.nsdManager?.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, nsd.listener)
                        }
                        // Success is sent right away, and the registration outcome arrives later
                        // through the listener.
                        result.success(null)
                    }
                    "stop" -> {
                        val nsd = activity.nsdController
                        if (nsd != null) {
                            try { nsd.nsdManager?.unregisterService(nsd.listener) } catch (_: Exception) {}
                            // Clearing both fields turns a second stop into a no-op, since
                            // nsdManager?.unregisterService then does nothing.
                            nsd.nsdManager = null; nsd.listener = null
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                when (call.method) {
                    "start" -> {
                        // A missing targetIp ends handling with an error, and then no stream start
                        // is attempted.
                        val targetIp = call.argument<String>("targetIp") ?: return result.error("missing_target_ip", "targetIp is required", null)
                        val targetPort = call.argument<Int>("port") ?: 8856
                        val width = call.argument<Int>("width") ?: 1280
                        val height = call.argument<Int>("height") ?: 720
                        // fps e bitrate sao lidos mas nao usados
                        call.argument<Int>("fps"); call.argument<Int>("bitrateKbps")
                        val transport = call.argument<String>("transport") ?: "wifi"
                        val stabilizationEnabled = call.argument<Boolean>("stabilizationEnabled") ?: false
                        try {
                            // If streamer is null, the call reports success even though nothing
                            // streams.
                            activity.streamer?.startStream(targetIp, targetPort, width, height, transport, stabilizationEnabled)
                            result.success(null)
                        } catch (e: Exception) { result.error("stream_start_failed", e.message, null) }
                    }
                    "stop" -> { activity.streamer?.stopStream(); result.success(null) }
                    "switchLens" -> {
                        val s = activity.streamer
                        // The lens switch runs later on jpegHandler, and the caller gets success
                        // before it completes or even if no handler exists.
                        if (s != null) { s.jpegHandler?.post(CameraTask(s, 1)) }
                        result.success(null)
                    }
                    "setStabilization" -> {
                        val enabled = call.argument<Boolean>("enabled") ?: false
                        val s = activity.streamer
                        if (s != null) {
                            // The request is ANDed with hardware support, so asking to enable on a
                            // camera without stabilization leaves stabilize false.
                            s.stabilize = enabled && s.hasStabilization()
                            Log.i("CPJCCam", if (s.stabilize) "estabilizacao remota ativada" else "estabilizacao remota desativada")
                            s.jpegHandler?.post(CameraTask(s, 0))
                        }
                        result.success(null)
                    }
                    "getStabilizationState" -> {
                        val s = activity.streamer
                        // Capabilities are re-read only when not streaming, and during streaming
                        // the values already held are reported unchanged.
                        if (s != null && !s.streaming.get()) {
                            // fora do streaming, le as capacidades da camera com a lente atual
                            if (s.cameraManager == null) s.cameraManager = s.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                            val mgr = s.cameraManager!!
                            // The first camera facing the same way as lensFacing is chosen,
                            // otherwise the first camera listed. With no cameras at all,
                            // readCapabilities receives null.
                            val camId = mgr.cameraIdList.firstOrNull {
                                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == s.lensFacing
                            } ?: mgr.cameraIdList.firstOrNull()
                            s.readCapabilities(camId?.let { mgr.getCameraCharacteristics(it) })
                        }
                        // A null streamer yields a null reply rather than a map, and enabled is
                        // true only when stabilization is both requested and supported.
                        result.success(if (s == null) null else mapOf(
                            "supported" to s.hasStabilization(),
                            "enabled" to (s.stabilize && s.hasStabilization())
                        ))
                    }
                    "setZoom" -> {
                        // Without a level argument the zoom task is posted with 1.0.
                        val level = call.argument<Double>("level") ?: 1.0
                        val s = activity.streamer
                        if (s != null) { s.jpegHandler?.post(ZoomTask(s, level)) }
                        result.success(null)
                    }
                    "getDisplayRotation" -> result.success(activity.display?.rotation ?: Surface.ROTATION_0)
                    else -> result.notImplemented()
                }
            }
        }
    }
}
