/*
 * Shows an alert that explains how the VPN handles device traffic, before the app asks for system
 * VPN consent.
 */
package com.elsatia.vpn.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elsatia.vpn.R
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.surfaceDark
import com.elsatia.vpn.ui.theme.textPrimary
import com.elsatia.vpn.ui.theme.textSecondary

/**
 * Says what the VPN does with the device's traffic before the system's VPN consent is asked for.
 */
@Composable
fun ProminentDisclosureDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    // There is only a confirm button. Tapping outside the dialog or pressing back calls onDismiss,
    // which leaves consent unrequested.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceDark,
        title = { Text(stringResource(R.string.disclosure_title), color = textPrimary) },
        text = { Text(stringResource(R.string.disclosure_message), color = textSecondary) },
        confirmButton = {
            TextButton(onClick = onAccept) {
                Text(stringResource(R.string.disclosure_accept), color = accentConnected)
            }
        }
    )
}
