package com.elsatia.vpn.data.model

/**
 * The ad network's answer for the home banner placement, as Gson reads it.
 */
data class BannerAdData(
    val creativeId: String? = null,
    val title: String? = null,
    val imageUrl: String? = null,
    val targetUrl: String? = null,
    val impressionToken: String? = null,
    val clickToken: String = "",
    val expiresAt: String? = null
)
