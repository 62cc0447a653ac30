/*
 * Covers the rewarded-video flow. The ad's video is downloaded to a local file, and its impression
 * and click are reported once each. Claiming banks minutes, either into saved time or into a
 * running connection. With no ad available, the dialog offers emergency time instead and sends no
 * ad events.
 */
package com.elsatia.vpn

import android.content.Intent
import com.elsatia.vpn.ads.AdManager
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.service.XrayVpnService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RewardTest : AppTest() {
    /**
     * Moves the Compose clock 16 s ahead so the claim button, whose label names the minutes, can
     * appear, then taps it.
     */
    private fun watchAndClaim(minutes: Int) {
        compose.mainClock.advanceTimeBy(16_000)
        until { "دریافت $minutes دقیقه".isShown() }
        click("دریافت $minutes دقیقه")
    }

    @Test
    fun theVideoIsCachedItsImpressionAndClickReportedAndItsRewardBanked() {
        launch()
        until { viewModel.isRewardedAdReady.value }
        val ad = viewModel.cachedRewardedAd.value!!
        // The cached ad's local file must hold the same bytes as the sample's ad.mp4.
        assertEquals(File(sample.parentFile, "ad.mp4").readBytes().toList(), File(ad.localPath!!).readBytes().toList())

        click(text(R.string.action_add_time))
        until { server.events.containsAll(listOf("own vpn_rewarded_video impression", "impression ${ad.impressionToken}")) }
        // Tapping the ad's title inside the dialog counts as its click.
        click(ad.title!!)
        until { server.events.containsAll(listOf("own vpn_rewarded_video click", "click ${ad.clickToken}")) }
        assertEquals(ad.targetUrl, shadowOf(app).nextStartedActivity.dataString)

        watchAndClaim(15)
        // Adds 15 minutes to the 900 banked seconds: 900 + 900 = 1800.
        until { saved() == 900L + 15 * 60 }
        assertEquals(1, server.events.count { it == "impression ${ad.impressionToken}" })
        assertEquals(1, server.events.count { it == "own vpn_rewarded_video impression" })
        // Loading the next ad keeps the video file of the one just handed out.
        until { viewModel.isRewardedAdReady.value }
        assertTrue(File(ad.localPath!!).exists())
    }

    @Test
    fun withNoTimeConnectLeadsThroughTheVideoToAConnectionAndLaterRewardsAddToIt() {
        runBlocking { prefs.setDisclosureAccepted(true); prefs.saveRemainingSeconds(0) }
        launch()
        until { viewModel.isRewardedAdReady.value }
        click(text(R.string.action_connect))
        watchAndClaim(15)
        // Starting from 0 banked, the claimed 15 minutes give exactly 900 seconds, and the pending
        // connect goes ahead.
        until { XrayVpnService.vpnState.value == VpnState.Connected(900) }

        until { viewModel.isRewardedAdReady.value }
        click(text(R.string.action_add_time))
        watchAndClaim(15)
        until { (XrayVpnService.vpnState.value as VpnState.Connected).remainingSeconds > 900 }
        // No tick has run, so the total is exactly 900 + 900 = 1800.
        assertEquals(VpnState.Connected(1800), XrayVpnService.vpnState.value)
    }

    @Test
    fun withTheAdNetworkDownTheDialogOffersEmergencyTime() {
        // The data has no ads, so every /ads request gets 204 and no ad can load.
        serve("""{"nodes":[]}""")
        launch()
        // A preload that an earlier test left running may still bring an ad: drop it until none comes.
        until { AdManager.consumeAd(app); Thread.sleep(200); AdManager.cachedRewardedAd.value == null }
        until { text(R.string.action_emergency_time).isShown() }
        click(text(R.string.action_emergency_time))
        until { "تبلیغی آماده نیست".isShown() }
        // Emergency time gives 5 minutes: 900 + 300 = 1200 seconds saved.
        watchAndClaim(5)
        until { saved() == 900L + 5 * 60 }
        // No ad was shown, so none of the app's own rewarded-video events may be reported.
        assertTrue(server.events.none { it.startsWith("own vpn_rewarded_video") })
    }
}
