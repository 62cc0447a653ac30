/*
 * Shows a tappable image banner ad inside a translucent, bordered card that fades in only when the
 * banner data has an image URL. When a non-blank impression token appears, it is passed once to
 * onImpression. A tap sends the click token to onClick and then opens the banner's target link.
 * Coil loads the image, with a spinner while it loads and nothing shown if the load fails.
 */
package com.elsatia.vpn.ads

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.elsatia.vpn.data.model.BannerAdData
import com.elsatia.vpn.ui.components.openLink
import com.elsatia.vpn.ui.theme.cardBorder
import com.elsatia.vpn.ui.theme.surfaceDark

// ─────────────────────────────────────────────────────────────────────────────
// Banner Ad Widget
// Полупрозрачный фон + тонкая граница вокруг баннера.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun BannerAdView(
    banner: BannerAdData?,
    onImpression: (token: String) -> Unit,
    onClick: (token: String) -> Unit,
    modifier: Modifier = Modifier
) {
        // A null banner gives a null imageUrl, which counts as blank, so the card stays hidden.
        AnimatedVisibility(
        visible = !banner?.imageUrl.isNullOrBlank(),
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The content block can still compose during the fade-out after banner has become null, so
        // it returns early instead of failing.
        val resolvedBanner = banner ?: return@AnimatedVisibility
        val context = LocalContext.current
        val creativeId = resolvedBanner.creativeId
        val bannerImpressionToken = resolvedBanner.impressionToken

        // Reset the "sent" flag whenever a different creative or token is shown
        val isImpressionSent = remember(creativeId, bannerImpressionToken) { mutableStateOf(false) }
        // Because the flag is set before the callback runs, a repeated launch for the same
        // remembered state reports nothing. A blank or null token never reports.
        LaunchedEffect(bannerImpressionToken) {
            if (!bannerImpressionToken.isNullOrBlank() && !isImpressionSent.value) {
                isImpressionSent.value = true
                onImpression(bannerImpressionToken)
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clickable {
                    // A blank click token skips the onClick report, but the link below still
                    // opens.
                    if (resolvedBanner.clickToken.isNotBlank()) {
                        onClick(resolvedBanner.clickToken)
                    }
                    // A null or blank targetUrl falls back to a fixed address, so a tap always
                    // opens some link.
                    val target = resolvedBanner.targetUrl
                        ?.takeIf { it.isNotBlank() }
                        ?: "https://news.example/channel"
                    openLink(context, target)
                },
                shape = RoundedCornerShape(12.dp),
                color = surfaceDark.copy(alpha = 0.7f),
                border = BorderStroke(1.dp, cardBorder.copy(alpha = 0.45f))
        ) {
            // Disk and memory caching let recompositions and later displays reuse the loaded
            // image.
            val bannerRequest = ImageRequest.Builder(context)
                .data(resolvedBanner.imageUrl)
                .crossfade(true)
                .diskCachePolicy(CachePolicy.ENABLED)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .build()

            // The empty error slot leaves only the bordered surface on a failed load. A null title
            // uses a fixed content description.
            SubcomposeAsyncImage(
                model             = bannerRequest,
                contentDescription = resolvedBanner.title ?: "Home Banner Ad",
                modifier          = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)),
                loading           = { CircularProgressIndicator() },
                error             = { },
                contentScale      = ContentScale.FillWidth
            )
        }
    }
}
