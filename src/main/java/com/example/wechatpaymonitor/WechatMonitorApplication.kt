/*
 * At process start it stores itself in a static instance, creates two notification channels on
 * Android 8.0 and later, and registers a connectivity receiver for the life of the process. Since
 * instance is lateinit, reading it before onCreate runs throws.
 */
package com.example.wechatpaymonitor

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import com.example.wechatpaymonitor.service.NetworkChangeReceiver

class WechatMonitorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        // 创建通知渠道（Android 8.0 以上）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The heartbeat channel is low importance so its ongoing notice stays quiet, while the
            // keep-alive channel is high importance; services must post with these same channel
            // ids.
            val heartbeatChannel = NotificationChannel(
                CHANNEL_ID,
                "微信收款监控-心跳",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "用于心跳服务状态通知"
            }
            val keepAliveChannel = NotificationChannel(
                KEEP_ALIVE_CHANNEL_ID,
                "微信收款监控-前台保活",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "用于前台保活服务通知，请勿关闭"
            }
            // Creating a channel whose id already exists does not change its importance on
            // installed devices, so editing the importance here needs a new channel id.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(heartbeatChannel)
            notificationManager?.createNotificationChannel(keepAliveChannel)
        }
        // Manifest receivers no longer get this broadcast from Android 7 on, so it is registered here.
        registerReceiver(NetworkChangeReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    companion object {
        const val CHANNEL_ID = "wechat_monitor_channel"
        const val KEEP_ALIVE_CHANNEL_ID = "wechat_monitor_keep_alive_channel"
        /**
         * The private setter leaves onCreate as the only place that assigns it.
         */
        lateinit var instance: WechatMonitorApplication
            private set
    }
}
