/*
 * Shows the time card with the time left and a button for getting more. While a session is
 * Connected it shows the service's live count, and otherwise the banked seconds. The button label
 * and colour depend on whether a rewarded ad is ready, but the click is passed straight to the
 * caller.
 */
package com.elsatia.vpn.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsatia.vpn.R
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.accentConnecting
import com.elsatia.vpn.ui.theme.bgDark
import com.elsatia.vpn.ui.theme.cardBorder
import com.elsatia.vpn.ui.theme.surfaceDark
import com.elsatia.vpn.ui.theme.textPrimary
import com.elsatia.vpn.ui.theme.textSecondary

/**
 * The time left: live while connected, else the banked seconds; its button opens the rewarded video,
 * or the emergency time when no ad is ready.
 */
@Composable
fun TimeBankCard(
    vpnState: VpnState,
    savedRemainingSeconds: Long,
    isRewardedAdReady: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Negative banked values are shown as zero. The live count from a Connected state is used as
    // it is.
    val seconds = (vpnState as? VpnState.Connected)?.remainingSeconds ?: savedRemainingSeconds.coerceAtLeast(0L)
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = surfaceDark,
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "⏱ زمان باقی‌مانده",
                    color = textSecondary,
                    fontSize = 12.sp,
                    style = MaterialTheme.typography.bodySmall
                )
                // Formats as hours, minutes and seconds. For example, 3725 seconds shows as
                // 01:02:05.
                Text(
                    text = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60),
                    color = textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // The button uses the accent colour when an ad is ready, and the connecting colour for
            // emergency time.
            Button(
                onClick = onClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isRewardedAdReady) accentConnected else accentConnecting,
                    contentColor = bgDark
                )
            ) {
                Text(
                    text = stringResource(if (isRewardedAdReady) R.string.action_add_time else R.string.action_emergency_time),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}
