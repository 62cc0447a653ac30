/*
 * Fetches the server list and the sponsored promo from the app's own backend, and reports promo
 * clicks to it. Both calls run blocking OkHttp requests on the IO dispatcher, using the HTTP
 * client and JSON media type shared from AdManager. No exception ever leaves this class. A failed
 * fetch yields an empty node list with the built-in promo. A failed click report is only logged.
 * The hard-coded Germany node and promo are built fresh on each call and are never stored.
 */
package com.elsatia.vpn.data.network

import android.util.Log
import com.elsatia.vpn.ads.AdManager
import com.elsatia.vpn.data.model.ServerNode
import com.elsatia.vpn.data.model.SponsoredAd
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The servers and the sponsored promo, as the backend sends them. */
data class ServerDataResult(
    val nodes: List<ServerNode>,
    val sponsoredAd: SponsoredAd
)

/**
 * Talks to the app's own backend (AdManager.OWN_BACKEND_URL); every failure falls back to no
 * nodes and the default promo.
 */
class ApiService {
    private val gson = Gson()
    /**
     * Reuses AdManager's OkHttp client, so backend calls share its connection pool and settings.
     */
    private val client = AdManager.client

    /**
     * Both fields are nullable because Gson leaves a missing JSON key as null. fetchServerData
     * replaces those nulls before anything leaves the class.
     */
    private class Payload(val nodes: List<ServerNode>?, val sponsoredAd: SponsoredAd?)

    /**
     * A fixed node whose configJson is a complete core config. It has a local SOCKS inbound on
     * loopback, a VLESS-over-TLS "proxy" outbound and a "direct" freedom outbound.
     */
    fun getDefaultGermanyNode() = ServerNode(
        id = "de-default",
        name = "آلمان",
        country = "DE",
        flagEmoji = "🇩🇪",
        host = "de1.elsatia.example",
        port = 443,
        configJson = """
            {"log":{"loglevel":"warning"},
             "dns":{"servers":["1.1.1.1","8.8.8.8"]},
             "inbounds":[{"tag":"socks","listen":"127.0.0.1","port":10808,"protocol":"socks","settings":{"udp":true}}],
             "outbounds":[
              {"tag":"proxy","protocol":"vless",
               "settings":{"vnext":[{"address":"de1.elsatia.example","port":443,
                 "users":[{"id":"6b1f4a52-3c0e-4f7d-9a8e-2d5c7b9e1f30","encryption":"none","flow":"xtls-rprx-vision"}]}]},
               "streamSettings":{"network":"tcp","security":"tls","tlsSettings":{"serverName":"de1.elsatia.example"}}},
              {"tag":"direct","protocol":"freedom"}]}
        """.trimIndent()
    )

    fun getDefaultPromo() = SponsoredAd(
        title = "اینترنت آزاد با مرگو",
        description = "با دیدن یک ویدیوی کوتاه، زمان اتصال رایگان بگیرید."
    )

    /**
     * Always returns a result, never throws. Network errors, non-2xx codes, empty bodies and
     * malformed JSON all end in the catch branch.
     */
    suspend fun fetchServerData(): ServerDataResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${AdManager.OWN_BACKEND_URL}/v1/servers")
                .header("x-app-platform", "ANDROID")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // check throws IllegalStateException, which the catch below turns into the
                // fallback. For example, a 503 or a 200 with a blank body both give no nodes and
                // the default promo.
                check(response.isSuccessful && !body.isNullOrBlank()) { "HTTP ${response.code}" }
                val payload = gson.fromJson(body, Payload::class.java)
                // Fills each missing part on its own. A body with only "nodes" keeps those nodes
                // and gets the default promo. A body with only a promo gets an empty list.
                ServerDataResult(payload.nodes.orEmpty(), payload.sponsoredAd ?: getDefaultPromo())
            }
        } catch (e: Exception) {
            Log.w(TAG, "Server list failed: ${e.message}")
            ServerDataResult(emptyList(), getDefaultPromo())
        }
    }

    /**
     * Fire-and-forget. The response is closed unread, which releases the connection, and its
     * status is not checked.
     */
    suspend fun trackPromoClick(id: String) = withContext(Dispatchers.IO) {
        try {
            // The request body is the JSON object {"id": id}.
            val body = JsonObject().apply { addProperty("id", id) }.toString()
                .toRequestBody(AdManager.jsonMediaType)
            val request = Request.Builder().url("${AdManager.OWN_BACKEND_URL}/v1/promo/click").post(body).build()
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Promo click not tracked: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "ApiService"
    }
}
