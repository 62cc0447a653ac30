/*
 * Draws a compact, rounded, tappable pill that shows either the auto-mode label or the chosen
 * server's flag and name, followed by a colored ping dot, the ping value in milliseconds and a
 * dropdown arrow. Everything it shows comes from the server and isAutoMode parameters. Taps are
 * passed straight to the caller through onClick, and the card keeps no state of its own.
 */
package com.elsatia.vpn.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsatia.vpn.data.model.ServerNode
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.accentConnecting
import com.elsatia.vpn.ui.theme.accentExpired
import com.elsatia.vpn.ui.theme.cardBorder
import com.elsatia.vpn.ui.theme.surfaceDark
import com.elsatia.vpn.ui.theme.textPrimary
import com.elsatia.vpn.ui.theme.textSecondary

/**
 * The server's ping is shown in both modes. The flag and name are hidden in auto mode, but the
 * ping of whatever node is passed in still appears.
 */
@Composable
fun ServerCard(
    server: ServerNode,
    isAutoMode: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val compactShape = RoundedCornerShape(24.dp)

    // The click handler is chained onto the caller's modifier, so the whole rounded surface reacts
    // to taps, padding included. The border switches to a half-transparent connected accent in
    // auto mode so that mode stands out without changing the layout.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = compactShape,
        color = surfaceDark.copy(alpha = 0.85f),
        border = BorderStroke(
            width = 1.dp,
            color = if (isAutoMode) accentConnected.copy(alpha = 0.5f) else cardBorder.copy(alpha = 0.6f)
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Auto mode swaps the flag and name for a bolt glyph and a fixed label tinted with
            // accentConnected.
            if (isAutoMode) {
                Text(
                    text = "⚡",
                    fontSize = 15.sp
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "اتصال هوشمند",
                    color = accentConnected,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                Text(
                    text = server.flagEmoji,
                    fontSize = 16.sp
                )
                Spacer(modifier = Modifier.width(7.dp))
                Text(
                    text = server.name,
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            
            // This gap sits after both branches, so the ping section starts at the same offset
            // from whichever label was drawn.
            Spacer(modifier = Modifier.width(8.dp))
            
            // Ping visual indicator
            val indicatorColor = if (server.pingMs < 80) accentConnected else if (server.pingMs < 160) accentConnecting else accentExpired
            // The dot color uses two thresholds on pingMs. Below 80 gives accentConnected, 80 to
            // 159 gives accentConnecting, and 160 or more gives accentExpired. For example, 120 ms
            // picks accentConnecting, and 0 or any negative value falls into the green case.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(indicatorColor)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The raw ping value is printed with "ms" appended and no rounding or unit change, so
            // 42 becomes "42ms".
            Text(
                text = "${server.pingMs}ms",
                color = textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal
            )
            
            Spacer(modifier = Modifier.width(6.dp))
            // The arrow is only a visual hint that tapping opens a server choice. The tap itself
            // is handled by the Surface, and the content description gives screen readers a name
            // for it.
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "Select Server",
                modifier = Modifier.size(16.dp),
                tint = textSecondary.copy(alpha = 0.7f)
            )
        }
    }
}
