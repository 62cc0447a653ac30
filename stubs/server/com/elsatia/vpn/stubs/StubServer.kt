// Stand-in, on this machine, for the app's own backend and for the ad network, which can't be had
// here. It serves what a data file holds (see sample.json beside this folder): the servers and the
// promo (GET /v1/servers), the ads of each placement (GET /ads?placement=) with fresh tokens and
// an expiry an hour ahead, and the media files named in the data file, which stand beside it
// (GET /files/NAME). It records promo clicks (POST /v1/promo/click), the app's own ad events
// (POST /v1/ads/event) and the ad network's impressions and clicks of tokens it issued.
package com.elsatia.vpn.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class StubServer(dataFile: File, port: Int = 0) {
    @Volatile
    private var data = JsonObject()
    @Volatile
    private var dir = File(".")
    private val rotation = mutableMapOf<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** What the app reported, in order: "promo-click ID", "own PLACEMENT EVENT", "impression TOKEN", "click TOKEN". */
    val events = CopyOnWriteArrayList<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        load(dataFile)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, "{\"error\":\"${e.message}\"}")
            }
        }
        server.start()
    }

    fun load(dataFile: File) {
        data = JsonParser.parseString(dataFile.readText()).asJsonObject
        dir = dataFile.absoluteFile.parentFile
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val body = if (post) JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject else null
        when {
            !post && path == "/v1/servers" -> reply(exchange, 200, JsonObject().apply {
                add("nodes", JsonArray().apply {
                    data.getAsJsonArray("nodes")?.forEach { node ->
                        val copy = node.asJsonObject.deepCopy()
                        // A config may be written as an object; the app takes it as a string.
                        copy.get("configJson")?.takeIf { it.isJsonObject }?.let { copy.addProperty("configJson", it.toString()) }
                        add(copy)
                    }
                })
                data.getAsJsonObject("sponsoredAd")?.let { add("sponsoredAd", withMediaUrls(it)) }
            }.toString())
            post && path == "/v1/promo/click" -> record(exchange, "promo-click ${body!!.get("id")?.asString}")
            post && path == "/v1/ads/event" ->
                record(exchange, "own ${body!!.get("placement")?.asString} ${body.get("event")?.asString}")
            !post && path == "/ads" -> serveAd(exchange)
            post && (path == "/events/impression" || path == "/events/click") -> {
                val token = body!!.get("token")?.asString
                if (token == null || token !in synchronized(issuedTokens) { issuedTokens.toSet() }) {
                    reply(exchange, 400, "{\"error\":\"unknown token\"}")
                } else {
                    record(exchange, "${path.substringAfterLast('/')} $token")
                }
            }
            !post && path.startsWith("/files/") -> {
                val file = File(dir, path.removePrefix("/files/"))
                if (!file.isFile || file.parentFile.canonicalFile != dir.canonicalFile) return reply(exchange, 404, "")
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            else -> reply(exchange, 404, "{\"error\":\"not found\"}")
        }
    }

    private fun serveAd(exchange: HttpExchange) {
        val placement = exchange.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("placement=") }?.substringAfter('=')
        val ads = placement?.let { data.getAsJsonObject("ads")?.get(it) }?.let(::asArray)
        if (ads == null || ads.size() == 0) return reply(exchange, 204, "")
        val next = rotation.getOrPut(placement) { AtomicInteger() }.getAndIncrement() % ads.size()
        val ad = withMediaUrls(ads[next].asJsonObject)
        val impression = "imp-${UUID.randomUUID()}"
        val click = "clk-${UUID.randomUUID()}"
        synchronized(issuedTokens) { issuedTokens += listOf(impression, click) }
        ad.addProperty("impressionToken", impression)
        ad.addProperty("clickToken", click)
        ad.addProperty("expiresAt", Instant.now().plusSeconds(3600).toString())
        reply(exchange, 200, ad.toString())
    }

    private fun asArray(element: JsonElement) =
        if (element.isJsonArray) element.asJsonArray else JsonArray().apply { add(element) }

    /** Fields named ...Url that hold a bare file name point at that file here. */
    private fun withMediaUrls(source: JsonObject) = source.deepCopy().apply {
        entrySet().filter { (key, value) ->
            key.endsWith("Url") && value.isJsonPrimitive && value.asString.isNotBlank() && "://" !in value.asString
        }.forEach { (key, value) -> addProperty(key, "$url/files/${value.asString}") }
    }

    private companion object {
        /** Like the ad network's own records, the tokens it issued outlive a restart of the server. */
        val issuedTokens = mutableSetOf<String>()
    }

    private fun record(exchange: HttpExchange, event: String) {
        events += event
        reply(exchange, 200, "{\"ok\":true}")
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
