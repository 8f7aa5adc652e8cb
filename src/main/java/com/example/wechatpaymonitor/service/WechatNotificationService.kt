/*
 * Reads each posted notification, picks the source configuration whose package list holds the
 * posting package, and decides whether the notification reports exactly one incoming payment.
 * onNotificationPosted drives the path: it reads title, text and big text, compares the sender
 * with the config's sender names, then validatePaymentNotification applies reject phrases,
 * required phrases, amount patterns and a range check. An accepted amount is written to
 * AppLogStore and handed to PaymentHandler on a background coroutine. The repository and handler
 * are created in onCreate and must exist before any notification is processed.
 */
package com.example.wechatpaymonitor.service

import android.app.Notification
import android.content.ComponentName
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.example.wechatpaymonitor.data.AppLogStore
import com.example.wechatpaymonitor.data.SettingsRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Notification-listener-based payment source.
 *
 * Supported sources:
 * - WeChat
 * - QQ Wallet / QQ notifications
 * - Alipay
 */
class WechatNotificationService : NotificationListenerService() {

    /**
     * Assigned in onCreate; reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settingsRepository: SettingsRepository
    /**
     * Built from settingsRepository in onCreate, so both share one settings instance.
     */
    private lateinit var paymentHandler: PaymentHandler
    /**
     * Runs handler work on the IO dispatcher; the SupervisorJob keeps one failed payment job from
     * cancelling the scope and the jobs launched after it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Epoch milliseconds of the last notification log line per package; a package with no entry
     * counts as logged at 0, so its first sample passes the interval check.
     */
    private val lastSamplingLogAtByPackage = ConcurrentHashMap<String, Long>()

