/*
 * ApiClient is a process-wide singleton that sends signed JSON to the configured server
 * (heartbeats and payment callbacks) and fetches update information. Every request goes through
 * one lazily built OkHttpClient in the companion object, which adds a per-hostname DNS cache. Each
 * public method is a suspend function that moves to Dispatchers.IO, wraps its outcome in a Result
 * instead of throwing, and, except for the update check, writes failures to AppLogStore.
 * Signatures are the lowercase MD5 hex of the key followed by the fields, so the server has to
 * build exactly the same string.
 */
package com.example.wechatpaymonitor.network

import android.util.Log
import com.example.wechatpaymonitor.WechatMonitorApplication
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.SettingsRepository
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API 客户端
 */
class ApiClient private constructor(
    private val settingsRepository: SettingsRepository
) {
    /**
     * Holds the singleton and the HTTP client, so every ApiClient call shares one connection pool,
     * dispatcher and DNS cache.
     */
    companion object {
        private const val TAG = "ApiClient"
        /**
         * A cached resolution younger than this many milliseconds is reused; an older one triggers
         * a fresh system lookup for that hostname.
         */
        private const val DNS_CACHE_TTL_MS = 60_000L
        
        /**
         * Volatile so a thread that skips the lock in getInstance still sees a fully published
         * instance.
         */
        @Volatile
        private var instance: ApiClient? = null
        
        /**
         * 共享的OkHttpClient实例（连接池全局共享）
         * 配置连接池：最大空闲连接5个，保持5分钟
         * 添加DNS缓存：缓存域名解析结果，超过DNS_CACHE_TTL_MS后重新解析
         */
        private val sharedClient: OkHttpClient by lazy {
            // DNS缓存：域名 -> (解析结果, 解析时间)；多个请求线程并发读写
            val dnsCache = ConcurrentHashMap<String, Pair<List<java.net.InetAddress>, Long>>()
            
            // The client is built on first use. Its limits apply across all callers, so an
            // eleventh concurrent request queues in the dispatcher instead of opening a new call.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)  // 连接超时（15秒）
                .readTimeout(15, TimeUnit.SECONDS)      // 读取超时（15秒）
                .writeTimeout(15, TimeUnit.SECONDS)     // 写入超时（15秒）
                .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES)) // 连接池：最大空闲连接5个，保持5分钟
                .dispatcher(Dispatcher().apply {
                    maxRequests = 10  // 最大并发请求数
                    maxRequestsPerHost = 5  // 每个主机的最大并发请求数
                })
                .retryOnConnectionFailure(true)  // 失败时自动重试
                // 添加DNS缓存
                .dns(object : okhttp3.Dns {
                    // Entries are only overwritten, never removed, so the map grows by one entry
                    // per distinct hostname. Two threads that miss at the same time both resolve,
                    // and the later write wins.
                    override fun lookup(hostname: String): List<java.net.InetAddress> {
                        // 先从缓存中查找
                        val cached = dnsCache[hostname]
                        // An entry is reused only while it is fresh. Resolved at t=0, it is served
                        // until 59,999 ms and re-resolved from 60,000 ms.
                        if (cached != null && cached.first.isNotEmpty() &&
                            System.currentTimeMillis() - cached.second < DNS_CACHE_TTL_MS
                        ) {
                            Log.d(TAG, "DNS缓存命中: $hostname")
                            return cached.first
                        }
                        
                        // 缓存未命中或已过期，执行DNS解析
                        try {
                            // An empty result is returned but not cached, so the next call
                            // resolves again.
                            val addresses = okhttp3.Dns.SYSTEM.lookup(hostname)
                            if (addresses.isNotEmpty()) {
                                // 缓存解析结果
                                dnsCache[hostname] = addresses to System.currentTimeMillis()
                                Log.d(TAG, "DNS解析成功并缓存: $hostname -> ${addresses.map { it.hostAddress }}")
                            }
                            return addresses
                        } catch (e: Exception) {
                            Log.w(TAG, "DNS解析失败: $hostname, ${e.message}")
                            // Rethrown so OkHttp treats the lookup as a connection failure; the
                            // outer catch in each API method then turns it into a Result.failure.
                            throw e
                        }
                    }
                })
                .build()
        }
        
        /**
         * Double-checked locking. Only the repository passed on the first call is kept, and later
         * arguments are not used.
         */
        fun getInstance(settingsRepository: SettingsRepository): ApiClient {
            return instance ?: synchronized(this) {
                instance ?: ApiClient(settingsRepository).also { instance = it }
            }
        }
    }
    
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    
    /**
     * 心跳上报：向服务端同步监控通道在线状态
     */
    suspend fun sendHeartbeat(
        pid: String,
        channelIds: List<Int>,
        merchantKey: String,
        clientId: String
    ): Result<JsonObject> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = settingsRepository.serverUrl
            // Missing configuration returns a failure without any network call or AppLogStore
            // entry.
            if (baseUrl.isBlank() || pid.isBlank() || merchantKey.isBlank()) {
                return@withContext Result.failure(IOException("服务器地址或心跳签名配置未完成"))
            }

            // Normalises the list so the signature does not depend on caller order. For example,
            // [3, 0, 1, 3] becomes [1, 3].
            val sortedChannelIds = channelIds.filter { it > 0 }.distinct().sorted()
            if (sortedChannelIds.isEmpty()) {
                return@withContext Result.failure(IOException("通道ID列表无效"))
            }

            // The timestamp is in seconds: 5,999 ms gives 5. The same value goes into the
            // signature and the body, so they always match.
            val timestamp = System.currentTimeMillis() / 1000
            val sign = generateHeartbeatSign(merchantKey, pid, sortedChannelIds, timestamp)
            val channelIdArray = JsonArray().apply {
                sortedChannelIds.forEach { add(it) }
            }

            val json = JsonObject().apply {
                addProperty("pid", pid)
                add("channel_ids", channelIdArray)
                addProperty("client", clientId)
                addProperty("timestamp", timestamp)
                addProperty("sign", sign)
            }

            val request = Request.Builder()
                .url("$baseUrl/api/merchant/channels/heartbeat")
                .addHeader("Content-Type", "application/json")
                .post(json.toString().toRequestBody(jsonMediaType))
                .build()

            // `use` closes the response, and with it the pooled connection, after the body has
            // been read. An exception thrown inside reaches the outer catch.
            sharedClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    // Only HTTP status decides success here, and the body's own fields are not
                    // checked. A body that is not valid JSON throws and is logged by the outer
                    // catch as an exception.
                    val result = gson.fromJson(body, JsonObject::class.java)
                    Result.success(result)
                } else {
                    AppLogStore.append(WechatMonitorApplication.instance, "心跳接口返回失败：${response.code} $body")
                    Result.failure(IOException("心跳请求失败: ${response.code}"))
                }
            }
        } catch (e: Exception) {
            AppLogStore.append(WechatMonitorApplication.instance, "心跳请求异常：${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 检查更新
     */
    suspend fun checkAndroidVersion(): Result<JsonObject> = withContext(Dispatchers.IO) {
        try {
            // The URL comes from the JVM system property update.url, with a built-in default when
            // it is unset.
            val request = Request.Builder()
                .url(System.getProperty("update.url", "https://updates.example/app/checkVersion.php?type=android"))
                .get()
                .build()

            sharedClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                // A non-2xx response fails before the body is parsed. Unlike the other methods,
                // this one writes nothing to AppLogStore.
                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException("检查更新失败: ${response.code}"))
                }
                try {
                    val result = gson.fromJson(bodyStr, JsonObject::class.java)
                    Result.success(result)
                } catch (e: Exception) {
                    Result.failure(IOException("检查更新响应解析失败: ${e.message}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * callbackPayment：支付回调接口
     * 
     * @param pid 商户号
     * @param channelId 通道ID
     * @param amount 支付金额
     * @param merchantKey 通讯密钥
     * @param payStatus 支付状态
     * @param paidAt 支付时间
     * @param timestamp 时间戳
     */
    suspend fun callbackPayment(
        pid: String,
        channelId: Int,
        amount: Double,
        merchantKey: String,
        payStatus: String,
        paidAt: String,
        timestamp: Long
    ): Result<JsonObject> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = settingsRepository.serverUrl
            // Only the server address is checked. Blank pid or key values still produce a signed
            // request.
            if (baseUrl.isBlank()) {
                return@withContext Result.failure(IOException("服务器地址未配置"))
            }
            
            // 生成签名
            val sign = generateSign(merchantKey, pid, channelId, amount, timestamp)
            
            // 构建JSON请求体
            val json = JsonObject().apply {
                // These field names and values must line up with the values signed in
                // generateSign.
                addProperty("pid", pid)
                addProperty("channel_id", channelId)
                addProperty("amount", amount)
                addProperty("pay_status", payStatus)
                addProperty("paid_at", paidAt)
                addProperty("timestamp", timestamp)
                addProperty("sign", sign)
            }
            
            // The signature is written to Logcat along with the request fields.
            Log.d(TAG, "回调请求: pid=$pid, channel_id=$channelId, amount=$amount, sign=$sign")
            
            val request = Request.Builder()
                .url("$baseUrl/api/pay/app/callback")
                .addHeader("Content-Type", "application/json")
                .post(json.toString().toRequestBody(jsonMediaType))
                .build()
            
            sharedClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                Log.d(TAG, "回调响应: ${response.code}, $body")

                // A 2xx status is not enough on its own; the JSON code field must also equal 0.
                if (response.isSuccessful) {
                    try {
                        val result = gson.fromJson(body, JsonObject::class.java)
                        // A missing or null code becomes -1 and is reported as a business failure.
                        // A code that is not numeric makes asInt throw, which takes the
                        // parse-failure branch.
                        val code = if (result.has("code") && !result.get("code").isJsonNull) {
                            result.get("code").asInt
                        } else {
                            -1
                        }
                        if (code != 0) {
                            val msg = if (result.has("msg") && !result.get("msg").isJsonNull) {
                                result.get("msg").asString
                            } else {
                                "回调响应code非0"
                            }
                            AppLogStore.append(WechatMonitorApplication.instance, "回调业务失败：code=$code msg=$msg")
                            Result.failure(IOException("回调业务失败: code=$code msg=$msg"))
                        } else {
                            Result.success(result)
                        }
                    } catch (e: Exception) {
                        AppLogStore.append(WechatMonitorApplication.instance, "回调响应解析失败：${e.message} body=$body")
                        Result.failure(IOException("回调响应解析失败: ${e.message}"))
                    }
                } else {
                    // The response body is included in both the log entry and the exception
                    // message, so callers see the server's error text.
                    AppLogStore.append(WechatMonitorApplication.instance, "回调接口返回失败：${response.code} $body")
                    Result.failure(IOException("回调失败: ${response.code}, $body"))
                }
            }
        } catch (e: Exception) {
            // Covers DNS, connection and timeout errors and anything else thrown before a response
            // arrives.
            AppLogStore.append(WechatMonitorApplication.instance, "回调请求异常：${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * 生成签名
     * sign = md5(key + pid + channel_id + amount + timestamp)，amount 保留两位小数，不随系统语言改用逗号
     */
    private fun generateSign(key: String, pid: String, channelId: Int, amount: Double, timestamp: Long): String {
        // Formats with Locale.US so the decimal separator is always a dot. With key k, pid p,
        // channel 7, amount 12.5 and timestamp 100, the string is kp712.50100.
        val signStr = String.format(Locale.US, "%s%s%d%.2f%d", key, pid, channelId, amount, timestamp)
        return md5(signStr)
    }
    
    /**
     * 生成心跳签名
     */
    private fun generateHeartbeatSign(
        key: String,
        pid: String,
        channelIds: List<Int>,
        timestamp: Long
    ): String {
        // Uses the normalised list, so [1, 3] becomes "1,3". The string is
        // key+pid+"1,3"+timestamp, with no separators between the parts.
        val channelIdsStr = channelIds.joinToString(",")
        val signStr = "$key$pid$channelIdsStr$timestamp"
        return md5(signStr)
    }

    /**
     * MD5哈希
     */
    private fun md5(input: String): String {
        // Hashes the UTF-8 bytes and prints each of the 16 bytes as two lowercase hex digits,
        // which gives 32 characters. A byte of -1 prints as ff.
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
