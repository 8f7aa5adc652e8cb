/*
 * On boot completion or after this app is updated in place, it restarts the keep-alive service
 * every time and the heartbeat service only when the settings report a heartbeat as configured,
 * logging each step to the app log. Both starts go through one helper, which picks the
 * foreground-service start on Android 8.0 and later.
 */
package com.example.wechatpaymonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.SettingsRepository
import com.example.wechatpaymonitor.service.HeartbeatService
import com.example.wechatpaymonitor.service.KeepAliveService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or one without an action is ignored, as is any action other than the two
        // listed below.
        val action = intent?.action ?: return
        if (action !in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED
            )
        ) {
            return
        }

        AppLogStore.append(context, "收到系统广播：$action，准备恢复服务")

        val keepAliveIntent = Intent(context, KeepAliveService::class.java)
        startForegroundAwareService(context, keepAliveIntent)

        val settingsRepository = SettingsRepository(context)
        // Without a heartbeat configuration only the keep-alive service comes back.
        if (settingsRepository.isHeartbeatConfigured) {
            val heartbeatIntent = Intent(context, HeartbeatService::class.java)
            startForegroundAwareService(context, heartbeatIntent)
            AppLogStore.append(context, "开机自动恢复心跳服务")
        }
    }

    private fun startForegroundAwareService(context: Context, intent: Intent) {
        // From API 26 a background receiver may not use startService freely, so
        // startForegroundService is used; the started service must then call startForeground
        // promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
