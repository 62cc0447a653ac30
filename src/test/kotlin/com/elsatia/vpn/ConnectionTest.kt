/*
 * Drives the connection cycle end to end: disclosure, connect, countdown, notification,
 * disconnect, server choice, expiry, and failover when the core refuses a config. State is read
 * straight from XrayVpnService's shared flow, and the core's running flag and log from
 * CoreManager. Time advances only through tick, so the countdown values are exact.
 */
package com.elsatia.vpn

import android.app.Notification
import android.app.NotificationManager
import com.elsatia.vpn.service.CoreManager
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.service.XrayVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectionTest : AppTest() {
    private val state get() = XrayVpnService.vpnState.value

    /**
     * single() fails unless exactly one notification is posted.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun disclosureOnceThenConnectCountsDownPickingReconnectsAndDisconnectSavesTheTimeLeft() {
        launch()
        click(text(R.string.action_connect))
        until { text(R.string.disclosure_title).isShown() }
        click(text(R.string.disclosure_accept))
        // The 900 comes from the seconds banked in freshInstall.
        until { state == VpnState.Connected(900) && text(R.string.status_connected).isShown() }
        assertTrue(CoreManager.isRunning)
        tick(3)
        // Three ticks take 900 down to 897 seconds, shown as 14:57 (14 × 60 + 57 = 897).
        assertEquals(VpnState.Connected(897), state)
        assertEquals(text(R.string.notification_remaining, "14:57"), notificationText())

        click(text(R.string.action_disconnect))
        // Disconnecting banks what is left; no tick has run since, so it is still 897.
        until { state == VpnState.Disconnected && saved() == 897L }
        assertFalse(CoreManager.isRunning)
        assertTrue(runBlocking { prefs.isDisclosureAccepted.first() })

        click(text(R.string.action_connect))
        until { state is VpnState.Connected }
        // The accepted disclosure is stored, so the second connect skips it.
        assertFalse(text(R.string.disclosure_title).isShown())
        click("اتصال هوشمند")
        until { "فنلاند - هلسینکی".isShown() }
        click("فنلاند - هلسینکی")
        // Choosing a server while connected starts a new connection, which logs a Connecting to
        // line for that server.
        until { "Connecting to: فنلاند - هلسینکی" in CoreManager.logLines.value && state is VpnState.Connected }
        // Sending the notification's only action disconnects from outside the screen, and it must
        // bank the same 897 seconds.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            .actions.single().actionIntent.send()
        until { state == VpnState.Disconnected && saved() == 897L }
    }

    @Test
    fun timeRunningOutExpiresAndOpensTheRewardDialog() {
        // Two seconds are banked, so the third tick is past expiry.
        runBlocking { prefs.setDisclosureAccepted(true); prefs.saveRemainingSeconds(2) }
        launch()
        click(text(R.string.action_connect))
        until { state == VpnState.Connected(2) }
        tick(3)
        until { state == VpnState.Expired && text(R.string.status_time_expired).isShown() && saved() == 0L }
        assertFalse(CoreManager.isRunning)
        // The reward dialog's close button shows that the dialog opened on expiry.
        until { "بستن".isShown() }
    }

    @Test
    fun aRefusedConfigFailsOverToTheNextBestServerTwiceAtMost() {
        // The config is pasted in as raw JSON: a quoted value reaches the app as that string, and
        // StubServer turns an object into its text.
        fun node(id: String, ping: Int, config: String) =
            """{"id":"$id","name":"$id","country":"X","flagEmoji":"","host":"h","port":1,"pingMs":$ping,"loadPercent":10,"smartScore":1,"configJson":$config}"""
        // Keeps only the log lines after the last Connecting to line, so only the latest connect
        // attempt is counted.
        fun since(prefix: String) = CoreManager.logLines.value.takeLastWhile { !it.startsWith("Connecting to") }
            .filter { it.startsWith(prefix) }
        fun failovers() = since("Auto-Failover")
        // Node a's config is the bare string broken, which CoreController.startLoop rejects as not
        // a JSON object, so one failover moves to b.
        serve("""{"nodes":[${node("a", 20, "\"broken\"")},${node("b", 30, "{}")},${node("c", 40, "{}")}]}""")
        runBlocking { prefs.setDisclosureAccepted(true) }
        launch()
        until { viewModel.serverList.value.size == 3 }
        click(text(R.string.action_connect))
        until { state is VpnState.Connected }
        assertEquals(listOf("Auto-Failover: Switching to backup server: b"), failovers())
        click(text(R.string.action_disconnect))
        until { state == VpnState.Disconnected }

        // Three configs that parse to no JSON object come before a good one on d. After two
        // failovers the third error ends in Disconnected, so d is never tried.
        serve("""{"nodes":[${node("a", 20, "\"1\"")},${node("b", 30, "\"[]\"")},${node("c", 40, "\"x\"")},${node("d", 50, "{}")}]}""")
        viewModel.loadServerData()
        until { viewModel.serverList.value.size == 4 }
        click(text(R.string.action_connect))
        until { since("CRITICAL Core Error").size == 3 && state == VpnState.Disconnected }
        // A short pause and one more step confirm that no late third failover to d follows.
        Thread.sleep(300)
        host.step()
        assertEquals(VpnState.Disconnected, state)
        assertEquals(2, failovers().size)
        assertEquals(3, since("CRITICAL Core Error").size)
    }

    @Test
    fun theCoreLogMasksAddressesAndStaysBounded() {
        CoreManager.addLog("dial https://de1.example:443/path?id=7 via 192.168.10.20 failed")
        assertEquals("dial [PROTECTED_URL] via *.*.*.* failed", CoreManager.logLines.value.last())
        repeat(250) { CoreManager.addLog("line $it") }
        assertEquals(201, CoreManager.logLines.value.size)
        assertEquals("line 249", CoreManager.logLines.value.last())
    }
}
