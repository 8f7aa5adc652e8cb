/*
 * Drives the monitoring services under Robolectric: the heartbeat toggle and test-link buttons of
 * MainActivity against a MockWebServer, the keep-alive service's foreground state, and the
 * restarts done by the boot and connectivity receivers and by ServiceWatchdog. Every test begins
 * with resetAppState, so the static running flags and the API client singleton are cleared. Most
 * tests read what was started by draining the recorded service starts with startedServices.
 * Robolectric records starts without creating services, so a test that needs a running service
 * builds it with Robolectric.buildService and calls create, startCommand and destroy itself.
 */
package com.example.wechatpaymonitor

import android.app.AlarmManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.service.HeartbeatService
import com.example.wechatpaymonitor.service.KeepAliveService
import com.example.wechatpaymonitor.service.ServiceWatchdog
import com.google.gson.JsonParser
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val ok = """{"code":0,"msg":"ok"}"""
    private val keepAlive = KeepAliveService::class.java.name
    private val heartbeat = HeartbeatService::class.java.name
    /**
     * Created only by tests that need HTTP and null otherwise, hence the safe call in tearDown.
     */
    private var server: MockWebServer? = null

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        server?.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertSignedHeartbeat() {
        // Waits up to five seconds for the next request; the !! fails the test if none arrived in
        // that time.
        val request = server!!.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/merchant/channels/heartbeat", request.path)
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        // The expected sign is the MD5 of key secret, PID 1001, channel IDs 11,12,13 and the
        // body's own timestamp run together, all as configure set them.
        assertEquals(md5("secret100111,12,13${body["timestamp"].asLong}"), body["sign"].asString)
    }

    @Test
    fun heartbeatButtonStartsServiceThatPostsOnEachAlarmUntilStopped() {
        val activity = launch()
        // Drains any starts recorded during launch, so the check after the first click sees only
        // what that click started.
        startedServices()
        val toggle = activity.findViewById<Button>(R.id.btnToggleService)
        toggle.performClick()
        assertEquals("请先完成 PID、三方通道ID、商户Key 配置", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), startedServices())

        server = mockServer(json(ok), json(ok))
        // configure returns the repository, so the interval is set on it; 30 here becomes the
        // alarm 30_000 ms after elapsedRealtime checked below.
        configure(server!!.baseUrl()).heartbeatInterval = 30
        toggle.performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(heartbeat, started.component!!.className)
        // Robolectric only records startService, so the service is built from the recorded intent
        // and taken through onCreate and onStartCommand by hand.
        val controller = Robolectric.buildService(HeartbeatService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(WechatMonitorApplication.CHANNEL_ID, notification.channelId)
        // The first heartbeat goes out on start and uses the first queued response; the second
        // response is left for the alarm.
        assertSignedHeartbeat()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.triggerAtTime)
        // Firing the alarm and idling the main looper sends the second heartbeat.
        alarms.fireAlarm(alarm)
        idle()
        assertSignedHeartbeat()

        // The second click stops the service; Robolectric records the stop but does not destroy
        // it, so destroy is called to check that it cancels the alarm and clears the running flag.
        toggle.performClick()
        assertEquals(heartbeat, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(HeartbeatService.isRunning())
    }

    @Test
    fun testLinkPostsOneHeartbeatWhileBusyAndToastsTheResult() {
        // The 200 ms delay keeps the first request in flight long enough to see the busy state;
        // the 500 makes the second click fail.
        server = mockServer(json(ok).setBodyDelay(200, TimeUnit.MILLISECONDS), MockResponse().setResponseCode(500))
        configure(server!!.baseUrl())
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.btnTestLink)
        val overlay = activity.findViewById<View>(R.id.loadingOverlay)

        button.performClick()
        assertEquals(false to View.VISIBLE, button.isEnabled to overlay.visibility)
        // The request runs off the main thread, so the looper is pumped until the button is
        // enabled again.
        idleUntil { button.isEnabled }
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("测试心跳成功", ShadowToast.getTextOfLatestToast())
        assertTrue(AppLogStore.read(app).contains("测试心跳成功"))
        assertSignedHeartbeat()

        button.performClick()
        idleUntil { button.isEnabled }
        // Only the prefix of the failure text is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("测试心跳失败"))
        // Exactly one request per click.
        assertEquals(2, server!!.requestCount)
    }

    @Test
    fun keepAliveRunsInForegroundOnItsChannelWhileCreated() {
        // Only onCreate is run; the running flag and the foreground notification both come from
        // it.
        val controller = Robolectric.buildService(KeepAliveService::class.java).create()
        assertTrue(KeepAliveService.isRunning())
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(WechatMonitorApplication.KEEP_ALIVE_CHANNEL_ID, notification.channelId)
        // A null intent still gives START_STICKY.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
        controller.destroy()
        assertFalse(KeepAliveService.isRunning())
    }

    @Test
    fun bootStartsKeepAliveAndHeartbeatOnlyWhenConfigured() {
        // Sends the broadcast, lets the receiver run on the main looper and returns what it
        // started.
        fun broadcast(action: String): List<String> {
            app.sendBroadcast(Intent(action))
            idle()
            return startedServices()
        }
        // Without configuration boot starts only the keep-alive service; once configured, a
        // package replace starts both.
        assertEquals(listOf(keepAlive), broadcast(Intent.ACTION_BOOT_COMPLETED))
        configure("http://unused")
        assertEquals(listOf(keepAlive, heartbeat), broadcast(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Called directly with an action it does not handle, the receiver starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(emptyList<String>(), startedServices())
    }

    @Test
    fun networkBackRestartsStoppedServicesButNotWhileDown() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        fun connectivityChange(): List<String> {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idle()
            return startedServices()
        }
        // Gives the active network the internet capability so the broadcast counts as connected.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertEquals(listOf(keepAlive), connectivityChange())
        configure("http://unused")
        assertEquals(listOf(keepAlive, heartbeat), connectivityChange())

        // With no active network the same broadcast starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(emptyList<String>(), connectivityChange())
    }

    @Test
    fun watchdogChecksAtOnceAndEvery30SecondsAndRestartsOnDroppedConnection() {
        configure("http://unused")
        // start checks at once, so idling starts both services; advancing the paused clock 30
        // seconds runs the next check, which starts both again because no service was created here
        // and both still count as stopped.
        ServiceWatchdog.start(app)
        idle()
        assertEquals(listOf(keepAlive, heartbeat), startedServices())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf(keepAlive, heartbeat), startedServices())

        // The watchdog binds both services; resetAppState made them unbindable, so these
        // connections are never answered and the test calls them directly.
        val connections = shadowOf(app).boundServiceConnections.filterIsInstance<ServiceWatchdog.ServiceBinderConnection>()
        assertEquals(2, connections.size)
        // A dropped keep-alive connection restarts only that service, with no looper idle needed.
        connections[0].onServiceDisconnected(ComponentName(app, KeepAliveService::class.java))
        assertEquals(listOf(keepAlive), startedServices())
    }
}
