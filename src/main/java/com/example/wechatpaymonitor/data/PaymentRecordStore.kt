/*
 * Persists payment records as one Gson JSON array in private SharedPreferences, capped at the 200
 * newest by detection time. createRecord adds a pending entry and returns its random UUID, which
 * callers pass to the mark methods. Each mark method loads the whole list, changes the matching
 * record and rewrites the list. markAttempt sets status to calling, and success, failed or skipped
 * also stamp callbackAt.
 */
package com.example.wechatpaymonitor.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object PaymentRecordStore {
    private const val PREFS_NAME = "wechat_monitor_payment_records"
    private const val KEY_RECORDS = "records"
    private const val MAX_RECORDS = 200

    private val gson = Gson()

    @Synchronized
    fun createRecord(
        context: Context,
        amount: Double,
        rawContent: String,
        source: String
    ): String {
        val records = getMutableRecords(context)
        val id = UUID.randomUUID().toString()
        val record = PaymentRecord(
            id = id,
            source = source,
            amount = amount,
            rawContent = rawContent,
            detectedAt = System.currentTimeMillis(),
            callbackStatus = "pending",
            callbackResult = "等待回调"
        )
        // Added at the end without ordering; saveRecords sorts newest first before trimming.
        records.add(record)
        saveRecords(context, records)
        return id
    }

    /**
     * attemptCount is overwritten with the given value, not incremented, so the caller supplies
     * the running count.
     */
    fun markAttempt(context: Context, id: String, attempt: Int, message: String) {
        updateRecord(context, id) {
            it.attemptCount = attempt
            it.callbackStatus = "calling"
            it.callbackResult = message
        }
    }

    fun markSuccess(context: Context, id: String, message: String) {
        updateRecord(context, id) {
            it.callbackStatus = "success"
            it.callbackResult = message
            it.callbackAt = System.currentTimeMillis()
        }
    }

    fun markFailed(context: Context, id: String, message: String) {
        updateRecord(context, id) {
            it.callbackStatus = "failed"
            it.callbackResult = message
            it.callbackAt = System.currentTimeMillis()
        }
    }

    fun markSkipped(context: Context, id: String, message: String) {
        updateRecord(context, id) {
            it.callbackStatus = "skipped"
            it.callbackResult = message
            it.callbackAt = System.currentTimeMillis()
        }
    }

    fun list(context: Context): List<PaymentRecord> {
        // Records come from a fresh parse, so changing them does not alter storage.
        return getMutableRecords(context).sortedByDescending { it.detectedAt }
    }

    fun clear(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_RECORDS).apply()
    }

    /**
     * Synchronized with createRecord on the same object, so their load-modify-save cycles do not
     * interleave and drop each other's writes.
     */
    @Synchronized
    private fun updateRecord(
        context: Context,
        id: String,
        action: (PaymentRecord) -> Unit
    ) {
        val records = getMutableRecords(context)
        // An id that is absent, for example trimmed past MAX_RECORDS or removed by clear, is
        // ignored and nothing is saved.
        val record = records.firstOrNull { it.id == id } ?: return
        action(record)
        saveRecords(context, records)
    }

    private fun getMutableRecords(context: Context): MutableList<PaymentRecord> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_RECORDS, "") ?: ""
        if (json.isBlank()) return mutableListOf()
        // An anonymous TypeToken subclass keeps the PaymentRecord element type that a plain class
        // literal would lose to erasure.
        val listType = object : TypeToken<MutableList<PaymentRecord>>() {}.type
        // Gson returns null for input such as the JSON literal null, which falls back to an empty
        // list.
        return gson.fromJson(json, listType) ?: mutableListOf()
    }

    private fun saveRecords(context: Context, records: List<PaymentRecord>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Store only the newest MAX_RECORDS entries
        val normalized = records
            .sortedByDescending { it.detectedAt }
            .take(MAX_RECORDS)
        prefs.edit().putString(KEY_RECORDS, gson.toJson(normalized)).apply()
    }
}
