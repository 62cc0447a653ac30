// Stand-in for the Xray core library (libv2ray, built with gomobile), which no registry serves.
// It keeps only what CoreManager calls: it checks that a config is a JSON object, as the core
// would before starting, and tracks whether its loop runs. It moves no traffic.
package libv2ray

import com.google.gson.JsonParser

interface CoreCallbackHandler {
    fun onEmitStatus(status: Long, message: String?): Long
    fun shutdown(): Long
    fun startup(): Long
}

object Libv2ray {
    private var assetPath = ""

    @JvmStatic
    fun initCoreEnv(envPath: String, key: String) {
        assetPath = envPath
    }

    @JvmStatic
    fun checkVersionX(): String = "stand-in 0.0 (assets: $assetPath)"
}

class CoreController(private val callback: CoreCallbackHandler) {
    var isRunning = false
        private set

    fun startLoop(config: String, tunFd: Int) {
        val root = try {
            JsonParser.parseString(config)
        } catch (e: Exception) {
            throw IllegalArgumentException("infra/conf: failed to read config: ${e.message}")
        }
        if (!root.isJsonObject) throw IllegalArgumentException("infra/conf: config is not a JSON object")
        if (tunFd < 0) throw IllegalArgumentException("invalid TUN descriptor $tunFd")
        isRunning = true
        callback.startup()
        callback.onEmitStatus(0, "started with ${root.asJsonObject.getAsJsonArray("outbounds")?.size() ?: 0} outbounds")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        callback.shutdown()
    }
}
