/*
 * Shows the backend's sponsored promo card and holds openLink, the shared helper for opening ad
 * and promo links. A click first reports the promo through onAdClicked, then opens its actionUrl
 * in a browser. An inactive promo emits nothing, and the image shows only when the promo has an
 * image URL.
 */
package com.elsatia.vpn.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.elsatia.vpn.data.model.SponsoredAd
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.bgDark
import com.elsatia.vpn.ui.theme.cardBorder
import com.elsatia.vpn.ui.theme.surfaceDark
import com.elsatia.vpn.ui.theme.textPrimary
import com.elsatia.vpn.ui.theme.textSecondary

/**
 * Opens an ad's or a promo's link in the browser, in a new task since the context may not be an
 * Activity; a blank link opens nothing.
 */
internal fun openLink(context: Context, url: String?) {
    // A null or blank link opens nothing and logs nothing.
    if (url.isNullOrBlank()) return
    try {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Failures such as a device with no browser are caught and logged, so a tap never crashes
        // the app.
        Log.e("openLink", "Cannot open link: $url", e)
    }
}

/**
 * The sponsored promo from the backend; an inactive promo shows nothing. A click is reported and
 * opens the promo's link when it has one.
 */
@Composable
fun SponsoredAdCard(
    sponsoredAd: SponsoredAd,
    onAdClicked: (SponsoredAd) -> Unit,
    modifier: Modifier = Modifier
) {
    // An inactive promo returns before any layout is emitted, so it takes no space on screen.
    if (!sponsoredAd.isActive) return
    val context = LocalContext.current
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                // The click is reported before the link opens, so the report is made even if no
                // browser is found.
                onAdClicked(sponsoredAd)
                openLink(context, sponsoredAd.actionUrl)
            },
        shape = RoundedCornerShape(16.dp),
        color = surfaceDark,
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The clip comes before the background, so the badge is drawn with rounded corners.
            Text(
                text = sponsoredAd.badge,
                color = bgDark,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(accentConnected)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
            // A blank imageUrl skips both the image and its spacer. Coil loads the image
            // asynchronously.
            if (sponsoredAd.imageUrl.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                AsyncImage(
                    model = sponsoredAd.imageUrl,
                    contentDescription = sponsoredAd.title,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = sponsoredAd.title,
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = sponsoredAd.description,
                color = textSecondary,
                fontSize = 12.sp,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The button text is plain text, because the whole card is the tap target.
            Text(
                text = sponsoredAd.buttonText,
                color = accentConnected,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
