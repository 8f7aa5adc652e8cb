/*
 * Keeps a rolling text log in private SharedPreferences under one key. append reads the whole
 * stored string, adds one timestamped line and writes back at most the 200 newest non-blank lines.
 * read returns that newline-joined text, or an empty string when nothing is stored, and clear
 * deletes the key.
 */
package com.example.wechatpaymonitor.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLogStore {
    private const val PREFS_NAME = "wechat_monitor_logs"
    private const val KEY_LOGS = "logs"
    private const val MAX_LINES = 200

    @Synchronized
    fun append(context: Context, message: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val timestamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val oldLogs = prefs.getString(KEY_LOGS, "") ?: ""
        // Keep only the most recent MAX_LINES non-blank lines
        val newLines = oldLogs
            .lines()
            .filter { it.isNotBlank() }
            .plus("[$timestamp] $message")
            .takeLast(MAX_LINES)
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // an immediate read or append sees the new line.
        prefs.edit().putString(KEY_LOGS, newLines.joinToString("\n")).apply()
    }

    fun read(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LOGS, "") ?: ""
    }

    fun clear(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_LOGS).apply()
    }
}
