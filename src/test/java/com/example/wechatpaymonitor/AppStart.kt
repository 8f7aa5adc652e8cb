package com.example.wechatpaymonitor

import android.app.AlertDialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.service.HeartbeatService
import com.example.wechatpaymonitor.service.KeepAliveService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/**
 * The start, not a test: runs the app with Robolectric as its Android host.
 *   mvn -B -q test -Dtest=AppStart [-Dlink=exampleapp://config?...] [-Dseconds=5]
 * It does Android's part only: opens MainActivity from the launcher or the link (and confirms the
 * import dialog as the user would), creates and starts the services the app starts, destroys the
 * ones it stops, delivers alarms when due, then prints the section on screen and the app's log.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    @Test
    fun run() {
        val link = System.getProperty("link").orEmpty()
        val seconds = System.getProperty("seconds", "5").toLong()
        ShadowAlarmManager.setAutoSchedule(true)
        // Robolectric records a bind as a start; Android creates no service for a bind without
        // BIND_AUTO_CREATE, so the watchdog's binds are taken and left unanswered.
        listOf(HeartbeatService::class.java, KeepAliveService::class.java).forEach {
            shadowOf(app).declareComponentUnbindable(ComponentName(app, it))
        }
        val intent = if (link.isBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .firstOrNull { shadowOf(it).title == "确认导入配置" }
            ?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()

        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            runServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }

        val section = listOf(R.id.sectionHome, R.id.sectionRecords, R.id.sectionLogs, R.id.sectionSettings)
            .map { activity.findViewById<View>(it) }
            .first { it.visibility == View.VISIBLE }
        println("== screen ==")
        printTexts(section)
        println("== log ==")
        println(AppLogStore.read(app))
    }

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            val name = started.component!!.className
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, started).create()
            }.withIntent(started).startCommand(0, 1)
        }
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.remove(stopped.component!!.className)?.destroy()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
