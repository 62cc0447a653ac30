/*
 * Checks where the server list comes from and how the choice is kept. The backend's list is used
 * and kept when the backend goes down, and a manual choice survives an activity restart. Switching
 * back to auto picks nl-ams-1.
 */
package com.elsatia.vpn

import com.elsatia.vpn.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test

class ServersTest : AppTest() {
    private val auto = "اتصال هوشمند"

    @Test
    fun listComesFromTheBackendAndTheBuiltInNodeStaysWhenItIsDown() {
        launch()
        until { viewModel.serverList.value.size == 3 && viewModel.sponsoredAd.value.id == "promo_shop" }
        assertEquals("nl-ams-1", viewModel.currentServer.value.id)

        // The port is kept so the replacement server below listens at the same address the system
        // properties already hold.
        val port = server.url.substringAfterLast(':').toInt()
        server.stop()
        try {
            viewModel.loadServerData()
            // With the backend stopped, the sponsored ad changes from promo_shop to promo_1, while
            // the list keeps its three nodes.
            until { viewModel.sponsoredAd.value.id == "promo_1" }
            assertEquals(3, viewModel.serverList.value.size)
            scenario.close()
            launch()
            // After a fresh launch with no backend, the current server is de-default.
            assertEquals("de-default", viewModel.currentServer.value.id)
        } finally {
            // Runs even if an assertion fails, so later tests still get a server.
            server = StubServer(sample, port)
        }
    }

    @Test
    fun aChosenServerIsShownAndKeptAndAutoPicksTheBestScored() {
        launch()
        until { viewModel.serverList.value.size == 3 }
        click(auto)
        until { "هلند - آمستردام".isShown() && "فنلاند - هلسینکی".isShown() && "آلمان - فرانکفورت".isShown() }
        click("فنلاند - هلسینکی")
        until { !auto.isShown() && "فنلاند - هلسینکی".isShown() }
        scenario.close()

        launch()
        until { viewModel.serverList.value.size == 3 && "فنلاند - هلسینکی".isShown() }
        assertEquals(false, viewModel.isAutoMode.value)
        click("فنلاند - هلسینکی")
        until { "هلند - آمستردام".isShown() }
        click(auto)
        until { viewModel.isAutoMode.value }
        // Back in auto mode, the pick is nl-ams-1, the same as on a first launch.
        assertEquals("nl-ams-1", viewModel.currentServer.value.id)
    }
}
