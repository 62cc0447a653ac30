/*
 * MainScreen renders the VPN home screen and routes each user action to the ViewModel or to the
 * caller's permission callback. It collects the ViewModel's flows into Compose state and keeps
 * three local flags that decide whether the rewarded-video dialog, the disclosure dialog or the
 * server picker is drawn. A tap on the connection button is resolved in a fixed order: current
 * connection state first, then the saved time balance, then whether the disclosure was accepted,
 * and only then onRequestVpnPermission. The autoConnectAfterReward flag on the ViewModel is set
 * true or false just before the video dialog opens, depending on which path opened it.
 */
package com.elsatia.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsatia.vpn.R
import com.elsatia.vpn.ads.AdManager
import com.elsatia.vpn.ads.BannerAdView
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.ui.components.ConnectionButton
import com.elsatia.vpn.ui.components.connectionStateColor
import com.elsatia.vpn.ui.components.ProminentDisclosureDialog
import com.elsatia.vpn.ui.components.RewardedVideoDialog
import com.elsatia.vpn.ui.components.ServerCard
import com.elsatia.vpn.ui.components.ServerPickerBottomSheet
import com.elsatia.vpn.ui.components.SponsoredAdCard
import com.elsatia.vpn.ui.components.TimeBankCard
import com.elsatia.vpn.ui.theme.accentConnected
import com.elsatia.vpn.ui.theme.bgDark
import com.elsatia.vpn.ui.theme.textPrimary

