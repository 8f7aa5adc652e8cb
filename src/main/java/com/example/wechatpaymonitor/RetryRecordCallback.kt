/*
 * Lets the main screen resend a stored payment record through PaymentHandler, reusing its amount,
 * raw content, id and source, then reloads the record and log lists and shows a toast.
 */
package com.example.wechatpaymonitor

import android.widget.Toast
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.PaymentRecord
import com.example.wechatpaymonitor.service.PaymentHandler

suspend fun MainActivity.retryRecordCallback(record: PaymentRecord) {
    AppLogStore.append(this, "手动重试回调：记录=${record.id} 金额=${record.amount}")
    val paymentHandler = PaymentHandler(settingsRepository)
    paymentHandler.handlePayment(record.amount, record.rawContent, record.id, record.source)
    refreshRecords()
    refreshLogs()
    Toast.makeText(this, "已发起重新回调", Toast.LENGTH_SHORT).show()
}
