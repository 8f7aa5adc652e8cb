/*
 * Turns one detected payment into a stored record and a callback to the merchant server.
 * handlePayment first makes sure a record exists, then checks the callback settings and the
 * channel for the payment's source. It then posts the callback up to three times, one second
 * apart. The record's status is updated at every step (attempt, success, skipped or failed), and
 * each step is logged.
 */
package com.example.wechatpaymonitor.service

import android.util.Log
import com.example.wechatpaymonitor.WechatMonitorApplication
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.PaymentRecordStore
import com.example.wechatpaymonitor.data.SettingsRepository
import com.example.wechatpaymonitor.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 收款处理：记录收款并回调商户服务器，失败时重试
 */
class PaymentHandler(private val settingsRepository: SettingsRepository) {

    companion object {
        private const val TAG = "PaymentHandler"
        /**
         * Three attempts means at most two waits, about 2 s plus request time.
         */
        private const val MAX_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 1_000L
        private const val PAY_STATUS = "success"
    }

    /**
     * A new payment gets a record; a retry passes the id of the record it reuses.
     */
    suspend fun handlePayment(
        amount: Double,
        rawContent: String,
        recordId: String? = null,
        source: String
    ) {
        val context = WechatMonitorApplication.instance
        // A null recordId creates a record. A retry reuses its id, so no duplicate row appears.
        val id = recordId ?: PaymentRecordStore.createRecord(context, amount, rawContent, source)

        // Skips before any network call; marking the record skipped keeps it from staying pending.
        if (!settingsRepository.isCallbackConfigured) {
            PaymentRecordStore.markSkipped(context, id, "回调配置不完整，已跳过")
            AppLogStore.append(context, "跳过回调：回调配置不完整，金额=$amount")
            return
        }
        // Null when the source has no channel configured; the record is then skipped as well.
        val channelId = settingsRepository.getChannelIdForSource(source)
        if (channelId == null) {
            PaymentRecordStore.markSkipped(context, id, "未配置该来源的通道ID，已跳过")
            AppLogStore.append(context, "跳过回调：来源=$source 未配置通道ID，金额=$amount")
            return
        }

        // Keeps the newest failure message for the final status.
        var lastError = ""
        for (attempt in 1..MAX_ATTEMPTS) {
            PaymentRecordStore.markAttempt(context, id, attempt, "第${attempt}次回调中")
            AppLogStore.append(context, "发起回调(第${attempt}次)：通道=$channelId 金额=$amount")
            // One Date feeds both the formatted time and the seconds value, so the two agree.
            // Dividing milliseconds truncates, so 5999 ms gives 5.
            val now = Date()
            val result = ApiClient.getInstance(settingsRepository).callbackPayment(
                settingsRepository.merchantPid,
                channelId,
                amount,
                settingsRepository.merchantKey,
                PAY_STATUS,
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now),
                now.time / 1000
            )
            // The first success returns at once, ending the retries.
            if (result.isSuccess) {
                PaymentRecordStore.markSuccess(context, id, "回调成功")
                AppLogStore.append(context, "回调成功：通道=$channelId 金额=$amount")
                return
            }
            // A failure with no message still gets a fixed text.
            lastError = result.exceptionOrNull()?.message ?: "未知错误"
            Log.w(TAG, "回调失败(第${attempt}次): $lastError")
            AppLogStore.append(context, "回调失败(第${attempt}次)：$lastError")
            // No wait after the last attempt.
            if (attempt < MAX_ATTEMPTS) {
                delay(RETRY_DELAY_MS)
            }
        }
        // Reached only after every attempt fails, so the record ends with attempt count 3.
        PaymentRecordStore.markFailed(context, id, "回调失败：$lastError")
    }
}
