/*
 * Payment entry stored as JSON; callback fields are mutated in place as callback handling
 * proceeds.
 */
package com.example.wechatpaymonitor.data

data class PaymentRecord(
    val id: String,
    val source: String,
    val amount: Double,
    val rawContent: String,
    val detectedAt: Long,
    var callbackStatus: String,
    var callbackResult: String,
    var callbackAt: Long? = null,
    var attemptCount: Int = 0
)
