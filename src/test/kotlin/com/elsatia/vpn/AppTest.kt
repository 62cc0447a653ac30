package com.elsatia.vpn

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elsatia.vpn.data.preferences.UserPreferences
import com.elsatia.vpn.host.Host
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.service.XrayVpnService
import com.elsatia.vpn.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs MainActivity as the app joins its parts, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var host: Host
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = UserPreferences(app)

    companion object {
        val sample = File("stubs/server/sample.json")
        val server: StubServer by lazy {
            StubServer(sample).also {
                System.setProperty("elsatia.ads.url", it.url)
                System.setProperty("elsatia.backend.url", it.url)
            }
        }
    }

    @Before
    fun freshInstall() {
        server.load(sample)
        server.events.clear()
        runBlocking {
            prefs.setDisclosureAccepted(false)
            prefs.saveRemainingSeconds(900)
            prefs.saveSelectedServerId("auto")
        }
    }

    @After
    fun leaveDisconnected() {
        if (XrayVpnService.vpnState.value is VpnState.Connected) {
            XrayVpnService.stop(app)
            host.step()
        }
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { host = Host(it) }
        until { text(R.string.status_disconnected).isShown() }
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun String.isShown() = compose.onAllNodesWithText(this, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits, with the host doing its part, until [condition] holds. */
    fun until(condition: () -> Boolean) = compose.waitUntil(15_000) {
        host.step()
        Thread.sleep(10)
        condition()
    }

    /** Lets [seconds] pass on the main thread's clock. */
    fun tick(seconds: Long) = repeat(seconds.toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        host.step()
        compose.waitForIdle()
    }
}
