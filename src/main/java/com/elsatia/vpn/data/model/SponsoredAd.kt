/*
 * Every field has a default, so SponsoredAd() builds an active entry with empty title,
 * description, image and action URLs.
 */
package com.elsatia.vpn.data.model

data class SponsoredAd(
    val id: String = "promo_1",
    val isActive: Boolean = true,
    val badge: String = "پیشنهاد ویژه",
    val title: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val actionUrl: String = "",
    val buttonText: String = "مشاهده"
)
