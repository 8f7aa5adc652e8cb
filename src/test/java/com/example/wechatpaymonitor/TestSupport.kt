package com.example.wechatpaymonitor

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.example.wechatpaymonitor.data.SettingsRepository
import com.example.wechatpaymonitor.network.ApiClient
import com.example.wechatpaymonitor.service.HeartbeatService
import com.example.wechatpaymonitor.service.KeepAliveService
import com.example.wechatpaymonitor.service.ServiceWatchdog
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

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
    // Robolectric records a bind as a start; Android starts nothing for a bind without
    // BIND_AUTO_CREATE, so binds are taken and left unanswered.
    listOf(HeartbeatService::class.java, KeepAliveService::class.java).forEach {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, it))
    }
}

fun settings() = SettingsRepository(app)

fun configure(serverUrl: String) = settings().apply {
    this.serverUrl = serverUrl
    merchantPid = "1001"
    wechatChannelId = "11"
    alipayChannelId = "12"
    qqChannelId = "13"
    merchantKey = "secret"
}

fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Class names of the services started since the last call. */
fun startedServices(): List<String> =
    generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

fun clipboardText(): String =
    app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

fun mockServer(vararg responses: MockResponse) = MockWebServer().apply {
    responses.forEach { enqueue(it) }
    start()
}

fun json(body: String) = MockResponse().setBody(body)

fun MockWebServer.baseUrl() = url("/").toString().trimEnd('/')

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
