/*
 * Stores the monitor's server, merchant and channel settings in private shared preferences. Each
 * property reads or writes its own key on every access, so nothing is cached in memory. The
 * derived checks and channel lookups recompute from those reads each time, and setters persist
 * asynchronously through apply.
 */
package com.example.wechatpaymonitor.data

import android.content.Context
import android.content.SharedPreferences

class SettingsRepository(context: Context) {

    companion object {
        private const val PREFS_NAME = "wechat_monitor_settings"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_MERCHANT_PID = "merchant_pid"
        private const val KEY_LEGACY_CHANNEL_ID = "channel_id"
        private const val KEY_WECHAT_CHANNEL_ID = "wechat_channel_id"
        private const val KEY_ALIPAY_CHANNEL_ID = "alipay_channel_id"
        private const val KEY_QQ_CHANNEL_ID = "qq_channel_id"
        private const val KEY_MERCHANT_KEY = "merchant_key"
        private const val KEY_HEARTBEAT_INTERVAL = "heartbeat_interval"
        private const val DEFAULT_HEARTBEAT_INTERVAL = 20
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()

    var merchantPid: String
        get() = prefs.getString(KEY_MERCHANT_PID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_MERCHANT_PID, value).apply()

    var wechatChannelId: String
        get() {
            // Falls back to the legacy single channel id key when no WeChat id is stored
            val migratedValue = prefs.getString(KEY_LEGACY_CHANNEL_ID, "") ?: ""
            // Once any WeChat id has been written, even an empty one, the legacy value is no
            // longer consulted.
            return prefs.getString(KEY_WECHAT_CHANNEL_ID, migratedValue) ?: ""
        }
        set(value) = prefs.edit().putString(KEY_WECHAT_CHANNEL_ID, value).apply()

    var alipayChannelId: String
        get() = prefs.getString(KEY_ALIPAY_CHANNEL_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_ALIPAY_CHANNEL_ID, value).apply()

    var qqChannelId: String
        get() = prefs.getString(KEY_QQ_CHANNEL_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_QQ_CHANNEL_ID, value).apply()

    var merchantKey: String
        get() = prefs.getString(KEY_MERCHANT_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_MERCHANT_KEY, value).apply()

    var heartbeatInterval: Int
        get() = prefs.getInt(KEY_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL)
        set(value) = prefs.edit().putInt(KEY_HEARTBEAT_INTERVAL, value).apply()

    /**
     * Callback sending needs the URL, pid and key; unlike the heartbeat check below, it does not
     * require any channel id.
     */
    val isCallbackConfigured: Boolean
        get() = serverUrl.isNotBlank() && merchantPid.isNotBlank() && merchantKey.isNotBlank()

    val isHeartbeatConfigured: Boolean
        get() = serverUrl.isNotBlank() &&
                merchantPid.isNotBlank() &&
                merchantKey.isNotBlank() &&
                channelIdsForHeartbeat.isNotEmpty()

    /**
     * Unknown sources, and manual tests, map to the WeChat channel. A non-numeric, zero or
     * negative id yields null: "abc" or "0" gives null, while "12" gives 12.
     */
    fun getChannelIdForSource(source: String): Int? {
        val channelId = when (source) {
            "manual_test" -> wechatChannelId
            "wechat_notification" -> wechatChannelId
            "alipay_notification" -> alipayChannelId
            "qq_notification" -> qqChannelId
            else -> wechatChannelId
        }.toIntOrNull()

        return channelId?.takeIf { it > 0 }
    }

    /**
     * Keeps only positive numeric ids, deduplicated and in ascending order. For example, wechat
     * "5", alipay "3" and qq "5" give [5, 3, 5], then [5, 3], then [3, 5].
     */
    val channelIdsForHeartbeat: List<Int>
        get() = listOf(
            wechatChannelId,
            alipayChannelId,
            qqChannelId
        ).mapNotNull { value ->
            value.toIntOrNull()?.takeIf { it > 0 }
        }.distinct().sorted()

    /**
     * Also removes the legacy channel id, so every getter returns its default afterwards and the
     * heartbeat interval goes back to 20.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
