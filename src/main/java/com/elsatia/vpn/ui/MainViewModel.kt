/*
 * Exposes VPN, server, ad and log state to the UI and turns user actions into calls on the
 * service, ad manager and preferences. At start it preloads ads, restores the saved server choice
 * and loads server data. A collector on vpnState reloads data on Connected and may fail over on
 * Disconnected. failoverAttempts and lastAttemptedServerId are shared by connectVpn,
 * handleAutoFailover, disconnectVpn and that collector: connectVpn arms them, and Connected or
 * disconnectVpn clears them. Rewarded time goes to the running service, or else into saved
 * preferences, which can then start a connection.
 */
package com.elsatia.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elsatia.vpn.ads.AdManager
import com.elsatia.vpn.data.model.BannerAdData
import com.elsatia.vpn.data.model.RewardedAdData
import com.elsatia.vpn.data.model.ServerNode
import com.elsatia.vpn.data.model.SponsoredAd
import com.elsatia.vpn.data.network.ApiService
import com.elsatia.vpn.data.preferences.UserPreferences
import com.elsatia.vpn.service.CoreManager
import com.elsatia.vpn.service.VpnState
import com.elsatia.vpn.service.XrayVpnService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val userPreferences = UserPreferences(application)
    private val apiService = ApiService()

    val vpnState: StateFlow<VpnState> = XrayVpnService.vpnState
    
    val isDisclosureAccepted: StateFlow<Boolean> = userPreferences.isDisclosureAccepted
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Holds 900 until the preference flow first emits, so reading it right after construction
     * gives the default and not the stored value.
     */
    val savedRemainingSeconds: StateFlow<Long> = userPreferences.savedRemainingSeconds
        .stateIn(viewModelScope, SharingStarted.Eagerly, 900L)

    // Node Server State
    private val _serverList = MutableStateFlow<List<ServerNode>>(listOf(apiService.getDefaultGermanyNode()))
    val serverList: StateFlow<List<ServerNode>> = _serverList.asStateFlow()

    private val _isAutoMode = MutableStateFlow(true)
    val isAutoMode: StateFlow<Boolean> = _isAutoMode.asStateFlow()

    /**
     * Starts on the built-in default node and keeps it until loadServerData receives a non-empty
     * node list.
     */
    private val _currentServer = MutableStateFlow<ServerNode>(apiService.getDefaultGermanyNode())
    val currentServer: StateFlow<ServerNode> = _currentServer.asStateFlow()

    // Auto Failover Tracking
    private var failoverAttempts = 0
    /**
     * Lets handleAutoFailover skip the server that just failed. It is set on every connect and on
     * every failover switch.
     */
    private var lastAttemptedServerId: String? = null

    // Sponsored Ad State
    private val _sponsoredAd = MutableStateFlow<SponsoredAd>(apiService.getDefaultPromo())
    val sponsoredAd: StateFlow<SponsoredAd> = _sponsoredAd.asStateFlow()

    // Rewarded Ad State
    val isRewardedAdReady: StateFlow<Boolean> = AdManager.isRewardedAdReady
    
    // Cached Ad State
    val cachedRewardedAd: StateFlow<RewardedAdData?> = AdManager.cachedRewardedAd
    val homeBannerAd: StateFlow<BannerAdData?> = AdManager.homeBannerAd

    // Logs
    val logLines: StateFlow<List<String>> = CoreManager.logLines

    /**
     * The UI sets this before showing a rewarded ad. onRewardEarned reads it before its coroutine
     * and clears it only when it starts a connection.
     */
    var autoConnectAfterReward = false

    init {
        AdManager.preloadRewardedAd(application)
        AdManager.fetchHomeBanner(application)
        
        viewModelScope.launch {
            // Only the first stored value is read. A null value leaves auto mode at its initial
            // true, and loadServerData then settles the final mode.
            val savedId = userPreferences.selectedServerId.firstOrNull()
            if (savedId != null) {
                if (savedId == "auto" || savedId.isBlank()) {
                    _isAutoMode.value = true
                } else {
                    _isAutoMode.value = false
                }
            }
            loadServerData()
        }

        // Reload server data once a connection is established
        viewModelScope.launch {
            vpnState.collect { state ->
                if (state is VpnState.Connected) {
                    // Resetting to 0 means a later drop of a working connection does not fail
                    // over. Only disconnects between a connectVpn call and Connected can do so.
                    failoverAttempts = 0
                    AdManager.preloadRewardedAd(getApplication())
                    loadServerData()
                } else if (state is VpnState.Disconnected) {
                    // Auto-failover if connection drops unexpectedly on Auto Mode
                    if (failoverAttempts in 1..2 && _isAutoMode.value) {
                        // connectVpn sets attempts to 1, and each switch adds one. A failed
                        // connect can therefore trigger two failovers (at 1 and at 2) before 3
                        // falls outside the range.
                        handleAutoFailover()
                    }
                }
            }
        }
    }

    /**
     * The banner fetch is called directly, while the server fetch runs in a coroutine. An empty
     * node list keeps the previous list and current server, but the sponsored ad is still
     * replaced.
     */
    fun loadServerData() {
        AdManager.fetchHomeBanner(getApplication())
        viewModelScope.launch {
            val res = apiService.fetchServerData()
            if (res.nodes.isNotEmpty()) {
                _serverList.value = res.nodes
                
                // Determine active choice based on saved ID and Auto Mode setting
                val savedId = userPreferences.selectedServerId.firstOrNull() ?: "auto"
                
                // A missing saved id counts as "auto". A saved id that is not in the new list
                // falls back to auto mode without rewriting the stored preference.
                if (savedId == "auto") {
                    _isAutoMode.value = true
                    _currentServer.value = getOptimalServer(res.nodes)
                } else {
                    val selectedNode = res.nodes.find { it.id == savedId }
                    if (selectedNode != null) {
                        _isAutoMode.value = false
                        _currentServer.value = selectedNode
                    } else {
                        _isAutoMode.value = true
                        _currentServer.value = getOptimalServer(res.nodes)
                    }
                }
                _sponsoredAd.value = res.sponsoredAd
            } else {
                _sponsoredAd.value = res.sponsoredAd
            }
        }
    }

    // Standard AUTO SCORE Calculation: Optimal routing node selector
    fun getOptimalServer(nodes: List<ServerNode> = _serverList.value, excludeId: String? = null): ServerNode {
        val available = nodes.filter { it.id != excludeId }
        if (available.isEmpty()) return nodes.firstOrNull() ?: apiService.getDefaultGermanyNode()
        return available.minByOrNull { node ->
            // Balanced latency/load scoring: lowest ping plus half the clamped load wins
            val ping = node.pingMs.coerceAtLeast(15)
            val load = node.loadPercent.coerceIn(5, 95)
            ping.toDouble() + (load * 0.5)
        } ?: available.first()
    }

    fun selectAutoMode() {
        _isAutoMode.value = true
        val optimal = getOptimalServer()
        _currentServer.value = optimal
        // The preference is saved asynchronously, while the mode and server change at once.
        viewModelScope.launch {
            userPreferences.saveSelectedServerId("auto")
        }
        CoreManager.addLog("Switched to Smart Auto Mode. Optimal server: ${optimal.name}")
        
        // RECONNECT LOGIC: If we are currently connected, automatically reconnect with the newly chosen optimal server!
        if (vpnState.value is VpnState.Connected || vpnState.value is VpnState.Connecting) {
            // This calls XrayVpnService.start again while a session is active or starting, using
            // the saved remaining seconds.
            connectVpn()
        }
    }

    fun selectServer(server: ServerNode) {
        _isAutoMode.value = false
        _currentServer.value = server
        viewModelScope.launch {
            // The selected id is stored so that init and loadServerData can restore this server if
            // it is still listed.
            userPreferences.saveSelectedServerId(server.id)
        }
        CoreManager.addLog("Manually selected server: ${server.name} (${server.country})")
        
        // RECONNECT LOGIC: Automatically reconnect with the manually chosen server!
        if (vpnState.value is VpnState.Connected || vpnState.value is VpnState.Connecting) {
            // Same reconnect path as selectAutoMode. In manual mode connectVpn keeps this server.
            connectVpn()
        }
    }

    fun onDisclosureAccepted() {
        viewModelScope.launch {
            userPreferences.setDisclosureAccepted(true)
        }
    }

    /**
     * With no argument it uses the saved remaining seconds. Zero or less returns without logging
     * or starting. Setting failoverAttempts to 1 arms auto-failover for this attempt.
     */
    fun connectVpn(durationSeconds: Long? = null) {
        val secondsToUse = durationSeconds ?: savedRemainingSeconds.value
        if (secondsToUse <= 0) return

        // In auto mode pick the optimal server, otherwise keep the current one
        val targetServer = if (_isAutoMode.value) {
            getOptimalServer()
        } else {
            _currentServer.value
        }
        _currentServer.value = targetServer
        lastAttemptedServerId = targetServer.id
        failoverAttempts = 1

        CoreManager.addLog("Connecting to: ${targetServer.name}")
        XrayVpnService.start(
            context = getApplication(),
            config = targetServer.configJson,
            allowedSeconds = secondsToUse
        )
    }

    // AUTO-FAILOVER HANDLER
    private fun handleAutoFailover() {
        // Excludes the last attempted server. If the result has the same id, nothing happens, so
        // failover stops.
        val optimal = getOptimalServer(excludeId = lastAttemptedServerId)
        if (optimal.id != lastAttemptedServerId) {
            CoreManager.addLog("Auto-Failover: Switching to backup server: ${optimal.name}")
            _currentServer.value = optimal
            lastAttemptedServerId = optimal.id
            failoverAttempts++
            
            // Take the remaining time from the running service state, else the saved time
            val state = vpnState.value
            // When not Connected, the saved time is raised to at least 60 seconds. For example, a
            // saved 0 becomes 60.
            val currentSec = if (state is VpnState.Connected) state.remainingSeconds else savedRemainingSeconds.value.coerceAtLeast(60)
            
            XrayVpnService.start(
                context = getApplication(),
                config = optimal.configJson,
                allowedSeconds = currentSec
            )
        }
    }

    fun disconnectVpn() {
        // Cleared before stopping, so the Disconnected state this causes does not trigger
        // failover.
        failoverAttempts = 0
        XrayVpnService.stop(getApplication())
    }

    fun preloadRewardedAd() {
        AdManager.preloadRewardedAd(getApplication())
    }

    // TRACKING HELPERS
    fun trackAdImpression(token: String, placement: String = AdManager.PLACEMENT_REWARDED_VIDEO) {
        AdManager.trackImpression(token, placement)
    }

    fun trackAdClick(token: String, placement: String = AdManager.PLACEMENT_REWARDED_VIDEO) {
        AdManager.trackClick(token, placement)
    }

    // Ad Rewarding: Add 15 minutes of protection after ad view/reward by default
    fun onRewardEarned(rewardMinutes: Long = 15) {
        // The default of 15 minutes gives 900 seconds.
        val secondsToAdd = rewardMinutes * 60L
        
        // Mark the cached ad as consumed
        AdManager.consumeAd(getApplication())
        
        val state = vpnState.value
        // A running or starting session gets the time through the service, and saved preferences
        // are left unchanged here.
        if (state is VpnState.Connected || state is VpnState.Connecting) {
            XrayVpnService.addMoreTime(getApplication(), secondsToAdd)
        } else {
            // Read now: the dialog's dismissal clears the flag before this coroutine resumes.
            val autoConnect = autoConnectAfterReward
            viewModelScope.launch {
                // Reads the stored value directly, not the eagerly collected StateFlow, which may
                // still hold its 900 default.
                val currentSaved = userPreferences.savedRemainingSeconds.firstOrNull() ?: 0L
                // Expired discards any saved remainder. With 300 saved and 900 earned, the total
                // is 900 if expired and 1200 otherwise. An expired state always reconnects.
                val baseTime = if (state is VpnState.Expired) 0L else currentSaved.coerceAtLeast(0L)
                val newTotal = baseTime + secondsToAdd
                userPreferences.saveRemainingSeconds(newTotal)
                
                if (autoConnect || state is VpnState.Expired) {
                    autoConnectAfterReward = false
                    connectVpn(newTotal)
                }
            }
        }
    }

    // Sponsored ad click tracking
    fun onSponsoredAdClicked(ad: SponsoredAd) {
        // Tracking runs in the background, and its result is not checked.
        viewModelScope.launch {
            apiService.trackPromoClick(ad.id)
        }
    }
}
