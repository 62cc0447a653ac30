/*
 * Shows the Compose main screen and connects it to the system's VPN consent flow. The
 * activity-scoped MainViewModel is passed to MainScreen. Every path that ends with consent granted
 * calls connectVpn on that same view model.
 */
package com.elsatia.vpn

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.elsatia.vpn.ui.MainScreen
import com.elsatia.vpn.ui.MainViewModel
import com.elsatia.vpn.ui.theme.FreedomVPNTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    // The system's VPN consent: a yes goes straight on to the connection.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) viewModel.connectVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FreedomVPNTheme {
                // VpnService.prepare returns null when this app already holds VPN consent, so the
                // connection starts at once. Otherwise the returned intent opens the system
                // dialog, and vpnPermission connects only if the user accepts it.
                MainScreen(
                    viewModel = viewModel,
                    onRequestVpnPermission = {
                        val consent = VpnService.prepare(this)
                        if (consent != null) vpnPermission.launch(consent) else viewModel.connectVpn()
                    }
                )
            }
        }
    }
}
