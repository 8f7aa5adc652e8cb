/*
 * Forwards each received broadcast to HeartbeatService.triggerHeartbeat, ignoring the intent's
 * contents.
 */
package com.example.wechatpaymonitor.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HeartbeatAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        HeartbeatService.triggerHeartbeat(context)
    }
}
