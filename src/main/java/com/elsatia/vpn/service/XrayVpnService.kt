/*
 * Runs one VPN connection at a time with a countdown of allowed seconds. The companion's start,
 * stop and addMoreTime send intents that onStartCommand turns into connect, disconnect or a change
 * to the counter. connect opens the TUN interface and starts the core on the IO dispatcher, then
 * ticks once a second on the main thread. Each tick publishes the time left to the process-wide
 * vpnState flow and to the foreground notification. When the time runs out, or the user stops, or
 * the system revokes the VPN, the tunnel is closed and the seconds left are saved through
 * UserPreferences.
 */
package com.elsatia.vpn.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.elsatia.vpn.MainActivity
import com.elsatia.vpn.R
import com.elsatia.vpn.data.preferences.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the TUN interface and the core for one connection at a time, counts the allowed seconds
 * down and saves what is left when the connection ends.
 */
class XrayVpnService : VpnService() {

    /**
     * vpnState lives in the companion, so the UI can observe it whether or not a service instance
     * exists.
     */
    companion object {
        private const val ACTION_START = "com.elsatia.vpn.action.START"
        private const val ACTION_STOP = "com.elsatia.vpn.action.STOP"
        private const val ACTION_ADD_TIME = "com.elsatia.vpn.action.ADD_TIME"
        private const val EXTRA_CONFIG = "config"
        private const val EXTRA_SECONDS = "seconds"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1

        private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
        val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

        /**
         * Uses startForegroundService, so the service must call startForeground soon after.
         * connect does this before any slow work.
         */
        fun start(context: Context, config: String, allowedSeconds: Long) {
            val intent = Intent(context, XrayVpnService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CONFIG, config)
                .putExtra(EXTRA_SECONDS, allowedSeconds)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.startService(Intent(context, XrayVpnService::class.java).setAction(ACTION_STOP))
        }

        fun addMoreTime(context: Context, seconds: Long) {
            context.startService(
                Intent(context, XrayVpnService::class.java)
                    .setAction(ACTION_ADD_TIME)
                    .putExtra(EXTRA_SECONDS, seconds)
            )
        }
    }

    /**
     * Runs on the main dispatcher, the same thread that calls onStartCommand. The tick loop,
     * ADD_TIME and disconnect therefore never touch remainingSeconds at the same time.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var tun: ParcelFileDescriptor? = null
    private var connectJob: Job? = null
    /**
     * The single counter read by the tick loop, the notification and disconnect. connect
     * overwrites it with each new allowance.
     */
    private var remainingSeconds = 0L
    private val notifications by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A missing config becomes an empty string and missing seconds become 0. With 0
            // seconds the loop below never runs, so the session expires right after starting.
            ACTION_START -> connect(
                intent.getStringExtra(EXTRA_CONFIG).orEmpty(),
                intent.getLongExtra(EXTRA_SECONDS, 0L)
            )
            ACTION_STOP -> disconnect()
            ACTION_ADD_TIME -> {
                // The running loop picks up the new total on its next tick. For example, 30
                // seconds left plus 900 gives 930. State and notification are refreshed at once
                // only while Connected.
                remainingSeconds += intent.getLongExtra(EXTRA_SECONDS, 0L)
                if (_vpnState.value is VpnState.Connected) {
                    _vpnState.value = VpnState.Connected(remainingSeconds)
                    notifyRemaining()
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY
    }

    /**
     * Called when the system takes the VPN away, for example when another VPN app starts. It uses
     * the same teardown as a user stop.
     */
    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        // Cancelling the scope stops the countdown coroutine. The save in saveRemaining runs in
        // its own scope and is not affected.
        scope.cancel()
        super.onDestroy()
    }

    private fun connect(config: String, allowedSeconds: Long) {
        // Cancels any earlier session's loop, so only one countdown ever runs.
        connectJob?.cancel()
        remainingSeconds = allowedSeconds
        _vpnState.value = VpnState.Connecting
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        // Must come before the IO work below, within the time limit that startForegroundService
        // allows.
        startForeground(NOTIFICATION_ID, buildNotification())
        connectJob = scope.launch {
            val started = withContext(Dispatchers.IO) {
                // Stops any core and TUN left over from a previous session before a new interface
                // is created.
                closeTunnel()
                // The default route sends all IPv4 traffic into the TUN. establish returns null
                // when the interface cannot be created, for example when VPN consent is missing.
                tun = Builder()
                    .setSession(getString(R.string.app_name))
                    .setMtu(1500)
                    .addAddress("10.10.14.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1")
                    .establish()
                val fd = tun
                if (fd == null) {
                    CoreManager.addLog("TUN interface could not be established.")
                    false
                } else {
                    CoreManager.startCore(this@XrayVpnService, fd, config)
                }
            }
            // On failure, everything is torn down without saving, so the banked time stays as it
            // was.
            if (!started) {
                closeTunnel()
                _vpnState.value = VpnState.Disconnected
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return@launch
            }
            // Publishes, sleeps, then decrements. With 3 allowed seconds, the values 3, 2 and 1
            // are shown, and the session expires after about 3 seconds.
            while (remainingSeconds > 0) {
                _vpnState.value = VpnState.Connected(remainingSeconds)
                notifyRemaining()
                delay(1000)
                remainingSeconds--
            }
            closeTunnel()
            // The session ran out naturally, so the bank is set to 0.
            saveRemaining(0L)
            _vpnState.value = VpnState.Expired
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun disconnect() {
        // Only a Connected or Connecting session can be stopped. A repeated stop or a stop after
        // Expired does nothing.
        if (_vpnState.value !is VpnState.Connected && _vpnState.value !is VpnState.Connecting) return
        // The loop is cancelled first, so it can neither keep ticking nor overwrite the state
        // after teardown.
        connectJob?.cancel()
        _vpnState.value = VpnState.Disconnecting
        closeTunnel()
        // Banks the seconds not yet used, so they can be offered again later.
        saveRemaining(remainingSeconds)
        _vpnState.value = VpnState.Disconnected
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Safe to call twice: the core is stopped and tun is cleared, so a second call finds nothing
     * to close.
     */
    private fun closeTunnel() {
        CoreManager.stopCore()
        tun?.close()
        tun = null
    }

    private fun saveRemaining(seconds: Long) {
        val preferences = UserPreferences(applicationContext)
        // Uses a separate scope, so the write is not cancelled when stopSelf leads to onDestroy
        // cancelling the service scope.
        CoroutineScope(Dispatchers.IO).launch { preferences.saveRemainingSeconds(seconds) }
    }

    private fun notifyRemaining() {
        notifications.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): android.app.Notification {
        // The open and stop intents use different request codes, 0 and 1, so the system keeps them
        // as two separate PendingIntents.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, XrayVpnService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE
        )
        // Shows minutes and seconds with no hour field. For example, 3725 seconds shows as
        // "62:05".
        val left = "%02d:%02d".format(remainingSeconds / 60, remainingSeconds % 60)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_remaining, left))
            .setContentIntent(open)
            .addAction(0, getString(R.string.notification_stop), stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
