/*
 * Runs the libv2ray core for the VPN service and keeps a log of its activity. initEnv copies the
 * geoip and geosite data files into app storage and sets up the core environment. startCore calls
 * initEnv, stops any earlier controller, then starts a new CoreController loop on the given TUN
 * descriptor. Every step and core callback reports through addLog, which masks URLs and IPv4
 * addresses and appends the result to a bounded StateFlow. The coreController field is shared by
 * startCore, stopCore and isRunning.
 */
package com.elsatia.vpn.service

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

object CoreManager {
    private const val TAG = "CoreManager"
    private var coreController: CoreController? = null

    val logLines = MutableStateFlow(listOf("Engine ready."))

    // Anonymization Regex
    private val IPV4_REGEX = "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b".toRegex()
    /**
     * URLs are replaced before IPv4 addresses, so an address inside a URL is hidden as part of the
     * URL mask.
     */
    private val DOMAIN_OR_URL_REGEX = "https?://[^\\s/$.?#].[^\\s]*".toRegex()

    // Synchronized: core callbacks log from the core's own thread while the service logs too.
    @Synchronized
    fun addLog(msg: String) {
        // Mask URLs and IPv4 addresses before they reach the log
        val anonymized = msg
                .replace(DOMAIN_OR_URL_REGEX, "[PROTECTED_URL]")
                .replace(IPV4_REGEX, "*.*.*.*")

        // A new list is built and assigned because the StateFlow emits only when its value
        // changes; editing the current list in place would not notify collectors.
        val current = logLines.value.toMutableList()
        // The oldest line is dropped before the new one is added, so the list grows to 201 entries
        // and then stays at 201.
        if (current.size > 200) current.removeAt(0)
        current.add(anonymized)
        logLines.value = current
        Log.i(TAG, anonymized)
    }

    fun initEnv(context: Context) {
        try {
            val datDir = context.filesDir.absolutePath

            // Copy assets to files directory for Xray initialization
            val assetNames = listOf("geoip.dat", "geosite.dat")
            for (name in assetNames) {
                val file = File(context.filesDir, name)
                // Files that already exist are left as they are, so later asset changes do not
                // replace an earlier copy.
                if (!file.exists()) {
                    try {
                        context.assets.open(name).use { input ->
                            file.outputStream().use { output -> input.copyTo(output) }
                        }
                    } catch (e: Exception) {
                        // A missing or unreadable asset is skipped
                        continue
                    }
                }
            }

            Libv2ray.initCoreEnv(datDir, "")
            addLog("Core environment initialized.")
            addLog("Xray Version: ${Libv2ray.checkVersionX()}")
        } catch (t: Throwable) {
            // A failure here is only logged, so startCore still goes on to create a controller.
            addLog("initCoreEnv Error: ${t.message}")
        }
    }

    fun startCore(
            vpnService: VpnService,
            tunFd: ParcelFileDescriptor,
            configJson: String
    ): Boolean {
        return try {
            initEnv(vpnService)
            // Stopping first means a second start never leaves an earlier loop running with
            // nothing referencing it.
            stopCore()

            val callback =
                    object : CoreCallbackHandler {
                        override fun onEmitStatus(status: Long, message: String?): Long {
                            addLog("Status [$status]: $message")
                            return 0
                        }
                        override fun shutdown(): Long {
                            addLog("Xray core shutdown.")
                            return 0
                        }
                        override fun startup(): Long {
                            addLog("Xray core running.")
                            return 0
                        }
                    }

            addLog("Creating CoreController...")
            val controller = CoreController(callback)
            // The controller is stored before startLoop, so if startLoop throws, stopCore can
            // still reach it.
            coreController = controller

            val fd = tunFd.fd
            addLog("Invoking startLoop with TUN FD: $fd")
            controller.startLoop(configJson, fd)

            addLog("Xray Core Loop initialized successfully!")
            true
        } catch (t: Throwable) {
            addLog("CRITICAL Core Error: ${t.message}")
            false
        }
    }

    fun stopCore() {
        try {
            val controller = coreController
            if (controller != null && controller.isRunning) {
                addLog("Stopping Xray core loop...")
                controller.stopLoop()
            }
        } catch (t: Throwable) {
            addLog("Error stopping core: ${t.message}")
        } finally {
            // The reference is cleared even if stopLoop throws, so isRunning then reports false.
            coreController = null
        }
    }

    val isRunning: Boolean
        get() = coreController?.isRunning ?: false
}
