/*
 * Holds the context, NsdManager and current registration listener for advertising.
 */
package app.camera.bridge

import android.content.Context
import android.net.nsd.NsdManager

class NsdController(val context: Context) {
    var nsdManager: NsdManager? = null
    var listener: NsdRegistrationListener? = null
}
