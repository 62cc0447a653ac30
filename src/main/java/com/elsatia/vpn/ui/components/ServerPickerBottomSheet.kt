/*
 * Shows a bottom sheet for choosing a server. The smart auto option is always the first row,
 * followed by one row per server with its ping. Choosing any row first calls the selection
 * callback, then closes the sheet. PickerRow draws each row and adds a check mark to the current
 * choice.
 */
package com.elsatia.vpn.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsatia.vpn.data.model.ServerNode
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.surfaceDark
import com.elsatia.vpn.ui.theme.textPrimary
import com.elsatia.vpn.ui.theme.textSecondary

/**
 * Smart auto mode or one server; the current choice carries a check mark, and a tap closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerPickerBottomSheet(
    servers: List<ServerNode>,
    currentServer: ServerNode,
    isAutoMode: Boolean,
    onAutoModeSelected: () -> Unit,
    onServerSelected: (ServerNode) -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surfaceDark) {
        LazyColumn(modifier = Modifier.padding(bottom = 24.dp)) {
            // The auto row is always first and uses the accent colour for its name.
            item {
                PickerRow(icon = "⚡", name = "اتصال هوشمند", detail = null, selected = isAutoMode, highlight = true) {
                    onAutoModeSelected()
                    onDismiss()
                }
            }
            // Keys are the node ids, so they must be unique: LazyColumn throws on duplicate keys.
            items(servers, key = { it.id }) { node ->
                PickerRow(
                    icon = node.flagEmoji,
                    name = node.name,
                    detail = "${node.pingMs}ms",
                    selected = !isAutoMode && node.id == currentServer.id
                ) {
                    onServerSelected(node)
                    onDismiss()
                }
            }
        }
    }
}

/**
 * A single row with icon text, a name that stretches to fill the width, an optional detail and an
 * optional check mark.
 */
@Composable
private fun PickerRow(
    icon: String,
    name: String,
    detail: String?,
    selected: Boolean,
    highlight: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = icon, fontSize = 18.sp)
        Spacer(modifier = Modifier.width(12.dp))
        // The weight pushes the detail and the check mark to the far edge.
        Text(
            text = name,
            color = if (highlight) accentConnected else textPrimary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        // The detail is null only for the auto row, which therefore shows no ping.
        if (detail != null) Text(text = detail, color = textSecondary, fontSize = 12.sp)
        if (selected) {
            Spacer(modifier = Modifier.width(8.dp))
            Icon(imageVector = Icons.Default.Check, contentDescription = "Selected", tint = accentConnected)
        }
    }
}