/**
 * MergoVpn Ana Sayfa Ekranı.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onRequestVpnPermission: () -> Unit,
    modifier: Modifier = Modifier
) {
    // ViewModel durumlarını topluyoruz
    val vpnState by viewModel.vpnState.collectAsState()
    // Each collectAsState call recomposes this screen whenever its flow emits.
    // savedRemainingSeconds is the balance the button and disclosure paths compare against zero.
    val currentServer by viewModel.currentServer.collectAsState()
    val serverList by viewModel.serverList.collectAsState()
    val isAutoMode by viewModel.isAutoMode.collectAsState()
    val sponsoredAd by viewModel.sponsoredAd.collectAsState()
    val isDisclosureAccepted by viewModel.isDisclosureAccepted.collectAsState()
    val isRewardedAdReady by viewModel.isRewardedAdReady.collectAsState()
    // cachedRewardedAd is passed straight to the video dialog, while isRewardedAdReady is only
    // handed to the time bank card.
    val cachedRewardedAd by viewModel.cachedRewardedAd.collectAsState()
    val homeBannerAd by viewModel.homeBannerAd.collectAsState()
    val savedRemainingSeconds by viewModel.savedRemainingSeconds.collectAsState()

    // These flags live only in remember, not in the ViewModel, so they reset to false if this
    // composable leaves composition or the activity is recreated.
    var showDisclosureDialog by remember { mutableStateOf(false) }
    var showServerPicker by remember { mutableStateOf(false) }
    var showRewardedVideoDialog by remember { mutableStateOf(false) }

    // Süre bittiğinde (Expired) ödüllü video dialogunu otomatik bağlanma ile açıyoruz.
    LaunchedEffect(vpnState) {
        // The effect reruns only when vpnState changes. Staying in Expired does not reopen the
        // dialog after it is dismissed, but each new transition into Expired does. The
        // auto-connect flag is set before the dialog is shown.
        if (vpnState is VpnState.Expired) {
            viewModel.autoConnectAfterReward = true
            showRewardedVideoDialog = true
        }
    }

    // Ödüllü video gösterim dialog'u (onRewardEarned ile süre ekleniyor)
    if (showRewardedVideoDialog) {
        // The countdown is fixed at 15 seconds. Impressions and clicks are logged under the
        // rewarded-video placement. Dismissing both hides the dialog and clears
        // autoConnectAfterReward, so a dialog that was closed leaves no auto-connect request
        // pending.
        RewardedVideoDialog(
            cachedAd = cachedRewardedAd,
            countdownSeconds = 15L,
            onImpressionLogged = { token -> viewModel.trackAdImpression(token, AdManager.PLACEMENT_REWARDED_VIDEO) },
            onAdClicked = { token -> viewModel.trackAdClick(token, AdManager.PLACEMENT_REWARDED_VIDEO) },
            onRewardEarned = { minutes ->
                viewModel.onRewardEarned(minutes)
            },
            onDismiss = {
                showRewardedVideoDialog = false
                viewModel.autoConnectAfterReward = false
            }
        )
    }

    // Google Play Usage Policies Prominent Disclosure dialogu
    if (showDisclosureDialog) {
        // Accepting first records acceptance, then chooses the next step from the balance. With 0
        // or fewer seconds saved, it starts the reward flow with auto-connect on. Otherwise it
        // goes straight to the system VPN permission request. Dismissing only hides the dialog, so
        // isDisclosureAccepted stays false and a later tap can show it again.
        ProminentDisclosureDialog(
            onAccept = {
                showDisclosureDialog = false
                viewModel.onDisclosureAccepted()
                // Eğer bankadaki süre sıfırsa, izin onayından hemen sonra "Reward-to-Connect" işletiyoruz (AutoConnect aktif!)
                if (savedRemainingSeconds <= 0) {
                    viewModel.autoConnectAfterReward = true
                    viewModel.preloadRewardedAd()
                    showRewardedVideoDialog = true
                } else {
                    onRequestVpnPermission()
                }
            },
            onDismiss = {
                showDisclosureDialog = false
            }
        )
    }

    // Sunucu seçimi BottomSheet aracı
    if (showServerPicker) {
        // Selections go to the ViewModel. The sheet stays open until onDismiss clears
        // showServerPicker, because the selection callbacks do not reset that flag here.
        ServerPickerBottomSheet(
            servers = serverList,
            currentServer = currentServer,
            isAutoMode = isAutoMode,
            onAutoModeSelected = { viewModel.selectAutoMode() },
            onServerSelected = { viewModel.selectServer(it) },
            onDismiss = { showServerPicker = false }
        )
    }

    // The banner sits in the Scaffold's bottom bar. innerPadding is applied to the scrolling
    // column so its content is not drawn under the banner.
    Scaffold(
        bottomBar = {
            // Alt banner reklam alanı
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bgDark)
                    .navigationBarsPadding()
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // The banner is tracked under the home-banner placement, separate from the
                // rewarded-video placement used by the dialog above.
                BannerAdView(
                    banner = homeBannerAd,
                    onImpression = { token -> viewModel.trackAdImpression(token, AdManager.PLACEMENT_HOME_BANNER) },
                    onClick = { token -> viewModel.trackAdClick(token, AdManager.PLACEMENT_HOME_BANNER) }
                )
            }
        },
        containerColor = bgDark
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(10.dp))

            // App Header Title
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_mergo_logo),
                    contentDescription = "MergoVpn Logo",
                    modifier = Modifier.size(34.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The title is split into two Text calls so that "VPN" can use the accent color
                // while "Mergo" uses the primary text color.
                Text(
                    text = "Mergo",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "VPN",
                    color = accentConnected,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleLarge
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Sunucu Seçim Kartı
            ServerCard(
                server = currentServer,
                isAutoMode = isAutoMode,
                onClick = { showServerPicker = true }
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Bağlantı Durum Renkleri ve Metni
            val statusColor = connectionStateColor(vpnState)
            // Any state not matched here falls back to the disconnected label. statusColor comes
            // from connectionStateColor, so the dot and the label always share one color.
            val statusText = when (vpnState) {
                is VpnState.Connected -> stringResource(R.string.status_connected)
                is VpnState.Connecting -> stringResource(R.string.status_connecting)
                is VpnState.Disconnecting -> stringResource(R.string.status_disconnecting)
                is VpnState.Expired -> stringResource(R.string.status_time_expired)
                else -> stringResource(R.string.status_disconnected)
            }

            // Durum göstergesi
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(statusColor)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = statusText,
                    color = statusColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Bağlantı Butonu
            ConnectionButton(
                vpnState = vpnState,
                onClick = {
                    when {
                        // The branches are checked top to bottom and the first match wins. For
                        // example, Expired with 300 saved seconds still goes to the reward branch,
                        // because Expired is tested before the balance. A disconnected state with
                        // 0 seconds goes to the reward branch even if the disclosure was never
                        // accepted.
                        vpnState is VpnState.Connected -> {
                            viewModel.disconnectVpn()
                        }
                        // A tap while Connecting cancels through the same disconnectVpn call as
                        // Connected. A tap while Disconnecting matches none of the state branches
                        // and falls through to the balance and disclosure checks below.
                        vpnState is VpnState.Connecting -> {
                            viewModel.disconnectVpn()
                        }
                        vpnState is VpnState.Expired -> {
                            // Saniye bitti, tekrar bağlanmak isteyince seamless reward zinciri başlatıyoruz
                            viewModel.autoConnectAfterReward = true
                            viewModel.preloadRewardedAd()
                            showRewardedVideoDialog = true
                        }
                        // This branch is reached only when the state is not Connected, Connecting
                        // or Expired. A zero or negative balance starts the reward flow with
                        // auto-connect on, before any disclosure or permission step.
                        savedRemainingSeconds <= 0 -> {
                            // Süre hiç yok: Seamless video zinciri başlar
                            viewModel.autoConnectAfterReward = true
                            viewModel.preloadRewardedAd()
                            showRewardedVideoDialog = true
                        }
                        // This branch is reached only with a positive balance. Accepting the
                        // disclosure then continues to onRequestVpnPermission through the dialog's
                        // onAccept above, so the permission request is not triggered directly from
                        // here.
                        !isDisclosureAccepted -> {
                            // İzin prominent disclosure uyarısı
                            showDisclosureDialog = true
                        }
                        else -> {
                            // Olağan VPN izin diyalogu
                            onRequestVpnPermission()
                        }
                    }
                }
            )

            // Sponsored card clicks go to onSponsoredAdClicked with the ad object itself, not to
            // the token-based trackAdClick used by the banner and the rewarded video.
            Spacer(modifier = Modifier.height(20.dp))

            // Sponsorlu reklam kartı
            SponsoredAdCard(
                sponsoredAd = sponsoredAd,
                onAdClicked = { ad -> viewModel.onSponsoredAdClicked(ad) }
            )

            // The time bank card opens the same video dialog but sets autoConnectAfterReward to
            // false. The Expired and zero-balance paths set it to true.
            Spacer(modifier = Modifier.height(12.dp))

            // Zaman Bankası Kartı
            TimeBankCard(
                vpnState = vpnState,
                savedRemainingSeconds = savedRemainingSeconds,
                isRewardedAdReady = isRewardedAdReady,
                onClick = {
                    // Kart üzerinden izlenen ödül otomatik bağlantı tetiklemesin
                    viewModel.autoConnectAfterReward = false
                    viewModel.preloadRewardedAd()
                    showRewardedVideoDialog = true
                }
            )

            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
