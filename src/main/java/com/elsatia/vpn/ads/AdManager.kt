/*
 * Fetches rewarded-video and home-banner ad descriptions from the ad API, keeps each in a
 * StateFlow that UI code can observe, and reports impression and click events. preloadRewardedAd
 * drops a cached ad that expires within 15 seconds and reuses one that is still valid. Otherwise
 * it fetches on an IO coroutine, downloads the video into the cache directory and publishes the
 * result. consumeAd hands the cached ad out once, clears the cache and starts the next preload at
 * once; the path it records keeps that video's file from being deleted by the next download.
 * fetchHomeBanner follows the same expire, reuse, fetch order for the banner.
 */
package com.elsatia.vpn.ads

import android.content.Context
import android.util.Log
import com.elsatia.vpn.data.model.BannerAdData
import com.elsatia.vpn.data.model.RewardedAdData
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AdManager {
    private const val TAG = "AdManager"
    /**
     * Both base URLs are read once from JVM system properties when the object is first
     * initialised, falling back to the given defaults; changing the properties later has no
     * effect.
     */
    val API_BASE_URL: String = System.getProperty("elsatia.ads.url", "https://ads.example/api/v1")
    val OWN_BACKEND_URL: String = System.getProperty("elsatia.backend.url", "http://203.0.113.10:3000")
    const val PLACEMENT_REWARDED_VIDEO = "vpn_rewarded_video"
    const val PLACEMENT_HOME_BANNER = "home_banner"
    const val TEST_BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"

    /**
     * Holds the last fetched rewarded ad with localPath filled in by the download; null means
     * nothing was fetched, or the ad was consumed or expired.
     */
    private val _cachedRewardedAd = MutableStateFlow<RewardedAdData?>(null)
    val cachedRewardedAd: StateFlow<RewardedAdData?> = _cachedRewardedAd.asStateFlow()

    /**
     * Kept in step with _cachedRewardedAd: true whenever an ad is stored or reused, false on
     * expiry, consumption or any failed fetch.
     */
    private val _isRewardedAdReady = MutableStateFlow(false)
    val isRewardedAdReady: StateFlow<Boolean> = _isRewardedAdReady.asStateFlow()

    private val _homeBannerAd = MutableStateFlow<BannerAdData?>(null)
    val homeBannerAd: StateFlow<BannerAdData?> = _homeBannerAd.asStateFlow()

    /**
     * Both flags are set before a fetch coroutine launches and cleared in its finally block, so a
     * call made while a fetch runs returns without starting another.
     */
    private var isAdLoading = false
    private var isBannerLoading = false
    /** The video of the ad that consumeAd handed out last; it may still be playing. */
    private var consumedVideoPath: String? = null

    /**
     * Parses ad API responses into RewardedAdData and BannerAdData.
     */
    private val gson = Gson()
    /**
     * Each call waits up to 12 s to connect and 15 s between reads. This applies to video
     * downloads and to ApiService's calls too.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for the JSON bodies of the tracking posts.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * پیشنمایش (Pre-fetch + Pre-download) اطلاعات تبلیغات جایزه‌ای و دانلود ویدیو
     */
    fun preloadRewardedAd(context: Context, onLoaded: ((RewardedAdData) -> Unit)? = null) {
        // The caller's onLoaded is dropped here; only the callback passed to the fetch already
        // running will be invoked.
        if (isAdLoading) {
            Log.d(TAG, "Ad request is already in progress.")
            return
        }

        // بررسی انقضای کش (Expiration Check with a 15-second safe duration buffer)
        val currentCached = _cachedRewardedAd.value
        if (currentCached != null) {
            // Expiry is judged 15 seconds early: with expiresAt at 10:00:00 and the clock at
            // 09:59:50, 10:00:00 < 10:00:05, so the ad counts as expired. A null expiresAt never
            // expires, and an unparseable one keeps the ad.
            val isExpired = try {
                val expiresAt = currentCached.expiresAt
                expiresAt != null && Instant.parse(expiresAt).toEpochMilli() < System.currentTimeMillis() + 15000
            } catch (e: Exception) {
                false
            }
            if (isExpired) {
                _cachedRewardedAd.value = null
                _isRewardedAdReady.value = false
            }
        }

        // اگر همچنان تبلیغ معتبر و آماده در حافظه موقت وجود دارد، فقط آماده‌ینش رو اعلام می‌کنیم
        if (_cachedRewardedAd.value != null) {
            _isRewardedAdReady.value = true
            onLoaded?.invoke(_cachedRewardedAd.value!!)
            return
        }

        isAdLoading = true
        // The coroutine keeps the application context rather than the caller's; it is only needed
        // for cacheDir in downloadVideo.
        val appContext = context.applicationContext

        // A fresh CoroutineScope is made per call, so the work is tied to no caller lifecycle, and
        // onLoaded is invoked on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Falls back to "IR" when the default locale has no region, such as a
                // language-only locale.
                val countryCode = Locale.getDefault().country.takeIf { it.isNotBlank() } ?: "IR"
                val url = "$API_BASE_URL/ads?placement=$PLACEMENT_REWARDED_VIDEO"

                val request = Request.Builder()
                    .url(url)
                    .header("x-app-platform", "ANDROID")
                    .header("x-country-code", countryCode)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                    val adData = gson.fromJson(responseBody, RewardedAdData::class.java)
                    // An ad is accepted only with a non-blank videoUrl; otherwise nothing is
                    // cached and the ready flag stays false.
                    if (adData != null && !adData.videoUrl.isBlank()) {
                        // تلاش برای دانلود فایل ویدیو به صورت همزمان با همان رشته IO
                        val localPath = downloadVideo(appContext, adData.videoUrl)
                        val dataWithLocalPath = adData.copy(localPath = localPath)

                        Log.i(TAG, "Rewarded Video Ad cached: ${dataWithLocalPath.title} local=$localPath")
                        _cachedRewardedAd.value = dataWithLocalPath
                        _isRewardedAdReady.value = true
                        onLoaded?.invoke(dataWithLocalPath)
                    } else {
                        Log.w(TAG, "Ad payload was empty or invalid: $responseBody")
                        _isRewardedAdReady.value = false
                    }
                } else {
                    Log.w(TAG, "Failed to load rewarded ad: HTTP ${response.code} - $responseBody")
                    _isRewardedAdReady.value = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching rewarded ad: ${e.message}")
                _isRewardedAdReady.value = false
            } finally {
                isAdLoading = false
            }
        }
    }

    /**
     * Returns the absolute path of a new .mp4 in cacheDir named with the current milliseconds, or
     * null on an HTTP failure, an empty body, an empty file or any exception. Before downloading,
     * it deletes every older rewarded_ad_ file except the one consumeAd handed out last.
     */
    private fun downloadVideo(context: Context, url: String): String? {
        return try {
            val file = File(context.cacheDir, "rewarded_ad_${System.currentTimeMillis()}.mp4")
            
            // پاکسازی فایل‌های ویدیویی قبلی برای جلوگیری از اشغال فضای غیرضروری
            // The consumed ad's video is kept; the download after the next consumption removes it.
            context.cacheDir.listFiles { f -> f.name.startsWith("rewarded_ad_") && f.absolutePath != consumedVideoPath }?.forEach { it.delete() }

            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful || response.body == null) return null
                response.body!!.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            // A zero-length file counts as a failure; it stays in cacheDir until the next
            // download's cleanup removes it.
            if (file.length() > 0) file.absolutePath else null
        } catch (e: Exception) {
            Log.w(TAG, "Video pre-download failed: ${e.message}")
            null
        }
    }

    /**
     * Posts {"placement","event"} to the app's backend synchronously on the caller's thread;
     * failures are only logged, and a blank placement sends nothing. The tracking coroutines call
     * it first, so it finishes before their ad API post starts.
     */
    private fun reportEventToOwnServer(placement: String, event: String) {
        if (placement.isBlank()) return
        try {
            val payloadObj = JsonObject()
            payloadObj.addProperty("placement", placement)
            payloadObj.addProperty("event", event)

            val body = payloadObj.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$OWN_BACKEND_URL/v1/ads/event")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            Log.d(TAG, "Own-server $placement $event tracked. HTTP ${response.code}")
            response.close()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to report $placement $event to own server: ${e.message}")
        }
    }

    /**
     * ارسال ایونت امپرشن (Impression) به سرور خودی و سرور تبلیغات
     */
    fun trackImpression(impressionToken: String, placement: String = PLACEMENT_REWARDED_VIDEO) {
        // The backend report is sent whatever the token; a blank token skips only the ad API post.
        // The token goes under both the "impressionToken" and "token" keys.
        CoroutineScope(Dispatchers.IO).launch {
            reportEventToOwnServer(placement, "impression")
            if (impressionToken.isBlank()) return@launch
            try {
                val payloadObj = JsonObject().apply {
                    addProperty("impressionToken", impressionToken)
                    addProperty("token", impressionToken)
                }

                val body = payloadObj.toString().toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("$API_BASE_URL/events/impression")
                    .header("x-app-platform", "ANDROID")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                Log.d(TAG, "Impression tracked (${placement}). HTTP ${response.code}")
                response.close()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to track impression: ${e.message}")
            }
        }
    }

    /**
     * ارسال ایونت کلیک (Click) برای ردیابی عملکرد
     */
    fun trackClick(clickToken: String, placement: String = PLACEMENT_REWARDED_VIDEO) {
        // Same order as trackImpression: backend report first, then the ad API post, which is
        // skipped for a blank token; the token is sent as both "clickToken" and "token".
        CoroutineScope(Dispatchers.IO).launch {
            reportEventToOwnServer(placement, "click")
            if (clickToken.isBlank()) return@launch
            try {
                val payloadObj = JsonObject().apply {
                    addProperty("clickToken", clickToken)
                    addProperty("token", clickToken)
                }

                val body = payloadObj.toString().toRequestBody(jsonMediaType)
                val request = Request.Builder()
                    .url("$API_BASE_URL/events/click")
                    .header("x-app-platform", "ANDROID")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                Log.d(TAG, "Click tracked (${placement}). HTTP ${response.code}")
                response.close()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to track click: ${e.message}")
            }
        }
    }

    /**
     * Unlike preloadRewardedAd, the cache check comes before the loading check, so a valid cached
     * banner is returned even while a fetch runs.
     */
    fun fetchHomeBanner(context: Context, onLoaded: ((BannerAdData) -> Unit)? = null) {
        // بررسی انقضای تبلیغ بنری
        val currentCachedBanner = _homeBannerAd.value
        if (currentCachedBanner != null) {
            val isExpired = try {
                val expiresAt = currentCachedBanner.expiresAt
                expiresAt != null && Instant.parse(expiresAt).toEpochMilli() < System.currentTimeMillis() + 15000
            } catch (e: Exception) {
                false
            }
            if (isExpired) {
                _homeBannerAd.value = null
            }
        }

        // اگر در حافظه کش موجود بود، همان را اعلام کن
        if (_homeBannerAd.value != null) {
            onLoaded?.invoke(_homeBannerAd.value!!)
            return
        }

        // A call made while a banner fetch runs returns without invoking its onLoaded.
        if (isBannerLoading) return
        isBannerLoading = true

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val countryCode = Locale.getDefault().country.takeIf { it.isNotBlank() } ?: "IR"
                val url = "$API_BASE_URL/ads?placement=$PLACEMENT_HOME_BANNER"

                val request = Request.Builder()
                    .url(url)
                    .header("x-app-platform", "ANDROID")
                    .header("x-country-code", countryCode)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                    val bannerData = gson.fromJson(responseBody, BannerAdData::class.java)
                    // A banner without an imageUrl is dropped without a log line, and onLoaded is
                    // not called.
                    if (bannerData != null && !bannerData.imageUrl.isNullOrBlank()) {
                        Log.i(TAG, "Home Banner loaded: ${bannerData.title} (${bannerData.imageUrl})")
                        _homeBannerAd.value = bannerData
                        onLoaded?.invoke(bannerData)
                    }
                } else {
                    Log.w(TAG, "Failed to load home banner: HTTP ${response.code}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching home banner: ${e.message}")
            } finally {
                isBannerLoading = false
            }
        }
    }

    /**
     * مصرف تبلیغ ذخیره‌شده و پاک کردن حافظه موقت
     */
    fun consumeAd(context: Context): RewardedAdData? {
        // Clears the cache before returning, so the same ad is never handed out twice; a second
        // call returns null until a new preload completes.
        val ad = _cachedRewardedAd.value
        _cachedRewardedAd.value = null
        _isRewardedAdReady.value = false
        // consumedVideoPath changes only when the ad has a downloaded video, so an earlier
        // protected path stays in place otherwise.
        ad?.localPath?.let { consumedVideoPath = it }
        
        // The cache is now empty, so this starts a fetch unless one is already running, in which
        // case it returns at once.
        preloadRewardedAd(context) // بلافاصله تبلیغ بعدی رو در پس‌زمینه لود کن
        return ad
    }
}
