/*
 * Holds the process in the foreground with an ongoing notification and does no other work. The
 * running flag tracks the span from onCreate to onDestroy. The file also holds the notification
 * helper that both services call from onCreate.
 */
package com.example.wechatpaymonitor.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.example.wechatpaymonitor.WechatMonitorApplication
import com.example.wechatpaymonitor.data.AppLogStore

/**
 * 前台保活服务：以常驻通知保持进程存活
 */
class KeepAliveService : Service() {

    companion object {
        /**
         * Differs from the heartbeat's ID 1, so both notifications can be shown at once.
         */
        private const val NOTIFICATION_ID = 2

        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        startForegroundWithNotification(
            NOTIFICATION_ID,
            WechatMonitorApplication.KEEP_ALIVE_CHANNEL_ID,
            android.R.drawable.ic_dialog_info,
            "前台保活运行中"
        )
        AppLogStore.append(this, "前台保活服务已启动")
    }

    /**
     * Each start does nothing; START_STICKY asks the system to recreate the service if it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onDestroy() {
        running = false
        AppLogStore.append(this, "前台保活服务已停止")
        super.onDestroy()
    }
}

/**
 * Puts the service in the foreground with an ongoing notification on the given channel.
 */
internal fun Service.startForegroundWithNotification(id: Int, channelId: String, icon: Int, text: String) {
    // Ongoing, so the user cannot swipe the notification away.
    val notification = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(icon)
        .setContentTitle("微信收款监控")
        .setContentText(text)
        .setOngoing(true)
        .build()
    startForeground(id, notification)
}
