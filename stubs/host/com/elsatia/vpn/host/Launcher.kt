// The start (README): runs the app in its host, Robolectric, against the stand-in server in
// stubs/server, for a given number of seconds, with the host's part done by Host. It is run by
// name (mvn test -Dtest=Launcher), never collected as a test.
//   -Ddata=FILE     the stand-in's data file (stubs/server/sample.json)
//   -Dseconds=N     how long to run (20)
//   -Dtap=A,B,...   what a user taps, one a second from the second second: a string resource's
//                   name (action_connect), a text on the screen, or "restart" (the activity is made
//                   anew); a number N waits N seconds
//   -Dbank=N        lowers the banked seconds to N before the start (it never raises them)
//   -Delsatia.backend.url=URL, -Delsatia.ads.url=URL: the app's addresses (the stand-in's by default)
// At the end it writes target/screen.png and prints the core log and what the stand-in recorded.
package com.elsatia.vpn.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elsatia.vpn.MainActivity
import com.elsatia.vpn.data.preferences.UserPreferences
import com.elsatia.vpn.service.CoreManager
import com.elsatia.vpn.service.XrayVpnService
import com.elsatia.vpn.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val server = StubServer(File(System.getProperty("data") ?: "stubs/server/sample.json"))
        for (setting in listOf("elsatia.ads.url", "elsatia.backend.url")) {
            if (System.getProperty(setting) == null) System.setProperty(setting, server.url)
        }
        val seconds = (System.getProperty("seconds") ?: "20").toInt()
        // Each tap at its second: one a second from the second second, a number waits that many seconds.
        val taps = mutableMapOf<Int, String>()
        var at = 1
        for (item in System.getProperty("tap").orEmpty().split(',').filter { it.isNotBlank() }) {
            item.trim().toIntOrNull()?.let { at += it } ?: taps.put(at++, item.trim())
        }
        val preferences = UserPreferences(ApplicationProvider.getApplicationContext())
        System.getProperty("bank")?.toLong()?.let { bank ->
            runBlocking { preferences.saveRemainingSeconds(minOf(bank, preferences.savedRemainingSeconds.first())) }
        }
        lateinit var activity: Activity
        var scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        var host = Host(activity)
        println("stand-in server: ${server.url}")
        for (tenth in 0 until seconds * 10) {
            if (tenth % 10 == 0) {
                when (val what = taps[tenth / 10]) {
                    null -> {}
                    "restart" -> {
                        println("restart: the activity and its view model are made anew")
                        scenario.close()
                        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
                        host = Host(activity)
                    }
                    else -> tap(activity, what)
                }
                val banked = runBlocking { preferences.savedRemainingSeconds.first() }
                println("[${tenth / 10}s] ${XrayVpnService.vpnState.value}, banked $banked s")
            }
            host.step()
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // Robolectric draws no frames by itself: a first drawing starts the images' cross-fades,
        // a second one, half a second on, shows them.
        screen(activity)
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val bitmap = screen(activity)
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
        println("core log:")
        CoreManager.logLines.value.forEach { println("  $it") }
        println("stand-in server recorded:")
        server.events.forEach { println("  $it") }
        server.stop()
    }

    /** The activity's window, then each dialog or sheet above it, centred as Android places them. */
    private fun screen(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val windows = WindowManagerGlobal.getInstance()
        for (name in windows.viewRootNames) {
            val root = windows.getRootView(name)
            canvas.save()
            canvas.translate((view.width - root.width) / 2f, (view.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun tap(activity: Activity, what: String) {
        val id = activity.resources.getIdentifier(what, "string", activity.packageName)
        val text = if (id != 0) activity.getString(id) else what
        val nodes = compose.onAllNodesWithText(text).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: compose.onAllNodesWithText(text, substring = true)
        if (nodes.fetchSemanticsNodes().isEmpty()) {
            println("tap: \"$text\" is not on the screen")
        } else {
            println("tap: \"$text\"")
            nodes.onFirst().performClick()
        }
    }
}
