/*
 * Keeps the keep-alive and heartbeat services alive in two ways. A main-looper Runnable checks
 * both every 30 seconds and restarts whichever reports not running; the heartbeat service is
 * restarted only when it is configured. Zero-flag bindings also report when a service's process is
 * lost, and the matching service is restarted at once. All state lives in this process-wide
 * object. start is guarded so repeat calls do nothing, and stop cancels the loop and unbinds the
 * connections start stored, so the two are meant to be paired.
 */
package com.example.wechatpaymonitor.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.example.wechatpaymonitor.WechatMonitorApplication
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.SettingsRepository

/**
 * 服务看门狗：定期检查服务状态，如果停止则自动重启
 */
object ServiceWatchdog {

    private const val TAG = "ServiceWatchdog"
    /**
     * 30_000 ms = 30 s between the end of one check and the start of the next.
     */
    private const val CHECK_INTERVAL_MS = 30_000L // 30秒检查一次

    /**
     * The handler is tied to the main looper, so every check runs on the main thread whichever
     * thread called start.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isRunning = false
    /**
     * Holds one connection per bound service, here two. stop unbinds exactly these and then clears
     * the list, so a later start binds afresh.
     */
    private val connections = mutableListOf<ServiceBinderConnection>()

    private val checkRunnable = object : Runnable {
        override fun run() {
            checkAndRestartServices()
            // The next check is scheduled after this one finishes, so rounds are 30 s apart plus
            // the check time.
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun start(context: Context) {
        // A repeated start returns here, so checkRunnable is not posted twice and the services are
        // not bound again.
        if (isRunning) return
        isRunning = true
        Log.i(TAG, "服务看门狗已启动")
        AppLogStore.append(context, "服务看门狗已启动")
        // post rather than postDelayed, so the first check runs straight away instead of after 30
        // s.
        handler.post(checkRunnable)
        // Bound without BIND_AUTO_CREATE, so that a bound service can still be stopped.
        listOf(KeepAliveService::class.java, HeartbeatService::class.java).forEach { serviceClass ->
            val connection = ServiceBinderConnection()
            // With flags 0 the connection is delivered only while the service was started by some
            // other call. The application context keeps the binding independent of the caller's
            // lifetime.
            context.applicationContext.bindService(Intent(context, serviceClass), connection, 0)
            connections.add(connection)
        }
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(checkRunnable)
        val context = WechatMonitorApplication.instance
        connections.forEach { context.unbindService(it) }
        connections.clear()
        Log.i(TAG, "服务看门狗已停止")
    }

    private fun checkAndRestartServices() {
        // The Runnable holds no context, so the application singleton supplies one.
        val context = WechatMonitorApplication.instance

        // 检查 KeepAliveService
        if (!KeepAliveService.isRunning()) {
            Log.w(TAG, "KeepAliveService 未运行，正在重启...")
            AppLogStore.append(context, "检测到保活服务停止，正在重启...")
            restartService(context, KeepAliveService::class.java)
        }

        // 检查 HeartbeatService（如果已配置）
        if (!HeartbeatService.isRunning()) {
            val settingsRepository = SettingsRepository(context)
            if (settingsRepository.isHeartbeatConfigured) {
                Log.w(TAG, "HeartbeatService 未运行，正在重启...")
                AppLogStore.append(context, "检测到心跳服务停止，正在重启...")
                restartService(context, HeartbeatService::class.java)
            }
        }
    }

    private fun restartService(context: Context, serviceClass: Class<out Service>) {
        try {
            val intent = Intent(context, serviceClass)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            // A failed start is logged to both Logcat and AppLogStore. The next periodic round
            // retries 30 s later.
            Log.e(TAG, "重启服务失败: ${e.message}")
            AppLogStore.append(context, "重启服务失败: ${e.message}")
        }
    }

    /**
     * 服务异常断开监听
     */
    class ServiceBinderConnection : ServiceConnection {
        /**
         * Only logs; this also fires again when a dropped service comes back, because the binding
         * stays registered.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "服务已连接: $name")
        }

        /**
         * Called when the hosting process dies, not on unbind. The class name picks which service
         * to restart, and any other name, or null, is ignored.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "服务断开: $name，准备重启...")
            val context = WechatMonitorApplication.instance
            AppLogStore.append(context, "服务断开: $name，准备重启...")

            // 判断是哪个服务断开
            when {
                name?.className == KeepAliveService::class.java.name ->
                    restartService(context, KeepAliveService::class.java)
                name?.className == HeartbeatService::class.java.name ->
                    restartService(context, HeartbeatService::class.java)
            }
        }
    }
}
