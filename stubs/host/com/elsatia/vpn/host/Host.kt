// The host's part that Robolectric leaves to its caller, and no more: it answers the system's VPN
// consent with yes, as a user would, and hands each service intent the app starts to one
// XrayVpnService instance, as Android would. The start (Launcher) and the tests share it.
package com.elsatia.vpn.host

import android.app.Activity
import android.net.VpnService
import android.os.Looper
import com.elsatia.vpn.service.XrayVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class Host(private val activity: Activity) {
    private var service: ServiceController<XrayVpnService>? = null
    private var startId = 0

    /** Does what is due: consent answered, service intents delivered, the main thread's work run. */
    fun step() {
        val shadowActivity = shadowOf(activity)
        shadowActivity.nextStartedActivityForResult?.let { request ->
            if (request.intent.component == VpnService.prepare(activity)?.component) {
                shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, null)
            }
        }
        val application = shadowOf(activity.application)
        while (true) {
            val intent = application.nextStartedService ?: break
            // Intents for any other service are taken from the queue and dropped, whereas Android
            // would start that service.
            if (intent.component?.className != XrayVpnService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(XrayVpnService::class.java, intent).create()
            service = controller
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
