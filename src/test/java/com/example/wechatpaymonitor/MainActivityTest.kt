/*
 * Drives MainActivity through its UI under Robolectric. The tests cover section switching,
 * validating and saving the settings form, importing a config by scan in three text forms, and a
 * denied camera request. They also cover deep-link import with its confirm dialog, the log list,
 * the notification-listener button and the update check against a mock HTTP server. @Before resets
 * stored app state, so no test sees another's settings, records or logs. Small helpers read view
 * text, find the visible section, fill the form in a fixed field order and compare the saved
 * settings.
 */
package com.example.wechatpaymonitor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.service.HeartbeatService
import com.example.wechatpaymonitor.service.KeepAliveService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order matches the bottom bar: home, records, logs, settings;
     * bottomBarAndGoSettingsSwitchSections depends on it.
     */
    private val sections = listOf(R.id.sectionHome, R.id.sectionRecords, R.id.sectionLogs, R.id.sectionSettings)

    @Before
    fun setUp() = resetAppState()

    /**
     * Converts to String, so comparisons with literals check content.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns a list, so a check for one section also fails when two are visible.
     */
    private fun Activity.visibleSections() = sections.filter { findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * zip pairs by position: the order is URL, PID, WeChat, Alipay, QQ, key. Fewer values fill
     * only the leading fields; fillForm("a", "b") sets just URL and PID.
     */
    private fun Activity.fillForm(vararg values: String) = listOf(
        R.id.etMainServerUrl, R.id.etMainMerchantPid, R.id.etMainWechatChannelId,
        R.id.etMainAlipayChannelId, R.id.etMainQqChannelId, R.id.etMainMerchantKey
    ).zip(values).forEach { (id, value) -> findViewById<EditText>(id).setText(value) }

    /**
     * PID "1001" and key "k" are fixed because every saving test uses them.
     */
    private fun assertSaved(url: String, wechat: String, alipay: String, qq: String) = with(settings()) {
        assertEquals(listOf(url, "1001", wechat, alipay, qq, "k"),
            listOf(serverUrl, merchantPid, wechatChannelId, alipayChannelId, qqChannelId, merchantKey))
    }

    /**
     * Shown dialogs accumulate, so the newest with that title is taken; null when none was shown.
     */
    private fun shownDialog(title: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { shadowOf(it).title == title }

    @Test
    fun launchShowsHomeWithChannelsAndStartsKeepAlive() {
        val activity = launch()

        assertEquals(listOf(R.id.sectionHome), activity.visibleSections())
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notificationManager.getNotificationChannel(WechatMonitorApplication.CHANNEL_ID))
        assertNotNull(notificationManager.getNotificationChannel(WechatMonitorApplication.KEEP_ALIVE_CHANNEL_ID))
        // After the reset, neither callback nor heartbeat settings are complete.
        assertEquals("回调配置: ✗ | 心跳配置: ✗", activity.text(R.id.tvConfig))
        // Keep-alive starts at launch even without any configuration.
        assertTrue(KeepAliveService::class.java.name in startedServices())
        // The listener permission is not granted in the test environment, so the prompt appears.
        assertNotNull(shownDialog("需要通知监听权限"))
    }

    @Test
    fun bottomBarAndGoSettingsSwitchSections() {
        val activity = launch()
        val bottomNav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Pairs each item with the sections rotated by one: records, logs, settings, then home.
        listOf(R.id.nav_records, R.id.nav_logs, R.id.nav_settings, R.id.nav_home).zip(sections.drop(1) + sections[0])
            .forEach { (item, section) ->
                bottomNav.selectedItemId = item
                assertEquals(listOf(section), activity.visibleSections())
            }
        // Jumps from the home section straight to settings.
        activity.findViewById<View>(R.id.btnGoSettings).performClick()
        assertEquals(listOf(R.id.sectionSettings), activity.visibleSections())
    }

    @Test
    fun settingsFormLoadsValidatesAndSaves() {
        configure("http://old")
        val activity = launch()
        assertEquals("http://old", activity.text(R.id.etMainServerUrl))
        // Called only to take the services already started by launch, so the final check sees
        // those started by saving.
        startedServices()

        // Alipay channel "0" is rejected: the field shows an error and the stored values stay as
        // configured.
        activity.fillForm("http://new", "1001", "11", "0", "13", "k")
        activity.findViewById<View>(R.id.btnSaveMainSettings).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.etMainAlipayChannelId).error)
        assertEquals(listOf("http://old", "11", "secret"), with(settings()) { listOf(serverUrl, wechatChannelId, merchantKey) })

        // Clears storage, so the next save is seen writing every field.
        settings().clear()
        activity.fillForm("http://new", "1001", "11", "12", "13", "k")
        activity.findViewById<View>(R.id.btnSaveMainSettings).performClick()
        assertSaved("http://new", "11", "12", "13")
        assertTrue(AppLogStore.read(app).contains("主界面设置已保存"))
        // A full save flips both statuses and starts the heartbeat service.
        assertEquals("回调配置: ✓ | 心跳配置: ✓", activity.text(R.id.tvConfig))
        assertTrue(HeartbeatService::class.java.name in startedServices())
    }

    @Test
    fun scanFillsFormFromEachTextFormAndToastsBadText() {
        // Built directly so the controller is kept for pause and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // With camera granted, a click goes straight to the scanner without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Clicks scan, checks that the scanner was started and hands the text back as its result.
        fun scan(text: String) {
            activity.findViewById<View>(R.id.btnScanFillConfig).performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, started.intent.component?.className)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }

        // Without channel ids nothing is stored, the toast says so, and the scan survives the resume.
        scan("url=http://kv&pid=1001&key=k&qq_channel_id=7")
        assertEquals("通道ID无效，配置未保存", ShadowToast.getTextOfLatestToast())
        assertEquals("", settings().serverUrl)
        controller.pause().resume()
        assertEquals("http://kv", activity.text(R.id.etMainServerUrl))

        // JSON form with all six keys saves everything.
        scan("""{"server_url":"http://json","pid":"1001","key":"k","wechat_channel_id":"1","alipay_channel_id":"2","qq_channel_id":"3"}""")
        assertSaved("http://json", "1", "2", "3")
        assertEquals("扫码填充并保存成功", ShadowToast.getTextOfLatestToast())
        scan("exampleapp://config?url=http%3A%2F%2Fquery&merchant_pid=1001&key=k&wechat=4&alipay=5&qq=6")
        assertSaved("http://query", "4", "5", "6")
        // The same text rejected first now saves, because WeChat 4 and Alipay 5 are already stored
        // and only QQ changes to 7.
        scan("url=http://kv&pid=1001&key=k&qq_channel_id=7")
        assertSaved("http://kv", "4", "5", "7")
        assertEquals("http://kv", activity.text(R.id.etMainServerUrl))
        // Unreadable text leaves the settings unchanged.
        scan("not a config")
        assertEquals("二维码解析失败，请检查格式", ShadowToast.getTextOfLatestToast())
        assertSaved("http://kv", "4", "5", "7")
    }

    @Test
    fun deniedCameraPermissionToastsInsteadOfScanning() {
        val activity = launch()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.btnScanFillConfig).performClick()
        // The permission request goes out as an activity-for-result launch.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Delivers a denied grant result through the contract's extra.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        assertEquals("未授予相机权限，无法扫码", ShadowToast.getTextOfLatestToast())
        // No scanner is opened after a denial.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun configLinkAsksThenSavesAndUnusableLinkToasts() {
        // A link without a key fails to parse, so no dialog is shown.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://config?url=http://link&pid=1001&wechat=1")))
        assertEquals("扫码链接解析失败", ShadowToast.getTextOfLatestToast())
        assertNull(shownDialog("确认导入配置"))

        // A link with a key but no channel IDs gets the dialog; confirming it saves nothing.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://config?url=http://link&pid=1001&key=k")))
        shownDialog("确认导入配置")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click before the toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("通道ID无效，配置未保存", ShadowToast.getTextOfLatestToast())

        launch(Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://config?url=http://link&pid=1001&key=k&wechat=1&alipay=2&qq=3")))
        // Nothing is stored until the user confirms.
        assertEquals("", settings().serverUrl)
        shownDialog("确认导入配置")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertSaved("http://link", "1", "2", "3")
    }

    @Test
    fun logsListNewestFirstCopyAndClear() {
        val activity = launch()
        val logs = activity.findViewById<ListView>(R.id.lvLogs)
        // Clears the entries written during launch, so only the two below are listed.
        AppLogStore.clear(app)
        AppLogStore.append(app, "first")
        AppLogStore.append(app, "second")
        activity.findViewById<View>(R.id.btnRefreshLogs).performClick()
        // The list is newest first, so row 0 holds "second".
        assertTrue((logs.adapter.getItem(0) as String).endsWith("second"))
        // Tapping a row copies that entry.
        logs.performItemClick(null, 1, 1)
        assertTrue(clipboardText().endsWith("first"))
        activity.findViewById<View>(R.id.btnCopyAllLogs).performClick()
        // Copy-all writes oldest first; (?s) lets .* span newlines.
        assertTrue(clipboardText().matches(Regex("(?s).*first\n.*second")))
        activity.findViewById<View>(R.id.btnClearLogs).performClick()
        // An empty log shows a single placeholder row.
        assertEquals(listOf("暂无日志"), (0 until logs.adapter.count).map { logs.adapter.getItem(it) })
    }

    @Test
    fun notificationAccessButtonOpensSettingsAndTellsState() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("开启通知监听权限", activity.text(R.id.btnNotificationAccess))
        activity.findViewById<View>(R.id.btnNotificationAccess).performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Enables the listener by naming its component in the secure setting.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${app.packageName}.service.WechatNotificationService")
        // The state is read again on resume.
        controller.pause().resume()
        assertEquals("重新配置通知监听权限", activity.text(R.id.btnNotificationAccess))
        assertEquals("通知监听权限: 已开启", activity.text(R.id.tvListenerStatus))
    }

    @Test
    fun checkUpdateTellsNewerOrCurrentOpensDownloadAndToastsFailure() {
        fun latest(version: String) = json("""{"success":true,"latest":{"version":"$version","version_name":"v$version",""" +
            """"description":"修复问题","release_time":"2026-12-01","download_url":"http://dl/app.apk","update_tutorial":"安装"}}""")
        // Responses are served in order: newer, not newer, then an error.
        val server = mockServer(latest("1.2.0"), latest("1.0"), json("""{"success":false,"error":"维护中"}"""))
        // Points the update check at the mock server.
        System.setProperty("update.url", server.url("/app/checkVersion.php?type=android").toString())
        try {
            val activity = launch()
            val button = activity.findViewById<Button>(R.id.btnCheckUpdate)
            // The button is disabled while the check runs; the check is done once it is enabled
            // again.
            fun check() {
                button.performClick()
                assertFalse(button.isEnabled)
                idleUntil { button.isEnabled }
            }

            check()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("发现新版本", shadowOf(dialog).title)
            assertTrue(shadowOf(dialog).message.contains("修复问题"))
            // Here the negative button opens the download link.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val download = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "http://dl/app.apk", download.action to download.dataString)
            // Version "1.0" is not newer, so the current-version dialog is shown.
            check()
            assertEquals("当前已是最新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            check()
            // The server's error text is toasted, and the button label is restored.
            assertEquals("检查更新失败：维护中", ShadowToast.getTextOfLatestToast())
            assertEquals("检查更新", button.text.toString())
            // The first request was sent with the expected path and type query.
            assertEquals("/app/checkVersion.php?type=android", server.takeRequest().path)

            // An activity destroyed while the check is in flight shows no dialog.
            server.enqueue(latest("1.2.0").setBodyDelay(300, TimeUnit.MILLISECONDS))
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val dialogs = ShadowDialog.getShownDialogs().size
            val pending = controller.get().findViewById<Button>(R.id.btnCheckUpdate)
            pending.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Waits until the request has arrived, so destroy happens after it started.
            server.takeRequest()
            controller.pause().stop().destroy()
            idleUntil { pending.isEnabled }
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        } finally {
            // Runs even when an assertion fails, so later tests see no leftover URL or server.
            System.clearProperty("update.url")
            server.shutdown()
        }
    }
}
