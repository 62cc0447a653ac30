package com.elsatia.vpn.data.model

/**
 * The ad network's answer for the rewarded video placement, as Gson reads it; localPath is set by
 * AdManager once the video is in the cache.
 */
data class RewardedAdData(
    val title: String? = null,
    val videoUrl: String = "",
    val targetUrl: String? = null,
    val impressionToken: String? = null,
    val clickToken: String? = null,
    val expiresAt: String? = null,
    val localPath: String? = null
)
