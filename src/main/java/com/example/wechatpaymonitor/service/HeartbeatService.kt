/*
 * Keeps a foreground service alive that reports a heartbeat on a repeating schedule built from
 * one-shot alarms. Starting the service runs onCreate, which sets the shared running flag and
 * posts the notification, and then onStartCommand, which calls triggerHeartbeat. triggerHeartbeat
 * books the next wakeup alarm and sends one heartbeat on a coroutine scope held by the companion.
 * Its log line goes to AppLogStore. onDestroy clears the flag and cancels the alarm through an
 * identical PendingIntent.
 */
package com.example.wechatpaymonitor.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import com.example.wechatpaymonitor.WechatMonitorApplication
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.SettingsRepository
import com.example.wechatpaymonitor.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 心跳服务：前台运行，按 heartbeatInterval 秒经由闹钟定时上报心跳
 */
class HeartbeatService : Service() {

    /**
     * The scope and running flag are process-wide, so triggerHeartbeat works without a service
     * instance.
     */
    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CLIENT_ID = "wechat_app_android"

        /**
         * SupervisorJob keeps one failed heartbeat from cancelling the scope, so later launches
         * still run. The scope is never cancelled, so a request in flight finishes after
         * onDestroy.
         */
        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        /**
         * Written by onCreate and onDestroy, and read through isRunning from any thread.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running

        /**
         * Sets the next alarm first, so that a stop during the request cancels it, then sends one
         * heartbeat with the saved settings.
         */
        fun triggerHeartbeat(context: Context) {
            val appContext = context.applicationContext
            val settingsRepository = SettingsRepository(appContext)
            val alarmManager = appContext.getSystemService(AlarmManager::class.java)
            // Interval is in seconds, so 30 gives now + 30000 ms. setAndAllowWhileIdle fires once,
            // which is why every trigger must book the next alarm.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + settingsRepository.heartbeatInterval * 1000L,
                alarmIntent(appContext)
            )
            scope.launch {
                ApiClient.getInstance(settingsRepository).sendHeartbeat(
                    settingsRepository.merchantPid,
                    settingsRepository.channelIdsForHeartbeat,
                    settingsRepository.merchantKey,
                    CLIENT_ID
                ).fold(
                    onSuccess = { AppLogStore.append(appContext, "心跳上报成功：$it") },
                    onFailure = { AppLogStore.append(appContext, "心跳上报失败：${it.message}") }
                )
            }
        }

        /**
         * Request code 0 and the same explicit intent yield a matching PendingIntent on every
         * call, so a new alarm replaces the pending one and cancel finds it.
         */
        private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, HeartbeatAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        startForegroundWithNotification(
            NOTIFICATION_ID,
            WechatMonitorApplication.CHANNEL_ID,
            android.R.drawable.ic_popup_sync,
            "心跳服务运行中"
        )
        AppLogStore.append(this, "心跳服务已启动")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        triggerHeartbeat(this)
        // After the system kills the process, START_STICKY recreates the service, and this call
        // books a new alarm.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onDestroy() {
        running = false
        // Stops the alarm chain; a heartbeat already launched still completes.
        getSystemService(AlarmManager::class.java).cancel(alarmIntent(this))
        AppLogStore.append(this, "心跳服务已停止")
        super.onDestroy()
    }
}
