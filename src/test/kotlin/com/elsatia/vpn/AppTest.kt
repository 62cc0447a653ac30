/*
 * Base for the app-level Robolectric tests. Each test starts from a reset VPN state, the sample
 * data on one shared StubServer and fresh preferences, then launches MainActivity and drives it
 * through Compose semantics. The server's address is put into system properties when the server is
 * built, so the app sends both backend and ad requests to it. Every wait goes through until or
 * tick, which also call Host.step, so consent answers, service starts and main-looper work happen
 * while the test waits. launch must come before any helper that reads host or scenario.
 */
package com.elsatia.vpn

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elsatia.vpn.data.preferences.UserPreferences
import com.elsatia.vpn.host.Host
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.service.XrayVpnService
import com.elsatia.vpn.stubs.StubServer
import com.elsatia.vpn.ui.MainViewModel
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs MainActivity as the app joins its parts, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
abstract class AppTest {
    /**
     * An empty rule starts no activity itself; launch does that through ActivityScenario, and the
     * rule only lets tests find, click and wait on Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Both are set by launch; reading either before it throws, since they are lateinit.
     */
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var host: Host
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = UserPreferences(app)

    companion object {
        // A relative path, so the tests must run with the project folder as the working directory.
        val sample = File("stubs/server/sample.json")
        // Setting both properties as the server is built sends the app's backend and ad requests
        // to it; it is a var so that ServersTest can put a new server in place of one it stopped.
        var server = StubServer(sample).also {
            System.setProperty("elsatia.ads.url", it.url)
            System.setProperty("elsatia.backend.url", it.url)
        }
    }

    @Before
    @Suppress("UNCHECKED_CAST")
    fun freshInstall() {
        // A new process starts disconnected; Robolectric keeps the service's companion between tests.
        val state = XrayVpnService::class.java.getDeclaredField("_vpnState").apply { isAccessible = true }
        (state.get(null) as MutableStateFlow<VpnState>).value = VpnState.Disconnected
        // A test may have served other data through serve, so each test starts again from the
        // sample.
        server.load(sample)
        // Cleared so that the counts a test makes see only its own reports.
        server.events.clear()
        runBlocking {
            // Every test begins with the disclosure still to accept, 900 seconds banked and auto
            // selection.
            prefs.setDisclosureAccepted(false)
            prefs.saveRemainingSeconds(900)
            prefs.saveSelectedServerId("auto")
        }
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { host = Host(it) }
        // Returns only once the disconnected status is on screen, by which time host is set and
        // the first composition is done.
        until { text(R.string.status_disconnected).isShown() }
    }

    val viewModel: MainViewModel
        get() {
            lateinit var model: MainViewModel
            // The provider hands back the view model the activity already holds, so tests read the
            // same flows the screen shows.
            scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
            return model
        }

    fun saved() = runBlocking { prefs.savedRemainingSeconds.first() }

    /**
     * Clicks the first of all matching nodes, so a text shown twice is clicked where it first
     * appears.
     */
    fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /** Serves [json] as the data file, with the sample's media files beside it. */
    fun serve(json: String) {
        // A fresh temp folder leaves the sample folder unchanged. StubServer serves media from the
        // data file's folder, so copying every plain file keeps the /files/ names resolvable.
        val dir = Files.createTempDirectory("data").toFile()
        sample.parentFile.listFiles { file -> file.isFile }!!.forEach { it.copyTo(File(dir, it.name)) }
        server.load(File(dir, "data.json").apply { writeText(json) })
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Matches on substrings, so a text inside a longer label counts as shown.
     */
    fun String.isShown() = compose.onAllNodesWithText(this, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits, with the host doing its part, until [condition] holds. */
    fun until(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Each poll first lets the host answer consent, deliver service starts and run looper
        // work, then sleeps briefly so background threads can progress; waitUntil fails after 15
        // s.
        host.step()
        Thread.sleep(10)
        condition()
    }

    /** Lets [seconds] pass on the main thread's clock. */
    fun tick(seconds: Long) = repeat(seconds.toInt()) {
        // Advances one second at a time, so the timers due in each second run and any service
        // intent they cause is delivered before the next second; tick(3) runs three such rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        host.step()
        compose.waitForIdle()
    }
}
