/*
 * Draws the large round connect/disconnect button and decides the colour shown for each connection
 * state. connectionStateColor maps a VpnState to a theme colour, and the button uses it for both
 * its border and its contents. The click is passed straight to the caller, which decides what a
 * tap means in each state.
 */
package com.elsatia.vpn.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsatia.vpn.R
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.accentConnecting
import com.elsatia.vpn.ui.theme.accentExpired
import com.elsatia.vpn.ui.theme.surfaceDark
import com.elsatia.vpn.ui.theme.textSecondary

/** The colour of a connection state, shared by the big button and MainScreen's status line. */
fun connectionStateColor(vpnState: VpnState): Color = when (vpnState) {
    is VpnState.Connected -> accentConnected
    is VpnState.Connecting -> accentConnecting
    is VpnState.Expired -> accentExpired
    else -> textSecondary
}

/**
 * The big round button, coloured by state like MainScreen's status line.
 */
@Composable
fun ConnectionButton(
    vpnState: VpnState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same colour is used for the border, the icon and the label, so the whole button changes
    // together with the state.
    val color = connectionStateColor(vpnState)
    // A session still Connecting already shows the disconnect label, the same as a Connected one.
    val label = when (vpnState) {
        is VpnState.Connected, is VpnState.Connecting -> stringResource(R.string.action_disconnect)
        else -> stringResource(R.string.action_connect)
    }
    // Passing onClick to Surface makes the whole 170 dp circle the tap target.
    Surface(
        onClick = onClick,
        modifier = modifier.size(170.dp),
        shape = CircleShape,
        color = surfaceDark,
        border = BorderStroke(4.dp, color)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon has no content description because the label below it carries the
                // meaning.
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    tint = color,
                    modifier = Modifier.size(44.dp)
                )
                Text(
                    text = label,
                    color = color,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
