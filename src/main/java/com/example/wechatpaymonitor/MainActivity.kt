/*
 * Runs a single-screen console for a payment-notification monitor, with four sections (home,
 * records, logs, settings) that the bottom navigation shows one at a time. Payment records and log
 * lines are read from PaymentRecordStore and AppLogStore on each refresh and rendered into two
 * ListViews. The settings form is the staging area for configuration: typed values, QR scans and
 * confirmed deep links all fill the EditTexts first, and only saveSettings validates them and
 * writes them to SettingsRepository. onCreate and onResume run the same chain that refreshes
 * status, requests permissions and starts the keep-alive and heartbeat services. Boolean flags
 * make sure a prompt or an automatic heartbeat start happens at most once while it is pending.
 */
package com.example.wechatpaymonitor

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.PaymentRecord
import com.example.wechatpaymonitor.data.PaymentRecordStore
import com.example.wechatpaymonitor.data.SettingsRepository
import com.example.wechatpaymonitor.network.ApiClient
import com.example.wechatpaymonitor.service.HeartbeatService
import com.example.wechatpaymonitor.service.KeepAliveService
import com.example.wechatpaymonitor.service.ServiceWatchdog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val TEST_HEARTBEAT_TIMEOUT_SECONDS = 10L
    }

    /**
     * Assigned in onCreate before any form load or status update; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settingsRepository: SettingsRepository

    private lateinit var recordsAdapter: PaymentRecordAdapter
    /**
     * Snapshot from the last refreshRecords call, which also feeds the dashboard totals.
     */
    private var currentRecords: List<PaymentRecord> = emptyList()

    private lateinit var logsAdapter: ArrayAdapter<String>
    /**
     * Newest line first, or the single placeholder when the log is empty; row clicks copy by
     * position from this list.
     */
    private var currentLogItems: List<String> = emptyList()
    private var notificationAccessPromptShowing = false
    private var notificationPermissionPromptShowing = false
    /**
     * Allows one automatic heartbeat attempt per activity instance; only saveSettings clears it,
     * so a newly saved configuration gets another attempt.
     */
    private var autoHeartbeatTried = false
    /**
     * Set when scanned values could not be saved, so the next onResume skips reloading the form
     * once and keeps them visible for correction.
     */
    private var scannedFormUnsaved = false
    // Cancelled in onDestroy, so no result lands on a destroyed activity.
    private val uiScope = MainScope()

    /**
     * Registered as a property initializer so the Activity Result contract exists before the
     * activity starts. A null scan result becomes an empty string and is reported like a blank
     * code.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val content = result.contents?.trim().orEmpty()
        if (content.isBlank()) {
            Toast.makeText(this, "未识别到二维码内容", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // Only fills the form fields; returns false when the text has no known format or lacks the
        // URL, PID or key.
        val applied = applyConfigFromQrText(content)
        if (!applied) {
            Toast.makeText(this, "二维码解析失败，请检查格式", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // Persisting goes through saveSettings, so the same field validation applies to scanned
        // values as to typed ones. Unsaved scanned values stay in the form through the next resume.
        if (!saveSettings()) {
            scannedFormUnsaved = true
            // Because a true result from applyConfigFromQrText means URL, PID and key are
            // non-blank, the only checks saveSettings can still fail here are the three channel
            // IDs, which is what the toast names.
            Toast.makeText(this, "通道ID无效，配置未保存", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        Toast.makeText(this, "扫码填充并保存成功", Toast.LENGTH_SHORT).show()
    }

    /**
     * On grant the scan starts at once, so the user does not need to tap the scan button again.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchQrScan()
        } else {
            Toast.makeText(this, "未授予相机权限，无法扫码", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before loadSettingsForm and updateStatus below, which both read the
        // repository.
        settingsRepository = SettingsRepository(this)
        setupBottomNavigation()

        setupHomeActions()
        // The section setup calls create recordsAdapter and logsAdapter, which refreshRecords and
        // refreshLogs need as lateinit properties, so they must run first.
        setupRecordsSection()
        setupLogsSection()
        setupSettingsSection()

        loadSettingsForm()
        updateStatus()
        refreshRecords()
        refreshLogs()
        maybeRequestNotificationAccess()
        maybeRequestPostNotificationPermission()
        maybeStartKeepAliveService()
        maybeAutoStartHeartbeat()
        // Runs after loadSettingsForm, so values imported from the link overwrite the form that
        // was just loaded from storage.
        handleDeepLinkConfig(intent)

        // 启动服务守护
        ServiceWatchdog.start(this)
    }

    override fun onDestroy() {
        // 停止服务守护
        ServiceWatchdog.stop()
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The prompt flags are not reset here; only their dialog buttons clear them, so a prompt
        // still showing is not opened a second time.
        // Reloads stored values into the form on every resume, so unsaved edits are replaced,
        // except a scan that could not be saved.
        if (!scannedFormUnsaved) loadSettingsForm()
        // Cleared after one skipped reload, so later resumes go back to showing stored values.
        scannedFormUnsaved = false
        updateStatus()
        refreshRecords()
        refreshLogs()
        // Each maybe* call returns early when the permission is granted, the prompt is already up,
        // the service is running or the attempt was made, so repeated resumes do not stack dialogs
        // or restart services.
        maybeRequestNotificationAccess()
        maybeRequestPostNotificationPermission()
        maybeStartKeepAliveService()
        maybeAutoStartHeartbeat()
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Returning true marks the tapped item as selected. Opening records or logs reloads them,
        // and opening settings reloads the form, discarding unsaved edits there.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> showSection(R.id.sectionHome)
                R.id.nav_records -> {
                    showSection(R.id.sectionRecords)
                    refreshRecords()
                }

                R.id.nav_logs -> {
                    showSection(R.id.sectionLogs)
                    refreshLogs()
                }

                R.id.nav_settings -> {
                    showSection(R.id.sectionSettings)
                    loadSettingsForm()
                }
            }
            true
        }
    }

    private fun setupHomeActions() {
        findViewById<Button>(R.id.btnNotificationAccess).setOnClickListener {
            openNotificationAccessSettings()
        }
        findViewById<Button>(R.id.btnToggleService).setOnClickListener { toggleHeartbeat() }
        findViewById<Button>(R.id.btnTestCallback).setOnClickListener { showTestCallbackDialog() }
        findViewById<Button>(R.id.btnGoSettings).setOnClickListener {
            // Setting selectedItemId goes through the listener above, so the settings section is
            // shown and its form reloaded just as with a tap.
            findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        }
    }

    private fun setupRecordsSection() {
        // Retry runs retryRecordCallback in a main-thread coroutine of its own scope, not uiScope,
        // so the cancel in onDestroy does not reach it.
        recordsAdapter = PaymentRecordAdapter(
            onCopy = { record ->
                copyToClipboard("收款记录", formatRecord(record))
                Toast.makeText(this, "已复制该条收款记录", Toast.LENGTH_SHORT).show()
            },
            onRetry = { record ->
                CoroutineScope(Dispatchers.Main).launch {
                    retryRecordCallback(record)
                }
            }
        )
        val lvRecords = findViewById<ListView>(R.id.lvRecords)
        lvRecords.adapter = recordsAdapter

        findViewById<Button>(R.id.btnRefreshRecords).setOnClickListener {
            refreshRecords()
        }
        findViewById<Button>(R.id.btnClearRecords).setOnClickListener {
            PaymentRecordStore.clear(this)
            refreshRecords()
            Toast.makeText(this, "收款记录已清空", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupLogsSection() {
        // Backed by a mutable list because clear and addAll in refreshLogs change the adapter's
        // list in place.
        logsAdapter = ArrayAdapter(
            this,
            R.layout.list_item_multiline,
            mutableListOf<String>()
        )
        val lvLogs = findViewById<ListView>(R.id.lvLogs)
        lvLogs.adapter = logsAdapter
        lvLogs.setOnItemClickListener { _, _, position, _ ->
            val text = currentLogItems.getOrNull(position) ?: return@setOnItemClickListener
            copyToClipboard("日志", text)
            Toast.makeText(this, "已复制该条日志", Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.btnRefreshLogs).setOnClickListener { refreshLogs() }
        findViewById<Button>(R.id.btnCopyAllLogs).setOnClickListener {
            // currentLogItems is newest first, so reversing restores the order the lines have in
            // AppLogStore's text.
            val text = currentLogItems.reversed().joinToString("\n")
            copyToClipboard("全部日志", text)
            Toast.makeText(this, "已复制全部日志", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnClearLogs).setOnClickListener {
            AppLogStore.clear(this)
            refreshLogs()
            Toast.makeText(this, "日志已清空", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupSettingsSection() {
        findViewById<Button>(R.id.btnSaveMainSettings).setOnClickListener { saveSettings() }
        findViewById<Button>(R.id.btnTestLink).setOnClickListener { testHeartbeatOnce() }
        findViewById<Button>(R.id.btnCheckUpdate).setOnClickListener { checkUpdate() }
        findViewById<Button>(R.id.btnScanFillConfig).setOnClickListener { startScanFillConfig() }
    }

    /**
     * Hides every section except the requested one; an ID not in the list hides all four.
     */
    private fun showSection(visibleSectionId: Int) {
        val sectionIds = listOf(
            R.id.sectionHome,
            R.id.sectionRecords,
            R.id.sectionLogs,
            R.id.sectionSettings
        )
        sectionIds.forEach { id ->
            findViewById<View>(id).visibility = if (id == visibleSectionId) View.VISIBLE else View.GONE
        }
    }

    /**
     * The configuration check applies only when starting. With the service running but the
     * configuration incomplete, startOrStopHeartbeat returns at its first check, so the tap stops
     * nothing and shows no message.
     */
    private fun toggleHeartbeat() {
        // 如果服务未运行，先检查配置
        if (!HeartbeatService.isRunning() && !settingsRepository.isHeartbeatConfigured) {
            Toast.makeText(this, "请先完成 PID、三方通道ID、商户Key 配置", Toast.LENGTH_SHORT).show()
            AppLogStore.append(this, "启动心跳失败：配置不完整")
            return
        }
        startOrStopHeartbeat(manual = true)
    }

    /**
     * Chooses stop or start from HeartbeatService.isRunning. manual decides whether toasts appear
     * and which log text is used; any exception is logged, and shown in a toast only for a manual
     * call.
     */
    private fun startOrStopHeartbeat(manual: Boolean) {
        if (!settingsRepository.isHeartbeatConfigured) {
            return
        }
        val intent = Intent(this, HeartbeatService::class.java)
        try {
            if (HeartbeatService.isRunning()) {
                stopService(intent)
                if (manual) {
                    AppLogStore.append(this, "手动停止心跳服务")
                    Toast.makeText(this, "心跳服务已停止", Toast.LENGTH_SHORT).show()
                }
            } else {
                startForegroundAwareService(intent)
                if (manual) {
                    AppLogStore.append(this, "手动启动心跳服务")
                    Toast.makeText(this, "心跳服务已启动", Toast.LENGTH_SHORT).show()
                } else {
                    AppLogStore.append(this, "APP启动后自动拉起心跳服务")
                }
            }
        } catch (e: Exception) {
            AppLogStore.append(this, "启动心跳异常：${e.message}")
            if (manual) {
                Toast.makeText(this, "启动失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        updateStatus()
        // 延迟重新检查状态
        findViewById<Button>(R.id.btnToggleService).postDelayed({ updateStatus() }, 500)
    }

    /**
     * Skips the start when KeepAliveService reports it is running; a failed start is logged, but
     * the status is refreshed in either case.
     */
    private fun maybeStartKeepAliveService() {
        if (KeepAliveService.isRunning()) {
            return
        }
        try {
            startForegroundAwareService(Intent(this, KeepAliveService::class.java))
        } catch (e: Exception) {
            AppLogStore.append(this, "启动前台保活失败：${e.message}")
        }
        updateStatus()
    }

    private fun startForegroundAwareService(intent: Intent) {
        // From API 26 a service started from an app that may go to the background must use
        // startForegroundService, and the started service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Rebuilds all status texts and both button labels from live checks, so it can be called at
     * any time after onCreate's setup.
     */
    private fun updateStatus() {
        val heartbeatRunning = HeartbeatService.isRunning()
        val listenerEnabled = isNotificationAccessEnabled()
        val keepAliveRunning = KeepAliveService.isRunning()

        findViewById<TextView>(R.id.tvStatus).text = if (heartbeatRunning) {
            "状态: 心跳运行中"
        } else {
            "状态: 心跳未运行"
        }
        // 显示配置状态
        findViewById<TextView>(R.id.tvConfig).text =
            "回调配置: ${if (settingsRepository.isCallbackConfigured) "✓" else "✗"} | " +
            "心跳配置: ${if (settingsRepository.isHeartbeatConfigured) "✓" else "✗"}"

        findViewById<TextView>(R.id.tvListenerStatus).text = if (listenerEnabled) {
            "通知监听权限: 已开启"
        } else {
            "通知监听权限: 未开启"
        }
        findViewById<TextView>(R.id.tvKeepAliveStatus).text = if (keepAliveRunning) {
            "前台保活: 运行中"
        } else {
            "前台保活: 未启动"
        }

        findViewById<Button>(R.id.btnNotificationAccess).text = if (listenerEnabled) {
            "重新配置通知监听权限"
        } else {
            "开启通知监听权限"
        }

        findViewById<Button>(R.id.btnToggleService).text = if (heartbeatRunning) {
            "停止心跳服务"
        } else {
            "启动心跳服务"
        }
    }

    fun refreshRecords() {
        currentRecords = PaymentRecordStore.list(this)
        recordsAdapter.submit(currentRecords)
        updateDashboardStats(currentRecords)
    }

    /**
     * Totals are summed from the records passed in. Records from local midnight onward count as
     * today, and those in the 24 hours before that count as yesterday. Only callbackStatus values
     * of success and failed are counted, so pending, calling and skipped records appear in neither
     * count.
     */
    private fun updateDashboardStats(records: List<PaymentRecord>) {
        val now = Calendar.getInstance()
        // Copying year, month and day from now onto a fresh instance and zeroing every time field
        // yields today's local midnight in milliseconds.
        val todayStart = Calendar.getInstance().apply {
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Exactly 86,400,000 ms earlier, so on a day after a clock change the yesterday window
        // starts an hour off midnight. A record detected at 23:30 the night before falls into
        // yesterday; one detected at 00:00 today falls into today.
        val yesterdayStart = todayStart - 24 * 60 * 60 * 1000L

        // 今日收款
        val todayAmount = records.filter { it.detectedAt >= todayStart }.sumOf { it.amount }

        // 昨日收款
        val yesterdayAmount = records.filter { it.detectedAt >= yesterdayStart && it.detectedAt < todayStart }.sumOf { it.amount }

        // 总计收款
        val totalAmount = records.sumOf { it.amount }

        // 成功和失败次数
        val successCount = records.count { it.callbackStatus == "success" }
        val failedCount = records.count { it.callbackStatus == "failed" }

        findViewById<TextView>(R.id.tvTodayAmount).text = "今日收款: ￥${formatAmount(todayAmount)}"
        findViewById<TextView>(R.id.tvYesterdayAmount).text = "昨日收款: ￥${formatAmount(yesterdayAmount)}"
        findViewById<TextView>(R.id.tvTotalAmount).text = "总计收款: ￥${formatAmount(totalAmount)}"
        findViewById<TextView>(R.id.tvSuccessCount).text = "成功回调: $successCount"
        findViewById<TextView>(R.id.tvFailedCount).text = "失败回调: $failedCount"
    }

    fun refreshLogs() {
        val content = AppLogStore.read(this)
        // Blank lines are dropped and the rest reversed, so the last line in the stored text
        // appears at the top of the list.
        val lines = content.lines().filter { it.isNotBlank() }.reversed()
        currentLogItems = if (lines.isEmpty()) listOf("暂无日志") else lines
        logsAdapter.clear()
        logsAdapter.addAll(currentLogItems)
        logsAdapter.notifyDataSetChanged()
    }

    /**
     * Overwrites all six fields with stored values, replacing anything typed or scanned but not
     * yet saved.
     */
    private fun loadSettingsForm() {
        findViewById<EditText>(R.id.etMainServerUrl).setText(settingsRepository.serverUrl)
        findViewById<EditText>(R.id.etMainMerchantPid).setText(settingsRepository.merchantPid)
        findViewById<EditText>(R.id.etMainWechatChannelId).setText(settingsRepository.wechatChannelId)
        findViewById<EditText>(R.id.etMainAlipayChannelId).setText(settingsRepository.alipayChannelId)
        findViewById<EditText>(R.id.etMainQqChannelId).setText(settingsRepository.qqChannelId)
        findViewById<EditText>(R.id.etMainMerchantKey).setText(settingsRepository.merchantKey)
    }

    /** Returns true when the form was valid and stored. */
    private fun saveSettings(): Boolean {
        // The checks run in field order and return at the first failure, so each attempt marks
        // only one field with an error.
        val etServerUrl = findViewById<EditText>(R.id.etMainServerUrl)
        val etMerchantPid = findViewById<EditText>(R.id.etMainMerchantPid)
        val etWechat = findViewById<EditText>(R.id.etMainWechatChannelId)
        val etAlipay = findViewById<EditText>(R.id.etMainAlipayChannelId)
        val etQq = findViewById<EditText>(R.id.etMainQqChannelId)
        val etMerchantKey = findViewById<EditText>(R.id.etMainMerchantKey)

        val serverUrl = etServerUrl.text.toString().trim()
        val merchantPid = etMerchantPid.text.toString().trim()
        val wechatChannelId = etWechat.text.toString().trim()
        val alipayChannelId = etAlipay.text.toString().trim()
        val qqChannelId = etQq.text.toString().trim()
        val merchantKey = etMerchantKey.text.toString().trim()

        if (serverUrl.isEmpty()) {
            etServerUrl.error = "请输入服务器地址"
            return false
        }
        if (merchantPid.isEmpty()) {
            etMerchantPid.error = "请输入商户PID"
            return false
        }
        // A channel ID must parse as a positive Int after trimming. For example 12 passes, while
        // 0, -3, abc, an empty field or a number beyond Int range all fail.
        if (wechatChannelId.toIntOrNull()?.let { it > 0 } != true) {
            etWechat.error = "请输入有效的微信通道ID"
            return false
        }
        if (alipayChannelId.toIntOrNull()?.let { it > 0 } != true) {
            etAlipay.error = "请输入有效的支付宝通道ID"
            return false
        }
        if (qqChannelId.toIntOrNull()?.let { it > 0 } != true) {
            etQq.error = "请输入有效的QQ通道ID"
            return false
        }
        if (merchantKey.isEmpty()) {
            etMerchantKey.error = "请输入商户Key"
            return false
        }

        // Nothing is written until every check has passed, so a failed save leaves stored settings
        // untouched.
        settingsRepository.serverUrl = serverUrl
        settingsRepository.merchantPid = merchantPid
        settingsRepository.wechatChannelId = wechatChannelId
        settingsRepository.alipayChannelId = alipayChannelId
        settingsRepository.qqChannelId = qqChannelId
        settingsRepository.merchantKey = merchantKey
        AppLogStore.append(this, "主界面设置已保存")
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
        updateStatus()
        // Clearing the flag lets a just-completed configuration start the heartbeat automatically;
        // if the service is already running, maybeAutoStartHeartbeat returns without restarting
        // it.
        autoHeartbeatTried = false
        maybeAutoStartHeartbeat()
        return true
    }

    private fun showTestCallbackDialog() {
        // The input type allows digits and a decimal point but no sign, and zero is rejected at
        // submit, so only positive amounts go through.
        val input = EditText(this).apply {
            hint = "请输入测试金额，如 88.51"
            setSingleLine(true)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val payOptions = arrayOf("微信", "支付宝", "QQ")
        // Updated by the single-choice listener and read when the positive button fires; index 0
        // is preselected, so with no change the test goes out as WeChat.
        var selectedIndex = 0
        AlertDialog.Builder(this)
            .setTitle("测试回调")
            .setView(input)
            .setSingleChoiceItems(payOptions, selectedIndex) { _, which ->
                selectedIndex = which
            }
            .setNegativeButton("取消", null)
            .setPositiveButton("发起") { _, _ ->
                val amount = input.text.toString().trim().toDoubleOrNull()
                if (amount == null || amount <= 0.0) {
                    Toast.makeText(this, "金额格式不正确", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Maps the chosen index to the same source strings that sourceLabel and
                // sourceBadgeLabel recognise.
                val source = when (selectedIndex) {
                    0 -> "wechat_notification"
                    1 -> "alipay_notification"
                    else -> "qq_notification"
                }
                AppLogStore.append(this, "手动测试回调，来源=${payOptions[selectedIndex]} 金额=$amount")
                CoroutineScope(Dispatchers.Main).launch {
                    sendTestCallback(amount, source, payOptions, selectedIndex)
                }
            }
            .show()
    }

    /**
     * A disabled button means a test is already in flight, and the early return keeps a second one
     * from starting.
     */
    private fun testHeartbeatOnce() {
        val btnTestLink = findViewById<Button>(R.id.btnTestLink)
        if (!btnTestLink.isEnabled) {
            return
        }
        if (!settingsRepository.isHeartbeatConfigured) {
            Toast.makeText(this, "请先完成 PID、通道ID、商户Key 配置", Toast.LENGTH_SHORT).show()
            AppLogStore.append(this, "测试心跳失败：配置不完整")
            return
        }
        val channelIds = settingsRepository.channelIdsForHeartbeat
        val pid = settingsRepository.merchantPid
        val key = settingsRepository.merchantKey
        // A fixed client identifier sent with every manual test heartbeat.
        val clientId = "wechat_app_android"

        AppLogStore.append(this, "手动测试心跳：pid=$pid channels=${channelIds.joinToString(",")}")
        // Set before the coroutine starts and undone in finally, so the button and overlay come
        // back even when the call throws.
        setTestLinkLoading(loading = true)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = ApiClient.getInstance(settingsRepository)
                    .sendHeartbeat(pid, channelIds, key, clientId)
                // On success the returned value is written into the log as it is; on failure only
                // the exception message is logged and shown.
                result.fold(
                    onSuccess = {
                        AppLogStore.append(this@MainActivity, "测试心跳成功：$it")
                        Toast.makeText(this@MainActivity, "测试心跳成功", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = {
                        AppLogStore.append(this@MainActivity, "测试心跳失败：${it.message}")
                        Toast.makeText(this@MainActivity, "测试心跳失败：${it.message}", Toast.LENGTH_SHORT).show()
                    }
                )
                refreshLogs()
            } finally {
                setTestLinkLoading(loading = false)
            }
        }
    }

    /**
     * Disables the button, swaps its label and shows both the overlay and the spinner while
     * loading is true, and reverses all four when it is false.
     */
    private fun setTestLinkLoading(loading: Boolean) {
        val btnTestLink = findViewById<Button>(R.id.btnTestLink)
        val loadingOverlay = findViewById<View>(R.id.loadingOverlay)
        val pbTestLinkLoading = findViewById<ProgressBar>(R.id.pbTestLinkLoading)

        btnTestLink.isEnabled = !loading
        btnTestLink.text = if (loading) "测试中..." else "测试链接"
        loadingOverlay.visibility = if (loading) View.VISIBLE else View.GONE
        pbTestLinkLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Uses the same disabled-button guard as the heartbeat test. It runs in uiScope, so leaving
     * the activity cancels the request, and the finally block restores the button in every
     * outcome.
     */
    private fun checkUpdate() {
        val btnCheckUpdate = findViewById<Button>(R.id.btnCheckUpdate)
        if (!btnCheckUpdate.isEnabled) {
            return
        }
        btnCheckUpdate.isEnabled = false
        btnCheckUpdate.text = "检查中..."

        uiScope.launch {
            try {
                val result = ApiClient.getInstance(settingsRepository).checkAndroidVersion()
                result.fold(
                    onSuccess = { json ->
                        if (json.get("success")?.asBoolean != true) {
                            val errorMessage = json.get("error")?.asString ?: "接口返回失败"
                            Toast.makeText(this@MainActivity, "检查更新失败：$errorMessage", Toast.LENGTH_SHORT).show()
                            return@fold
                        }
                        val latest = json.getAsJsonObject("latest")
                        if (latest == null) {
                            Toast.makeText(this@MainActivity, "检查更新失败：缺少 latest 字段", Toast.LENGTH_SHORT).show()
                            return@fold
                        }
                        val latestVersion = latest.get("version")?.asString.orEmpty()
                        val latestVersionName = latest.get("version_name")?.asString ?: latestVersion
                        val releaseNotes = latest.get("description")?.asString ?: "无"
                        val releaseTime = latest.get("release_time")?.asString ?: "未知"
                        val downloadUrl = latest.get("download_url")?.asString.orEmpty()
                        val tutorial = latest.get("update_tutorial")?.asString ?: "无"

                        val currentVersionName = getCurrentAppVersionName()
                        val hasUpdate = isNewerVersion(latestVersion, currentVersionName)

                        val message = buildString {
                            append("当前版本: ${currentVersionName}\n")
                            append("最新版本: ${latestVersionName}(${latestVersion})\n")
                            append("发布时间: ${releaseTime}\n\n")
                            append("更新说明:\n${releaseNotes}\n\n")
                            append("更新教程:\n${tutorial}")
                        }

                        val dialog = AlertDialog.Builder(this@MainActivity)
                            .setTitle(if (hasUpdate) "发现新版本" else "当前已是最新版本")
                            .setMessage(message)
                            .setPositiveButton("我知道了", null)

                        if (downloadUrl.isNotBlank()) {
                            dialog.setNegativeButton("下载最新版本") { _, _ ->
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                                } catch (_: Exception) {
                                    Toast.makeText(this@MainActivity, "无法打开下载链接", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        dialog.show()
                    },
                    onFailure = {
                        Toast.makeText(this@MainActivity, "检查更新失败：${it.message}", Toast.LENGTH_SHORT).show()
                    }
                )
            } finally {
                btnCheckUpdate.isEnabled = true
                btnCheckUpdate.text = "检查更新"
            }
        }
    }

    /**
     * Compares dot-separated numbers left to right, treating non-numeric parts as 0 and padding
     * the shorter list with zeros. 1.10 against 1.9 is newer because 10 > 9. 1.2 against 1.2.0 is
     * not. 1.2.1-beta against 1.2.0 is not either, since 1-beta becomes 0. An empty latest version
     * is never newer.
     */
    private fun isNewerVersion(latestVersion: String, currentVersion: String): Boolean {
        val latestParts = latestVersion.split(".").map { it.toIntOrNull() ?: 0 }
        val currentParts = currentVersion.split(".").map { it.toIntOrNull() ?: 0 }
        val size = maxOf(latestParts.size, currentParts.size)
        for (i in 0 until size) {
            val l = latestParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            if (l > c) return true
            if (l < c) return false
        }
        return false
    }

    private fun getCurrentAppVersionName(): String {
        return try {
            // A null versionName or a lookup failure gives 0.0, so any latest version with a
            // positive part is reported as newer.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0"
        } catch (_: Exception) {
            "0.0"
        }
    }

    /**
     * Multi-line text for the clipboard; the amount is printed with two decimals and the raw
     * notification content is cut to its first 120 characters.
     */
    private fun formatRecord(record: PaymentRecord): String {
        val detectedText = formatTime(record.detectedAt)
        val callbackText = record.callbackAt?.let { formatTime(it) } ?: "未回调"
        val sourceText = sourceLabel(record.source)
        return buildString {
            append("[${detectedText}] ${sourceText} 金额: ${"%.2f".format(Locale.getDefault(), record.amount)}")
            append("\n状态: ${formatStatus(record.callbackStatus)}  尝试: ${record.attemptCount} 次")
            append("\n回调结果: ${record.callbackResult}")
            append("\n回调时间: $callbackText")
            append("\n原始内容: ${record.rawContent.take(120)}")
        }
    }

    /**
     * Known status codes get a readable label, and any other value is shown as it is.
     */
    private fun formatStatus(status: String): String {
        return when (status) {
            "success" -> "回调成功"
            "failed" -> "回调失败"
            "pending" -> "等待回调"
            "calling" -> "回调中"
            "skipped" -> "已跳过"
            else -> status
        }
    }

    private fun sourceLabel(source: String): String {
        return when (source) {
            "wechat_notification" -> "微信收款"
            "alipay_notification" -> "支付宝收款"
            "qq_notification" -> "QQ收款"
            "manual_test" -> "手动测试"
            else -> source
        }
    }

    /**
     * Unlike sourceLabel, an unknown source gets a fixed placeholder badge text instead of the raw
     * value.
     */
    private fun sourceBadgeLabel(source: String): String {
        return when (source) {
            "wechat_notification" -> "微信"
            "alipay_notification" -> "支付宝"
            "qq_notification" -> "QQ"
            "manual_test" -> "测试"
            else -> "未知"
        }
    }

    private fun sourceBadgeBackground(source: String): Int {
        return when (source) {
            "wechat_notification" -> R.drawable.bg_source_wechat
            "alipay_notification" -> R.drawable.bg_source_alipay
            "qq_notification" -> R.drawable.bg_source_qq
            "manual_test" -> R.drawable.bg_source_manual
            else -> R.drawable.bg_source_unknown
        }
    }

    /**
     * skipped and any unknown status share the pending background.
     */
    private fun statusBackground(status: String): Int {
        return when (status) {
            "success" -> R.drawable.bg_status_success
            "failed" -> R.drawable.bg_status_failed
            "pending" -> R.drawable.bg_status_pending
            "calling" -> R.drawable.bg_status_calling
            "skipped" -> R.drawable.bg_status_pending
            else -> R.drawable.bg_status_pending
        }
    }

    private fun formatTime(timestamp: Long): String {
        // Month, day and time only, with no year, so records from different years look alike.
        return SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
    }

    private fun formatAmount(amount: Double): String {
        // Uses the device locale, so the decimal separator can be a comma in some locales.
        return String.format(Locale.getDefault(), "%.2f", amount)
    }

    private fun copyToClipboard(label: String, text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    private fun openNotificationAccessSettings() {
        AppLogStore.append(this, "打开通知监听权限设置页")
        startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    private fun isNotificationAccessEnabled(): Boolean {
        // The secure setting holds the flattened component names of the enabled listeners. A
        // missing value means none are enabled, and the case-insensitive contains check passes
        // when any entry includes this package name.
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: return false
        return flat.contains(packageName, ignoreCase = true)
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the flag is cleared only through
     * one of its two buttons, which keeps onResume from opening a second copy.
     */
    private fun maybeRequestNotificationAccess() {
        if (isNotificationAccessEnabled() || notificationAccessPromptShowing) {
            return
        }
        notificationAccessPromptShowing = true
        AppLogStore.append(this, "检测到通知监听权限未开启，准备引导授权")
        AlertDialog.Builder(this)
            .setTitle("需要通知监听权限")
            .setMessage("为了自动监听微信/支付宝/QQ收款通知，必须开启通知监听权限。点击“立即开启”后，请在系统页面中允许本应用读取通知。")
            .setCancelable(false)
            .setNegativeButton("稍后再说") { _, _ ->
                notificationAccessPromptShowing = false
            }
            .setPositiveButton("立即开启") { _, _ ->
                notificationAccessPromptShowing = false
                openNotificationAccessSettings()
            }
            .show()
    }

    private fun maybeRequestPostNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, there is
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (notificationPermissionPromptShowing) {
            return
        }
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            return
        }
        notificationPermissionPromptShowing = true
        AlertDialog.Builder(this)
            .setTitle("需要通知权限")
            .setMessage("为了显示前台保活通知，请允许通知权限。")
            .setCancelable(false)
            .setNegativeButton("稍后再说") { _, _ ->
                notificationPermissionPromptShowing = false
            }
            .setPositiveButton("立即开启") { _, _ ->
                notificationPermissionPromptShowing = false
                // Asks through the framework requestPermissions call with request code 1001, not
                // through a registered result launcher.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
            .show()
    }

    /**
     * Returns at once after one attempt or while the service runs. An incomplete configuration
     * also uses up the attempt, so the skip message is logged once per activity instance until
     * saveSettings clears the flag.
     */
    private fun maybeAutoStartHeartbeat() {
        if (autoHeartbeatTried || HeartbeatService.isRunning()) {
            return
        }
        if (!settingsRepository.isHeartbeatConfigured) {
            AppLogStore.append(this, "跳过自动启动心跳：配置不完整")
            autoHeartbeatTried = true
            return
        }
        autoHeartbeatTried = true
        // The isRunning check above means this call can only start the service; manual = false
        // logs the auto-start without a toast.
        startOrStopHeartbeat(manual = false)
    }

    private fun startScanFillConfig() {
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            // With the permission already granted the scanner opens directly; otherwise the
            // permission launcher opens it after a grant.
            launchQrScan()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Limits the scan to QR codes on camera 0, with the beep off and no barcode image kept. The
     * result comes back through qrScanLauncher.
     */
    private fun launchQrScan() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("请对准配置二维码")
            setCameraId(0)
            setBeepEnabled(false)
            setBarcodeImageEnabled(false)
            addExtra("SCAN_TYPE", "QR_CODE_MODE")
        }
        qrScanLauncher.launch(options)
    }

    /**
     * Only URIs with the exampleapp scheme and the config host are handled. The link must carry a
     * URL, PID and key before the confirmation dialog is shown, and the dialog names the server
     * address that will replace the current one.
     */
    private fun handleDeepLinkConfig(incomingIntent: Intent?) {
        val uri = incomingIntent?.data ?: return
        if (uri.scheme != "exampleapp" || uri.host != "config") {
            return
        }
        // The full URI string is parsed again; since it carries a query, parseConfigMap takes the
        // query-parameter path, which also accepts the alias names.
        val raw = uri.toString()
        val data = parseConfigMap(raw)
        val url = data?.get("url")?.trim().orEmpty()
        if (data == null || url.isBlank() ||
            data["pid"]?.trim().isNullOrEmpty() || data["key"]?.trim().isNullOrEmpty()
        ) {
            Toast.makeText(this, "扫码链接解析失败", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("确认导入配置")
            .setMessage("该链接将覆盖当前配置（包括商户Key），并使用以下服务器地址：\n$url\n\n请确认链接来源后再导入。")
            .setNegativeButton("取消", null)
            .setPositiveButton("导入") { _, _ ->
                val applied = applyConfigFromQrText(raw)
                if (applied) {
                    // saveSettings re-validates the whole form. A missing or invalid channel ID
                    // leaves an error on that field, nothing is stored and the toast says so.
                    if (saveSettings()) {
                        Toast.makeText(this, "已从扫码链接填充并保存配置", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "通道ID无效，配置未保存", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "扫码链接解析失败", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * URL, PID and key are required and always overwrite their fields. A blank channel ID leaves
     * that field's current value in place, so saveSettings then validates whatever the field
     * already held.
     */
    private fun applyConfigFromQrText(raw: String): Boolean {
        val data = parseConfigMap(raw) ?: return false
        val url = data["url"]?.trim().orEmpty()
        val pid = data["pid"]?.trim().orEmpty()
        val key = data["key"]?.trim().orEmpty()
        val wechatId = data["wechat_channel_id"]?.trim().orEmpty()
        val alipayId = data["alipay_channel_id"]?.trim().orEmpty()
        val qqId = data["qq_channel_id"]?.trim().orEmpty()

        if (url.isBlank() || pid.isBlank() || key.isBlank()) {
            return false
        }

        findViewById<EditText>(R.id.etMainServerUrl).setText(url)
        findViewById<EditText>(R.id.etMainMerchantPid).setText(pid)
        findViewById<EditText>(R.id.etMainMerchantKey).setText(key)
        if (wechatId.isNotBlank()) findViewById<EditText>(R.id.etMainWechatChannelId).setText(wechatId)
        if (alipayId.isNotBlank()) findViewById<EditText>(R.id.etMainAlipayChannelId).setText(alipayId)
        if (qqId.isNotBlank()) findViewById<EditText>(R.id.etMainQqChannelId).setText(qqId)
        return true
    }

    /**
     * Formats are tried in this order: JSON when the text is wrapped in braces, then a URI with a
     * non-blank query, then bare key=value pairs joined by &. A single pair such as pid=1 has no &
     * and yields null.
     */
    private fun parseConfigMap(raw: String): Map<String, String>? {
        val trimmed = raw.trim()
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            return parseJsonConfig(trimmed)
        }

        val uri = Uri.parse(trimmed)
        val query = uri.query
        if (!query.isNullOrBlank()) {
            return parseQueryConfig(uri)
        }

        if (trimmed.contains("=") && trimmed.contains("&")) {
            return parseKvPairs(trimmed)
        }
        return null
    }

    /**
     * optString falls back to the alias key only when the main key is absent; a present but empty
     * url does not make it read server_url. Numeric JSON values come back in their text form, and
     * malformed JSON yields null plus a warning.
     */
    private fun parseJsonConfig(rawJson: String): Map<String, String>? {
        return try {
            val json = JSONObject(rawJson)
            mutableMapOf(
                "url" to json.optString("url", json.optString("server_url", "")),
                "pid" to json.optString("pid", json.optString("merchant_pid", "")),
                "key" to json.optString("key", json.optString("merchant_key", "")),
                "wechat_channel_id" to json.optString("wechat_channel_id", ""),
                "alipay_channel_id" to json.optString("alipay_channel_id", ""),
                "qq_channel_id" to json.optString("qq_channel_id", "")
            )
        } catch (e: Exception) {
            Log.w(TAG, "JSON二维码解析失败: ${e.message}")
            null
        }
    }

    private fun parseQueryConfig(uri: Uri): Map<String, String> {
        // Returns the first non-blank value among the given names, so pid is preferred over
        // merchant_pid, and an empty pid still lets merchant_pid through. getQueryParameter
        // returns the decoded value.
        fun firstQueryValue(vararg keys: String): String {
            for (key in keys) {
                val value = uri.getQueryParameter(key)
                if (!value.isNullOrBlank()) return value
            }
            return ""
        }
        return mapOf(
            "url" to firstQueryValue("url", "server_url"),
            "pid" to firstQueryValue("pid", "merchant_pid"),
            "key" to firstQueryValue("key", "merchant_key"),
            "wechat_channel_id" to firstQueryValue("wechat_channel_id", "wechat"),
            "alipay_channel_id" to firstQueryValue("alipay_channel_id", "alipay"),
            "qq_channel_id" to firstQueryValue("qq_channel_id", "qq")
        )
    }

    /**
     * Each piece between & is split at its first =, so a=b=c gives key a and value b=c. Pieces
     * with no =, an empty key or an empty value are skipped, and a repeated key keeps its last
     * value. Keys are used exactly as written, with no aliases and no URL decoding.
     */
    private fun parseKvPairs(raw: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        raw.split("&").forEach { pair ->
            val idx = pair.indexOf("=")
            if (idx <= 0 || idx >= pair.length - 1) return@forEach
            map[pair.substring(0, idx).trim()] = pair.substring(idx + 1).trim()
        }
        return map
    }

    /**
     * Inner class, so rows can use the activity's label, badge and time helpers. With no records
     * it reports one row and draws a placeholder in its place.
     */
    private inner class PaymentRecordAdapter(
        private val onCopy: (PaymentRecord) -> Unit,
        private val onRetry: (PaymentRecord) -> Unit
    ) : BaseAdapter() {
        private val data = mutableListOf<PaymentRecord>()

        fun submit(newData: List<PaymentRecord>) {
            data.clear()
            data.addAll(newData)
            notifyDataSetChanged()
        }

        /**
         * Reports one row for an empty list so the placeholder has a place in the ListView.
         */
        override fun getCount(): Int = if (data.isEmpty()) 1 else data.size

        /**
         * For the placeholder row it returns a plain string instead of a PaymentRecord.
         */
        override fun getItem(position: Int): Any = if (data.isEmpty()) "empty" else data[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Inflates a new view on every call rather than reusing convertView, so the placeholder
         * layout and the record layout are never mixed up.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            if (data.isEmpty()) {
                val emptyView = LayoutInflater.from(this@MainActivity)
                    .inflate(R.layout.list_item_multiline, parent, false)
                emptyView.findViewById<TextView>(android.R.id.text1).text = "暂无收款记录"
                return emptyView
            }
            
            val view = LayoutInflater.from(this@MainActivity)
                .inflate(R.layout.list_item_payment_record, parent, false)
            
            val record = data[position]
            val tvAmount = view.findViewById<TextView>(R.id.tvRecordAmount)
            val tvSource = view.findViewById<TextView>(R.id.tvRecordSource)
            val tvStatus = view.findViewById<TextView>(R.id.tvRecordStatus)
            val tvResult = view.findViewById<TextView>(R.id.tvRecordResult)
            val tvMeta = view.findViewById<TextView>(R.id.tvRecordMeta)
            val btnCopy = view.findViewById<Button>(R.id.btnCopyRecord)
            val btnRetry = view.findViewById<Button>(R.id.btnRetryCallback)
            
            // 设置数据
            val sourceText = sourceLabel(record.source)
            tvAmount.text = "￥${String.format(Locale.getDefault(), "%.2f", record.amount)}"
            tvSource.text = sourceBadgeLabel(record.source)
            tvSource.setBackgroundResource(sourceBadgeBackground(record.source))
            tvStatus.text = formatStatus(record.callbackStatus)
            tvStatus.setBackgroundResource(statusBackground(record.callbackStatus))
            tvResult.text = "回调结果：${record.callbackResult}"
            // Joins the detection time, the full source label and the attempt count into one line
            // under the amount.
            tvMeta.text = "${formatTime(record.detectedAt)}  ·  ${sourceText}  ·  尝试${record.attemptCount}次"
            
            // 设置按钮点击事件
            btnCopy.setOnClickListener { onCopy(record) }
            // Each button captures the record for its own row, so taps act on that record even
            // after submit replaces the list.
            btnRetry.setOnClickListener { onRetry(record) }
            
            return view
        }
    }
}
