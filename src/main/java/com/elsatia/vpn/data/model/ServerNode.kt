/*
 * Immutable record of one server: display fields, host and port, default-filled ping, load and
 * score, and configuration text.
 */
package com.elsatia.vpn.data.model

data class ServerNode(
    val id: String,
    val name: String,
    val country: String,
    val flagEmoji: String,
    val host: String,
    val port: Int,
    val pingMs: Int = 45,
    val loadPercent: Int = 15,
    val smartScore: Double = 30.0,
    val configJson: String
)
