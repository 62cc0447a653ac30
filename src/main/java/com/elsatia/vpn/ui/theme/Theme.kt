/*
 * Builds the app's single dark Material 3 theme. The colour constants feed a dark colour scheme,
 * and the Vazirmatn family is laid over six of Material's default text styles. Screens wrapped in
 * FreedomVPNTheme read both through MaterialTheme, so any colour or style not set here falls back
 * to Material's dark defaults.
 */
package com.elsatia.vpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.elsatia.vpn.R

// The same colours as res/values/colors.xml
val bgDark = Color(0xFF0B1120)
val surfaceDark = Color(0xFF162033)
val cardBorder = Color(0xFF2A3A55)
/**
 * Serves as the scheme's primary colour, so primary buttons take this green, with bgDark as the
 * text on them.
 */
val accentConnected = Color(0xFF10B981)
val accentConnecting = Color(0xFFF59E0B)
val accentExpired = Color(0xFFEF4444)
val textPrimary = Color(0xFFF1F5F9)
val textSecondary = Color(0xFF94A3B8)

/**
 * Four weights, each from its own font resource; a request for another weight gets the nearest of
 * these through Compose's font matching.
 */
val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold)
)

/**
 * Only the font family is swapped below, so sizes, line heights and weights stay Material's
 * defaults.
 */
private val baseTypography = Typography()

private fun TextStyle.vazirmatn() = copy(fontFamily = Vazirmatn)

@Composable
fun FreedomVPNTheme(content: @Composable () -> Unit) {
    // Styles not listed, such as the display and headline ones, keep the default font of
    // Typography() rather than Vazirmatn.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accentConnected,
            background = bgDark,
            surface = surfaceDark,
            onPrimary = bgDark,
            onBackground = textPrimary,
            onSurface = textPrimary
        ),
        typography = Typography(
            titleLarge = baseTypography.titleLarge.vazirmatn(),
            titleMedium = baseTypography.titleMedium.vazirmatn(),
            bodyLarge = baseTypography.bodyLarge.vazirmatn(),
            bodyMedium = baseTypography.bodyMedium.vazirmatn(),
            bodySmall = baseTypography.bodySmall.vazirmatn(),
            labelLarge = baseTypography.labelLarge.vazirmatn()
        ),
        content = content
    )
}
