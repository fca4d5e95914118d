/*
 * Tests the nsd channel against Robolectric's NsdManager shadow. Start registers a _cpjccam._tcp.
 * service with TXT attributes, a repeated start replaces the registration, and missing arguments
 * fall back to defaults. Stop withdraws the registration and clears the listener, and other
 * methods answer notImplemented.
 */
package app.camera.bridge

import android.net.nsd.NsdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NsdChannelTest {
    private val app = launchApp()
    private val nsd = shadowOf(app.getSystemService(NsdManager::class.java))

    /**
     * Looks the registration up by the controller's current listener; the result is null when
     * there is none.
     */
    private fun registered() = app.nsdController!!.listener?.let { nsd.getRegisteredServiceInfo(it) }

    @Test
    fun startAdvertisesWithTxtAttributesAndRepeatedStartReplacesIt() {
        val first = app.call("nsd", "start", mapOf("name" to "Desk", "port" to 9000, "deviceId" to "abc", "status" to "live"))
        assertEquals("success", first.kind)
        val oldListener = app.nsdController!!.listener!!
        val info = registered()!!
        assertEquals("Desk", info.serviceName)
        assertEquals("_cpjccam._tcp.", info.serviceType)
        assertEquals(9000, info.port)
        assertEquals(
            mapOf("platform" to "android", "deviceId" to "abc", "name" to "Desk", "status" to "live"),
            info.attributes.mapValues { String(it.value) }
        )

        // Without arguments, the old listener is unregistered, and the new one advertises CPJCCam
        // on port 8855 with deviceId unknown and status idle.
        app.call("nsd", "start")
        assertNull(nsd.getRegisteredServiceInfo(oldListener))
        val defaults = registered()!!
        assertEquals("CPJCCam", defaults.serviceName)
        assertEquals(8855, defaults.port)
        assertEquals("unknown", String(defaults.attributes["deviceId"]!!))
        assertEquals("idle", String(defaults.attributes["status"]!!))
    }

    @Test
    fun stopWithdrawsTheAdvertisement() {
        // Stop before any start still replies success.
        assertEquals("success", app.call("nsd", "stop").kind)
        app.call("nsd", "start", mapOf("name" to "Desk"))
        val listener = app.nsdController!!.listener!!
        assertEquals("success", app.call("nsd", "stop").kind)
        assertNull(nsd.getRegisteredServiceInfo(listener))
        assertNull(app.nsdController!!.listener)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", app.call("nsd", "discover").kind)
    }
}
