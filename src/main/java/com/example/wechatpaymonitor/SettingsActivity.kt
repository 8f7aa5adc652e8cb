/*
 * Shows the server and merchant settings form, prefilled from SettingsRepository, and writes the
 * trimmed values back on save. Server URL, merchant PID and merchant key must be non-empty, while
 * the three channel ids may stay blank. All checks run before any write, so a rejected save leaves
 * every stored value unchanged. The back button closes the screen without saving.
 */
package com.example.wechatpaymonitor

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.wechatpaymonitor.data.SettingsRepository

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val settingsRepository = SettingsRepository(this)
        
        val etServerUrl = findViewById<EditText>(R.id.etServerUrl)
        val etMerchantPid = findViewById<EditText>(R.id.etMerchantPid)
        val etWechatChannelId = findViewById<EditText>(R.id.etWechatChannelId)
        val etAlipayChannelId = findViewById<EditText>(R.id.etAlipayChannelId)
        val etQqChannelId = findViewById<EditText>(R.id.etQqChannelId)
        val etMerchantKey = findViewById<EditText>(R.id.etMerchantKey)
        val btnSave = findViewById<Button>(R.id.btnSave)
        val btnBack = findViewById<Button>(R.id.btnBack)

        // 加载已保存的设置
        etServerUrl.setText(settingsRepository.serverUrl)
        etMerchantPid.setText(settingsRepository.merchantPid)
        etWechatChannelId.setText(settingsRepository.wechatChannelId)
        etAlipayChannelId.setText(settingsRepository.alipayChannelId)
        etQqChannelId.setText(settingsRepository.qqChannelId)
        etMerchantKey.setText(settingsRepository.merchantKey)

        btnSave.setOnClickListener {
            // Values are trimmed, so input made only of spaces counts as empty in the checks
            // below, and surrounding whitespace is never stored.
            val serverUrl = etServerUrl.text.toString().trim()
            val merchantPid = etMerchantPid.text.toString().trim()
            val wechatChannelId = etWechatChannelId.text.toString().trim()
            val alipayChannelId = etAlipayChannelId.text.toString().trim()
            val qqChannelId = etQqChannelId.text.toString().trim()
            val merchantKey = etMerchantKey.text.toString().trim()

            // Checks run in field order and stop at the first empty field, so only one error shows
            // at a time; with both URL and key empty, only the URL field is marked.
            if (serverUrl.isEmpty()) {
                etServerUrl.error = "请输入服务器地址"
                return@setOnClickListener
            }
            if (merchantPid.isEmpty()) {
                etMerchantPid.error = "请输入商户PID"
                return@setOnClickListener
            }
            if (merchantKey.isEmpty()) {
                etMerchantKey.error = "请输入商户Key"
                return@setOnClickListener
            }

            // 保存服务器配置与三个支付渠道的 channelId
            settingsRepository.serverUrl = serverUrl
            settingsRepository.merchantPid = merchantPid
            // Channel ids are written even when blank, so clearing a field replaces the saved id
            // rather than keeping the old one.
            settingsRepository.wechatChannelId = wechatChannelId
            settingsRepository.alipayChannelId = alipayChannelId
            settingsRepository.qqChannelId = qqChannelId
            settingsRepository.merchantKey = merchantKey

            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
            // The screen closes only after a successful save; a failed check keeps it open with
            // the error shown.
            finish()
        }

        // Edits are dropped here, since only the save handler writes to the repository.
        btnBack.setOnClickListener {
            finish()
        }
    }
}