    companion object {
        private const val TAG = "WechatMonitor"
        private const val WECHAT_PACKAGE = "com.tencent.mm"
        private const val QQ_PACKAGE = "com.tencent.mobileqq"
        private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"
        // Compile-time switches; with all three false as declared, debugLog and
        // logNotificationSampling return before logging anything.
        private const val DEBUG_VERBOSE_LOG = false
        private const val ENABLE_NOTIFICATION_SAMPLING_LOG = false
        private const val ENABLE_NOTIFICATION_RUNTIME_LOG = false
        // Minimum gap between two sampling-only lines for the same package; runtime lines ignore
        // it.
        private const val SAMPLING_LOG_INTERVAL_MS = 15_000L

        /**
         * Conservative trusted sender whitelist.
         */
        private val WECHAT_TRUSTED_SENDER_NAMES = listOf(
            "微信支付",
            "微信商家助手",
            "微信收款商业版",
            "微信收款助手"
        )

        // Positive phrases used to recognize payment notifications.
        private val WECHAT_TRUSTED_PHRASES = listOf(
            "收款到账",
            "微信支付收款",
            "向你付款",
            "收款通知",
            "成功收款",
            "微信收款商业版",
            "赞赏到账",
            "个人收款码到账"
        )

        // Negative keywords used to reject trap notifications.
        private val WECHAT_REJECT_PHRASES = listOf(
            "红包",
            "待你收款",
            "转账待接收",
            "付款成功",
            "支付成功",
            "已向商家付款",
            "付款码",
            "二维码收款",
            "免费提现",
            "月账单"
        )

        // Each pattern captures group 1 as an integer with up to two decimals. Matching runs on
        // whitespace-stripped text, so several patterns can hit one figure: for "收款到账¥12.50" both
        // the first and second pattern capture 12.50, which extractAmounts collapses to one value.
        private val WECHAT_AMOUNT_PATTERNS = listOf(
            Pattern.compile("收款.*?([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("\u00a5\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("\\+\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("收到.*?([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("向你付款([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("微信支付收款([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("([0-9]+(?:\\.[0-9]{1,2})?)元")
        )

        // Every match of every pattern is collected, so list order only sets the order of results,
        // not which pattern takes priority.
        private val QQ_AMOUNT_PATTERNS = listOf(
            Pattern.compile("收款.*?([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("QQ钱包收款([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("向你付款([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("\u00a5\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("\\+\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("([0-9]+(?:\\.[0-9]{1,2})?)元")
        )

        // The final bare pattern catches any number directly followed by 元, so it also finds
        // figures the more specific patterns already matched.
        private val ALIPAY_AMOUNT_PATTERNS = listOf(
            Pattern.compile("收款.*?([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("支付宝收款([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("成功收款([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("收到([0-9]+(?:\\.[0-9]{1,2})?)元"),
            Pattern.compile("\u00a5\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("\\+\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("([0-9]+(?:\\.[0-9]{1,2})?)元")
        )

        // Looked up with firstOrNull by package, so if two entries ever share a package the
        // earlier one wins. Only the last entry sets requireTrustedSender to false, so its sender
        // name is logged but never checked.
        private val SOURCE_CONFIGS = listOf(
            SourceConfig(
                sourceId = "wechat_notification",
                sourceLabel = "微信",
                packageNames = listOf(WECHAT_PACKAGE),
                trustedSenderNames = WECHAT_TRUSTED_SENDER_NAMES,
                trustedPhrases = WECHAT_TRUSTED_PHRASES,
                rejectPhrases = WECHAT_REJECT_PHRASES,
                amountPatterns = WECHAT_AMOUNT_PATTERNS
            ),
            SourceConfig(
                sourceId = "qq_notification",
                sourceLabel = "QQ",
                packageNames = listOf(QQ_PACKAGE),
                trustedSenderNames = listOf("QQ钱包", "QQ钱包提醒", "收款助手", "QQ"),
                trustedPhrases = listOf("QQ钱包收款", "收款到账", "向你付款", "收款通知", "成功收款"),
                rejectPhrases = listOf("红包", "付款成功", "支付成功", "转账待确认", "转账待你收款", "待你收款"),
                amountPatterns = QQ_AMOUNT_PATTERNS
            ),
            SourceConfig(
                sourceId = "alipay_notification",
                sourceLabel = "支付宝",
                packageNames = listOf(ALIPAY_PACKAGE),
                trustedSenderNames = listOf("支付宝", "支付宝通知", "支付宝消息", "支付宝收钱到账", "收钱到账"),
                trustedPhrases = listOf("支付宝收款", "收款到账", "收钱到账", "成功收款", "向你付款", "收款通知"),
                rejectPhrases = listOf("付款成功", "支付成功", "已向商家付款", "待你收款", "转账待确认"),
                amountPatterns = ALIPAY_AMOUNT_PATTERNS,
                requireTrustedSender = false
            )
        )
    }

    /**
     * Order matters: the repository must exist before PaymentHandler, which takes it as its
     * argument.
     */
    override fun onCreate() {
        super.onCreate()
        settingsRepository = SettingsRepository(this)
        paymentHandler = PaymentHandler(settingsRepository)
        Log.i(TAG, "微信监控服务已创建")
        AppLogStore.append(this, "微信通知监听服务已创建")
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.i(TAG, "通知监听已连接")
        AppLogStore.append(this, "通知监听已连接")
    }

    /**
     * After logging, asks the system through requestRebind to bind this listener's component
     * again.
     */
    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.w(TAG, "通知监听已断开")
        AppLogStore.append(this, "通知监听已断开")
        // 重新请求绑定监听服务
        requestRebind(ComponentName(this, WechatNotificationService::class.java))
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val notification = sbn.notification
        val extras = notification.extras
        // A missing title or text becomes an empty string; a missing big text falls back to text,
        // so text then appears twice in the combined content, which adds no second amount because
        // duplicates collapse in extractAmounts.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ?: text
        // Runs before the package filter so notifications from unlisted packages can still be
        // logged.
        logNotificationSampling(sbn.packageName, title, text)

        // Notifications from packages with no config end here.
        val sourceConfig = SOURCE_CONFIGS.firstOrNull { sbn.packageName in it.packageNames } ?: return
        // Without a configured callback the notification is dropped before any parsing.
        if (!settingsRepository.isCallbackConfigured) {
            return
        }

        val senderName = extractSenderName(title, text)
        val normalizedSenderName = normalizeSender(senderName)
        // Both sides lose all whitespace before an exact comparison, so a listed name with spaces
        // inside still matches, but a title with any extra word does not.
        val normalizedTrustedSenders = sourceConfig.trustedSenderNames.map(::normalizeSender)
        val senderTrusted = normalizedTrustedSenders.any { it == normalizedSenderName }
        debugLog(
            "[调试] ${sourceConfig.sourceLabel}通知 sender='$senderName' normalized='$normalizedSenderName' matched=$senderTrusted title='$title' text='$text' bigText='${bigText.take(80)}' trusted=$normalizedTrustedSenders"
        )
        // The sender gate is skipped when the config opts out or lists no names; otherwise an
        // unmatched sender stops processing before any text checks.
        if (sourceConfig.requireTrustedSender &&
            sourceConfig.trustedSenderNames.isNotEmpty() &&
            !senderTrusted
        ) {
            return
        }

        // The spaces joining title, text and big text are removed again during validation.
        val validation = validatePaymentNotification(
            content = "$title $text $bigText",
            sourceConfig = sourceConfig
        )
        debugLog("[调试] 通知校验结果 accepted=${validation.accepted} reason=${validation.reason} amount=${validation.amount}")
        // amount is non-null whenever accepted is true; the null check also lets the compiler
        // smart-cast it to Double below.
        if (!validation.accepted || validation.amount == null) {
            return
        }

        Log.i(TAG, "检测到${sourceConfig.sourceLabel}收款: 金额=${validation.amount}")
        // Yields a line such as label-sender：收款12元; the same string is logged and passed to the
        // handler as rawContent.
        val notificationSummary = buildString {
            append("${sourceConfig.sourceLabel}-$senderName：收款")
            append(formatAmountForLog(validation.amount))
            append("元")
        }
        AppLogStore.append(this, notificationSummary)
        debugLog("[调试] 进入回调处理 amount=${validation.amount}")
        // Returns at once; the payment call runs on serviceScope and is not awaited.
        handlePaymentDetected(
            amount = validation.amount,
            rawContent = notificationSummary,
            sourceConfig = sourceConfig
        )
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Ignore removals and only react to posted notifications.
    }

    /**
     * Checks run in a fixed order and the first failure wins: blank, reject phrase, missing
     * required phrase, no amount, several amounts, out of range. Reject phrases come first, so
     * content holding both a reject phrase and a required phrase is refused. Example: "收款到账
     * ¥12.50" becomes "收款到账¥12.50", passes the phrase checks, yields the single amount 12.5 and is
     * accepted.
     */
    private fun validatePaymentNotification(content: String, sourceConfig: SourceConfig): ValidationResult {
        val normalizedContent = content.replace(Regex("""\s+"""), "")

        if (normalizedContent.isBlank()) {
            return ValidationResult(false, reason = "通知内容为空")
        }

        val matchedRejectPhrase = sourceConfig.rejectPhrases.any { normalizedContent.contains(it) }
        if (matchedRejectPhrase) {
            return ValidationResult(false, reason = "命中排除短语")
        }

        val matchedTrustedPhrase = sourceConfig.trustedPhrases.any { normalizedContent.contains(it) }
        if (!matchedTrustedPhrase) {
            return ValidationResult(false, reason = "未命中可信收款短语")
        }

        val amounts = extractAmounts(normalizedContent, sourceConfig.amountPatterns)
        if (amounts.isEmpty()) {
            return ValidationResult(false, reason = "未识别到金额")
        }

        // Two different values in one message, such as 5 and 50, reject it instead of choosing
        // one.
        if (amounts.size > 1) {
            return ValidationResult(false, reason = "检测到多个金额")
        }

        val amount = amounts.first()
        // The accepted range is 0.01 through 50000.0, both inclusive; a captured "0" or "0.00"
        // fails here.
        if (amount < 0.01 || amount > 50_000.0) {
            return ValidationResult(false, reason = "金额超出可信范围")
        }

        return ValidationResult(true, amount = amount, reason = "严格校验通过")
    }

    /**
     * Extract the sender/title part from the notification.
     */
    private fun extractSenderName(title: String, text: String): String {
        // A non-blank title always wins over the text.
        val trimmedTitle = title.trim()
        if (trimmedTitle.isNotBlank()) {
            return trimmedTitle
        }
        val first = text.trim()
        // The full-width colon is tried before the ASCII one; the index must be above 0, so a
        // leading colon never yields an empty name. Example: "Shop: hi" gives "Shop".
        for (delimiter in listOf("：", ":")) {
            val delimiterIndex = first.indexOf(delimiter)
            if (delimiterIndex > 0) {
                return first.substring(0, delimiterIndex).trim()
            }
        }
        // With no usable colon, the first 16 characters of the trimmed text are used, or an empty
        // string when text is blank.
        return first.take(16).trim()
    }

    private fun normalizeSender(sender: String): String {
        return sender.replace(Regex("""\s+"""), "").trim()
    }

    /**
     * Whole amounts print without decimals and others with two: 12.0 becomes "12", 12.5 becomes
     * "12.50".
     */
    private fun formatAmountForLog(amount: Double): String {
        return if (amount % 1.0 == 0.0) {
            amount.toInt().toString()
        } else {
            String.format("%.2f", amount)
        }
    }

    /**
     * A rejected result always carries a null amount; reason is read only by the debug log.
     */
    private data class ValidationResult(
        val accepted: Boolean,
        val amount: Double? = null,
        val reason: String
    )

    /**
     * packageNames selects the config; requireTrustedSender defaults to true, so only configs that
     * pass false skip the sender check.
     */
    private data class SourceConfig(
        val sourceId: String,
        val sourceLabel: String,
        val packageNames: List<String>,
        val trustedSenderNames: List<String>,
        val requireTrustedSender: Boolean = true,
        val trustedPhrases: List<String>,
        val rejectPhrases: List<String>,
        val amountPatterns: List<Pattern>
    )

    /**
     * Extract all valid amounts using source-specific patterns.
     */
    private fun extractAmounts(content: String, patterns: List<Pattern>): List<Double> {
        /**
         * Bracketed counters such as "[3条]" are stripped first so their digits are not read as an
         * amount.
         */
        val normalizedContent = cleanMergedNotificationCount(content)
        /**
         * The linked set drops repeated values from overlapping patterns while keeping first-seen
         * order; 12.5 and 12.50 parse to the same Double and count once.
         */
        val amounts = linkedSetOf<Double>()
        patterns.forEach { pattern ->
            val matcher = pattern.matcher(normalizedContent)
            while (matcher.find()) {
                val amountStr = matcher.group(1) ?: continue
                try {
                    amounts.add(amountStr.toDouble())
                } catch (e: NumberFormatException) {
                    Log.w(TAG, "金额解析失败: $amountStr")
                }
            }
        }
        debugLog("[调试] 提取金额列表=$amounts")
        return amounts.toList()
    }

    private fun cleanMergedNotificationCount(content: String): String {
        return content.replace(Regex("""\[[0-9]+条\]"""), "")
    }

    private fun handlePaymentDetected(amount: Double, rawContent: String, sourceConfig: SourceConfig) {
        serviceScope.launch {
            paymentHandler.handlePayment(
                amount = amount,
                rawContent = rawContent,
                source = sourceConfig.sourceId
            )
        }
    }

    /**
     * Writes to both logcat and AppLogStore, only when DEBUG_VERBOSE_LOG is on.
     */
    private fun debugLog(message: String) {
        if (!DEBUG_VERBOSE_LOG) return
        Log.i(TAG, message)
        AppLogStore.append(this, message)
    }

    private fun logNotificationSampling(packageName: String, title: String, text: String) {
        if (!ENABLE_NOTIFICATION_SAMPLING_LOG && !ENABLE_NOTIFICATION_RUNTIME_LOG) return

        val combinedText = "$title $text"
        val matchedSourceConfig = SOURCE_CONFIGS.firstOrNull { packageName in it.packageNames }
        // Runtime logging covers any listed package and any text holding one of the keywords, with
        // no throttling.
        val shouldLogRuntime = ENABLE_NOTIFICATION_RUNTIME_LOG &&
            (matchedSourceConfig != null ||
                combinedText.contains("收款") ||
                combinedText.contains("到账") ||
                combinedText.contains("支付宝") ||
                combinedText.contains("微信"))
        // Sampling first excludes a few package and text markers, then matches like runtime
        // logging plus one more keyword.
        val shouldLogSampling = ENABLE_NOTIFICATION_SAMPLING_LOG &&
            (!packageName.contains("kw.lovelive") &&
                !combinedText.contains("mz_control_center") &&
                !combinedText.contains("手机管家")) &&
            (matchedSourceConfig != null ||
                combinedText.contains("收款") ||
                combinedText.contains("到账") ||
                combinedText.contains("微信") ||
                combinedText.contains("QQ") ||
                combinedText.contains("支付宝"))

        if (!shouldLogRuntime && !shouldLogSampling) return

        val now = System.currentTimeMillis()
        val lastLoggedAt = lastSamplingLogAtByPackage[packageName] ?: 0L
        // Only sampling-only lines are throttled; a runtime line always passes, and either kind
        // updates the timestamp. Example: a sample at 0 ms, a second at 10,000 ms is skipped, a
        // third at 15,000 ms is written.
        if (!shouldLogRuntime && now - lastLoggedAt < SAMPLING_LOG_INTERVAL_MS) return
        lastSamplingLogAtByPackage[packageName] = now

        val message = buildString {
            append("[通知]")
            append("pkg=")
            append(packageName)
            append(" title=\"")
            append(title)
            append("\"")
            append(" text=\"")
            append(text.take(120))
            append("\"")
            // Marks lines that passed only through the sampling rule.
            if (!shouldLogRuntime) {
                append(" sample=1")
            }
        }
        Log.i(TAG, message)
        AppLogStore.append(this, message)
    }

}
