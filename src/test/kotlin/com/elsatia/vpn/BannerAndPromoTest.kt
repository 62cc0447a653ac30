/*
 * Checks that the home banner ad and the backend's promo are reported correctly. An impression is
 * sent once per issued token, even as time passes. A click is reported both as the app's own event
 * and with the network's click token, and the target opens as an activity.
 */
package com.elsatia.vpn

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BannerAndPromoTest : AppTest() {
    @Test
    fun theBannerReportsOneImpressionPerTokenAndItsClick() {
        launch()
        until { viewModel.homeBannerAd.value != null }
        val banner = viewModel.homeBannerAd.value!!
        until { server.events.contains("impression ${banner.impressionToken}") }
        // Two more seconds pass, so any repeated impression would show in the counts below.
        tick(2)
        assertEquals(1, server.events.count { it == "own home_banner impression" })
        assertEquals(1, server.events.count { it == "impression ${banner.impressionToken}" })

        // The banner is found by its title, which serves as its content description.
        compose.onNodeWithContentDescription(banner.title!!).performClick()
        until { server.events.containsAll(listOf("own home_banner click", "click ${banner.clickToken}")) }
        // The click must also start an activity whose data is the banner's target URL.
        assertEquals(banner.targetUrl, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun thePromoFromTheBackendIsShownAndItsClickRecordedAndOpened() {
        launch()
        until { "فروشگاه الساتیا".isShown() }
        click("فروشگاه الساتیا")
        // The promo click is reported with the promo's id before its link opens.
        until { server.events.contains("promo-click promo_shop") }
        assertEquals("https://shop.elsatia.example/offer", shadowOf(app).nextStartedActivity.dataString)
    }
}
