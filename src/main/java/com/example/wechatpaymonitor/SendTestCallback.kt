/*
 * Fires a manual test payment through PaymentHandler with raw content built from source and
 * amount, so source "wechat" and 0.01 give "manual_test_wechat_0.01"; selectedIndex must be valid
 * for payOptions.
 */
package com.example.wechatpaymonitor

import android.widget.Toast
import com.example.wechatpaymonitor.service.PaymentHandler

suspend fun MainActivity.sendTestCallback(
    amount: Double,
    selectedSource: String,
    payOptions: Array<String>,
    selectedIndex: Int
) {
    val paymentHandler = PaymentHandler(settingsRepository)
    paymentHandler.handlePayment(amount, "manual_test_${selectedSource}_${amount}", source = selectedSource)
    refreshRecords()
    refreshLogs()
    Toast.makeText(this, "${payOptions[selectedIndex]}测试回调已发起", Toast.LENGTH_SHORT).show()
}
