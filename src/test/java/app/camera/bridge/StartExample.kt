/*
 * A runnable example rather than a check. It adds one back camera, advertises over NSD with the
 * target's port, streams 320x240 to the target for about three seconds and prints each reply and
 * the streaming flag. It then stops the camera and the advertisement, in that order.
 */
package app.camera.bridge

import android.hardware.camera2.CameraCharacteristics
import android.net.nsd.NsdManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity under Robolectric with one back camera and plays the Dart side
 * against the desktop receiver named by -Dtarget=host:port (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // The target must be "host:port". A missing property fails on !!, and a value without a
        // colon fails the destructuring.
        val (host, port) = System.getProperty("target")!!.split(":")
        val app = launchApp()
        app.addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        // Prints the method, the reply kind and the value when there is one.
        fun say(what: String, reply: Reply) = println("$what -> ${reply.kind}${reply.value?.let { " $it" } ?: ""}")

        say("nsd start", app.call("nsd", "start", mapOf("name" to "CPJCCam", "port" to port.toInt(), "deviceId" to "example", "status" to "streaming")))
        val info = shadowOf(app.getSystemService(NsdManager::class.java)).getRegisteredServiceInfo(app.nsdController!!.listener)!!
        println("advertised ${info.serviceName} ${info.serviceType} port ${info.port} ${info.attributes.mapValues { String(it.value) }}")

        say("camera start", app.call("camera", "start", mapOf("targetIp" to host, "port" to port.toInt(), "width" to 320, "height" to 240)))
        Thread.sleep(3000)
        println("streaming: ${app.streamer!!.streaming.get()}")
        say("camera stop", app.call("camera", "stop"))
        say("nsd stop", app.call("nsd", "stop"))
    }
}
