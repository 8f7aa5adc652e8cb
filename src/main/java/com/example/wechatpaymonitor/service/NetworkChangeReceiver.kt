/*
 * Restarts the monitoring services when connectivity returns. Each connectivity broadcast triggers
 * a fresh check for an internet-capable network. If one is found, the event is logged and the
 * keep-alive service is restarted if it reports not running. The heartbeat service is restarted
 * only when heartbeat settings are configured and it is also down. Restart failures are caught and
 * written only to Logcat.
 */
package com.example.wechatpaymonitor.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.SettingsRepository

class NetworkChangeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "NetworkChangeReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns here. Connectivity loss passes this check but
        // ends at the isConnected test.
        if (intent?.action != ConnectivityManager.CONNECTIVITY_ACTION) return

        val isConnected = isNetworkAvailable(context)
        if (isConnected) {
            Log.i(TAG, "网络已恢复，检查服务状态")
            AppLogStore.append(context, "网络已恢复，检查服务状态")

            // 网络恢复后重启保活服务（如果未运行）
            if (!KeepAliveService.isRunning()) {
                restartService(context, KeepAliveService::class.java)
            }

            // 网络恢复后重启心跳服务（如果已配置且未运行）
            val settingsRepository = SettingsRepository(context)
            if (settingsRepository.isHeartbeatConfigured && !HeartbeatService.isRunning()) {
                restartService(context, HeartbeatService::class.java)
            }
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        // On API 23 and above, an active network that advertises NET_CAPABILITY_INTERNET counts as
        // connected, whether or not it has been validated. Older releases fall back to
        // NetworkInfo.isConnected.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        }
    }

    private fun restartService(context: Context, serviceClass: Class<out Service>) {
        try {
            val intent = Intent(context, serviceClass)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 this must be a foreground start, and the started service then has to
                // call startForeground within the platform's time limit.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Log.i(TAG, "网络恢复后重启服务: ${serviceClass.simpleName}")
            AppLogStore.append(context, "网络恢复后重启服务: ${serviceClass.simpleName}")
        } catch (e: Exception) {
            // A start refused by the system, such as a background-start restriction, lands here.
            // It is logged to Logcat but not to AppLogStore, unlike the success message.
            Log.e(TAG, "重启服务失败: ${e.message}")
        }
    }
}
