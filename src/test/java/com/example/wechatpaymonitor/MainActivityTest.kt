package com.example.wechatpaymonitor

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.example.wechatpaymonitor.service.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetAppState()

    @Test
    fun launchShowsHomeWithChannelsAndStartsKeepAlive() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sectionHome).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sectionSettings).visibility)
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notificationManager.getNotificationChannel(WechatMonitorApplication.CHANNEL_ID))
        assertNotNull(notificationManager.getNotificationChannel(WechatMonitorApplication.KEEP_ALIVE_CHANNEL_ID))
        assertEquals(
            "回调配置: ✗ | 心跳配置: ✗",
            activity.findViewById<TextView>(R.id.tvConfig).text.toString()
        )
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertEquals(true, KeepAliveService::class.java.name in started)
    }
}
