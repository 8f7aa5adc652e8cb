package com.example.wechatpaymonitor

import android.os.Looper
import com.example.wechatpaymonitor.data.SettingsRepository
import com.example.wechatpaymonitor.network.ApiClient
import com.example.wechatpaymonitor.service.HeartbeatService
import com.example.wechatpaymonitor.service.KeepAliveService
import com.example.wechatpaymonitor.service.ServiceWatchdog
import java.security.MessageDigest
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps static state between the tests of one JVM: the ApiClient singleton, the
 * watchdog's flag and the services' running flags. Each test starts from a clean slate.
 */
fun resetAppState() {
    ServiceWatchdog.stop()
    listOf(ApiClient::class.java, HeartbeatService::class.java, KeepAliveService::class.java)
        .forEach { cls ->
            cls.declaredFields.filter { it.name == "instance" || it.name == "running" }.forEach {
                it.isAccessible = true
                it.set(null, if (it.type == Boolean::class.javaPrimitiveType) false else null)
            }
        }
}

fun settings() = SettingsRepository(RuntimeEnvironment.getApplication())

fun configure(serverUrl: String, settings: SettingsRepository = settings()) {
    settings.serverUrl = serverUrl
    settings.merchantPid = "1001"
    settings.wechatChannelId = "11"
    settings.alipayChannelId = "12"
    settings.qqChannelId = "13"
    settings.merchantKey = "secret"
}

/** Runs the main looper until the condition holds, for work that hops to Dispatchers.IO. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun md5(text: String): String = MessageDigest.getInstance("MD5")
    .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
