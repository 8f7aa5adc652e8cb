/*
 * Tests the payment path against a mock callback server. Payments come from the test-callback
 * dialog, the retry button in the records list, notifications posted to WechatNotificationService,
 * and direct PaymentHandler calls. assertSignedCallback takes the next recorded request and
 * recomputes its sign from the fixed configuration. Each test starts from reset app state, and
 * tearDown shuts the server down if one was made.
 */
package com.example.wechatpaymonitor

import android.app.AlertDialog
import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.PaymentRecordStore
import com.example.wechatpaymonitor.service.PaymentHandler
import com.example.wechatpaymonitor.service.WechatNotificationService
import com.google.gson.JsonParser
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Code 0 is the reply the tests expect to end with a success status.
     */
    private val ok = """{"code":0,"msg":"ok"}"""
    private lateinit var server: MockWebServer

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() {
        // The guard avoids an error in tearDown when a test fails before creating the server.
        if (::server.isInitialized) server.shutdown()
    }

    private fun records() = PaymentRecordStore.list(app)

    /** Asserts that the next callback's channel and sign are right, and returns its amount. */
    private fun assertSignedCallback(channelId: Int): Double {
        // Blocks until the next request and returns requests in arrival order.
        val request = server.takeRequest()
        assertEquals("/api/pay/app/callback", request.path)
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        val amount = body["amount"].asDouble
        assertEquals(channelId, body["channel_id"].asInt)
        // The sign covers key "secret", PID "1001", the channel, the amount at two decimals in
        // ROOT locale, and the timestamp. Channel 11 and 12.5 give md5("secret1001" + "11" +
        // "12.50" + timestamp).
        assertEquals(md5("secret1001$channelId${"%.2f".format(Locale.ROOT, amount)}${body["timestamp"].asLong}"), body["sign"].asString)
        return amount
    }

    @Test
    fun testCallbackDialogMakesRecordAndSignedCallbackAndRejectsBadAmount() {
        server = mockServer(json(ok))
        configure(server.baseUrl())
        val activity = launch()
        // Opens the dialog, types the amount, picks a source by index, confirms, then runs the
        // posted work.
        fun submit(amount: String, sourceIndex: Int) {
            activity.findViewById<View>(R.id.btnTestCallback).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("测试回调", shadowOf(dialog).title)
            (shadowOf(dialog).view as EditText).setText(amount)
            shadowOf(dialog).clickOnItem(sourceIndex)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // A bad amount is rejected before any record is made.
        submit("abc", 0)
        assertEquals("金额格式不正确", ShadowToast.getTextOfLatestToast())
        assertTrue(records().isEmpty())

        // A device language with a decimal comma still signs the amount as the server does.
        val locale = Locale.getDefault()
        // German formats decimals with a comma, so this checks that the sign still uses "88.51".
        Locale.setDefault(Locale.GERMANY)
        try {
            // Index 1 is the Alipay source, which maps to channel 12.
            submit("88.51", 1)
            idleUntil { records().firstOrNull()?.callbackStatus == "success" }
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(listOf("alipay_notification"), records().map { it.source })
        assertEquals(88.51, assertSignedCallback(12), 0.0)
    }

    @Test
    fun recordsListRetriesSameRecordCopiesAndClears() {
        server = mockServer(json(ok))
        configure(server.baseUrl())
        val failedId = PaymentRecordStore.createRecord(app, 12.5, "微信-微信支付：收款12.50元", "wechat_notification")
        PaymentRecordStore.markFailed(app, failedId, "回调失败")
        // Makes the second record strictly newer, so it is listed first.
        Thread.sleep(5)
        PaymentRecordStore.createRecord(app, 3.0, "newer", "qq_notification")
        val activity = launch()
        val list = activity.findViewById<ListView>(R.id.lvRecords)
        // Builds a row view straight from the adapter without a layout pass.
        fun row(position: Int) = list.adapter.getView(position, null, list)

        assertEquals("QQ", row(0).findViewById<TextView>(R.id.tvRecordSource).text.toString())
        val failedRow = row(1)
        assertEquals("回调失败", failedRow.findViewById<TextView>(R.id.tvRecordStatus).text.toString())
        failedRow.findViewById<View>(R.id.btnCopyRecord).performClick()
        assertTrue(clipboardText().contains("原始内容: 微信-微信支付：收款12.50元"))

        // The retry reuses the failed record: it turns successful while the count stays 2.
        failedRow.findViewById<View>(R.id.btnRetryCallback).performClick()
        idleUntil { records().first { it.id == failedId }.callbackStatus == "success" }
        assertEquals(2, records().size)
        // The WeChat source maps to channel 11.
        assertEquals(12.5, assertSignedCallback(11), 0.0)

        activity.findViewById<View>(R.id.btnClearRecords).performClick()
        // After clearing, the list holds only the placeholder row.
        assertEquals(1, list.adapter.count)
        assertEquals("暂无收款记录", row(0).findViewById<TextView>(android.R.id.text1).text.toString())
    }

    private fun post(service: WechatNotificationService, pkg: String, title: String, text: String) {
        val notification = Notification.Builder(app, "test").setContentTitle(title).setContentText(text).build()
        // Calls the listener directly, as the system would when a notification is posted.
        service.onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
        )
    }

    @Test
    fun onlyWalletNotificationsPassingTheRulesMakeRecordAndCallback() {
        server = mockServer(json(ok))
        configure(server.baseUrl())
        val service = Robolectric.buildService(WechatNotificationService::class.java).create().get()

        // Each of the first six posts is rejected; only the last one yields a record.
        post(service, "com.other.app", "微信支付", "微信支付收款1.00元")
        post(service, "com.tencent.mm", "张三", "微信支付收款2.00元")
        post(service, "com.tencent.mm", "微信支付", "微信红包 收款到账3.00元")
        post(service, "com.tencent.mm", "微信支付", "收款通知")
        post(service, "com.tencent.mm", "微信支付", "收款到账4.00元，另收款5.00元")
        post(service, "com.eg.android.AlipayGphone", "任意", "支付宝成功收款60000元")
        post(service, "com.tencent.mm", "微信支付", "微信支付收款12.50元")
        // Only the final post's payment reaches the callback.
        idleUntil { records().firstOrNull()?.callbackStatus == "success" }
        assertEquals(listOf(12.5), records().map { it.amount })
        assertEquals(12.5, assertSignedCallback(11), 0.0)
    }

    @Test
    fun paymentsPostedTogetherAreAllStoredWithTheirFinalStatus() {
        server = mockServer(*Array(3) { json(ok) })
        configure(server.baseUrl())
        val service = Robolectric.buildService(WechatNotificationService::class.java).create().get()

        post(service, "com.tencent.mm", "微信支付", "微信支付收款25.80元")
        post(service, "com.eg.android.AlipayGphone", "支付宝", "支付宝成功收款18.00元")
        post(service, "com.tencent.mobileqq", "QQ钱包", "QQ钱包收款3.50元")
        // Each payment is handled on its own thread; none may lose another's record, status or log.
        idleUntil { AppLogStore.read(app).lines().count { "回调成功" in it } == 3 }
        // Sorted because the three finish in no fixed order.
        assertEquals(listOf(3.5, 18.0, 25.8), records().map { it.amount }.sorted())
        assertEquals(List(3) { "success" }, records().map { it.callbackStatus })
    }

    @Test
    fun paymentHandlerSkipsWithoutSettingsOrChannelAndFailsAfterThreeAttempts() = runBlocking {
        // No settings yet, so the record is skipped without any request.
        PaymentHandler(settings()).handlePayment(1.0, "raw", source = "wechat_notification")
        assertEquals("skipped", records().single().callbackStatus)

        server = mockServer(*Array(3) { json("""{"code":1,"msg":"bad"}""") })
        // Blanking the QQ channel makes the QQ source skip before the network; requestCount stays
        // 0.
        configure(server.baseUrl()).qqChannelId = ""
        PaymentRecordStore.clear(app)
        PaymentHandler(settings()).handlePayment(2.0, "raw", source = "qq_notification")
        assertEquals("skipped", records().single().callbackStatus)
        assertEquals(0, server.requestCount)

        PaymentRecordStore.clear(app)
        // Alipay has a channel, but code 1 fails every try: three requests, then status failed
        // carrying the server's message.
        PaymentHandler(settings()).handlePayment(3.0, "raw", source = "alipay_notification")
        val record = records().single()
        assertEquals(listOf("failed", "3"), listOf(record.callbackStatus, record.attemptCount.toString()))
        assertTrue(record.callbackResult.contains("bad"))
        assertEquals(3, server.requestCount)
    }
}
