/*
 * Shows the rewarded video dialog. When no ad is ready, it offers emergency time instead. It
 * reports the ad's impression once per token, then counts down before the claim button appears.
 * When the countdown ends, the button grants 15 minutes after an ad, or 5 minutes of emergency
 * time. Taps on the video report the click and open the ad's link through openLink. The minutes
 * are passed to onRewardEarned, and what they are applied to is up to the caller.
 */
package com.elsatia.vpn.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.elsatia.vpn.R
import com.elsatia.vpn.data.model.RewardedAdData
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.accentConnecting
import com.elsatia.vpn.ui.theme.bgDark
import com.elsatia.vpn.ui.theme.surfaceDark
import com.elsatia.vpn.ui.theme.textPrimary
import com.elsatia.vpn.ui.theme.textSecondary
import kotlinx.coroutines.delay

/**
 * Minutes granted when an ad was shown.
 */
private const val REWARD_MINUTES = 15L
/**
 * Minutes granted when no ad was ready.
 */
private const val EMERGENCY_MINUTES = 5L

/**
 * Plays the cached rewarded video (or, with no ad ready, offers emergency time), counts down and
 * then lets the user claim the reward.
 */
@Composable
fun RewardedVideoDialog(
    cachedAd: RewardedAdData?,
    countdownSeconds: Long,
    onImpressionLogged: (token: String) -> Unit,
    onAdClicked: (token: String) -> Unit,
    onRewardEarned: (minutes: Long) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on cachedAd, so a different ad restarts the countdown from countdownSeconds.
    var secondsLeft by remember(cachedAd) { mutableLongStateOf(countdownSeconds) }
    // Keyed on the impression token, so a new token is reported again, while recomposition never
    // reports the same one twice.
    var impressionSent by remember(cachedAd?.impressionToken) { mutableStateOf(false) }

    // Restarts when the ad changes. The impression is logged before the countdown, and the
    // countdown also runs when there is no ad.
    LaunchedEffect(cachedAd) {
        val token = cachedAd?.impressionToken
        if (!token.isNullOrBlank() && !impressionSent) {
            impressionSent = true
            onImpressionLogged(token)
        }
        // For example, with countdownSeconds = 5 the claim button appears after about 5 seconds. A
        // value of 0 or less shows it at once.
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft--
        }
    }

    // Dismissing the dialog does not grant any reward.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = surfaceDark) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (cachedAd != null) {
                    // A tap on the video or its title is the ad's click.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.clickable {
                            // Reports the click with the ad's click token, or an empty string if
                            // there is none, then opens the target link. A blank link opens
                            // nothing.
                            onAdClicked(cachedAd.clickToken.orEmpty())
                            openLink(context, cachedAd.targetUrl)
                        }
                    ) {
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    // Plays the cached local file when there is one, and otherwise
                                    // streams from videoUrl.
                                    val source = cachedAd.localPath ?: cachedAd.videoUrl
                                    if (cachedAd.localPath != null) setVideoPath(source) else setVideoURI(Uri.parse(source))
                                    // Looping keeps the video playing for however long the
                                    // countdown lasts.
                                    setOnPreparedListener { it.isLooping = true }
                                    start()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp)
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(text = cachedAd.title.orEmpty(), color = textPrimary, style = MaterialTheme.typography.titleMedium)
                    }
                } else {
                    Text(
                        text = stringResource(R.string.action_emergency_time),
                        color = accentConnecting,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = "تبلیغی آماده نیست؛ $EMERGENCY_MINUTES دقیقه زمان اضطراری بگیرید.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                if (secondsLeft > 0) {
                    Text(text = "$secondsLeft", color = textSecondary, style = MaterialTheme.typography.titleMedium)
                } else {
                    val minutes = if (cachedAd != null) REWARD_MINUTES else EMERGENCY_MINUTES
                    // The reward is reported before the dialog closes.
                    Button(
                        onClick = {
                            onRewardEarned(minutes)
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = accentConnected, contentColor = bgDark)
                    ) {
                        Text(text = "دریافت $minutes دقیقه", fontWeight = FontWeight.Bold)
                    }
                }
                // Closing stays available during the countdown, but the reward is then lost.
                TextButton(onClick = onDismiss) {
                    Text(text = "بستن", color = textSecondary)
                }
            }
        }
    }
}
