/*
 * Receives NsdManager's registration callbacks and only logs them under the CPJCCam tag, with the
 * service name on success and the error code on failure. It keeps no state, so a failed
 * registration or unregistration shows up only in the log.
 */
package app.camera.bridge

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

class NsdRegistrationListener : NsdManager.RegistrationListener {
    override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
        Log.i("CPJCCam", "nsd registered ${serviceInfo.serviceName}")
    }

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("CPJCCam", "nsd registration failed: $errorCode")
    }

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
        Log.i("CPJCCam", "nsd unregistered ${serviceInfo.serviceName}")
    }

    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("CPJCCam", "nsd unregistration failed: $errorCode")
    }
}
