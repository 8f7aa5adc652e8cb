/*
 * Checks that SettingsActivity loads stored settings into its fields, saves trimmed values only
 * when the PID is filled in, accepts blank channel IDs, and leaves storage untouched on back.
 */
package com.example.wechatpaymonitor

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * setup takes the activity through create, start and resume, so the fields are already loaded.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun loadsSavesWithBlankChannelIdsAndRequiresPid() {
        configure("http://old")
        val activity = open()
        assertEquals("http://old", activity.field(R.id.etServerUrl).text.toString())
        assertEquals("13", activity.field(R.id.etQqChannelId).text.toString())

        activity.field(R.id.etServerUrl).setText(" http://new ")
        listOf(R.id.etWechatChannelId, R.id.etAlipayChannelId, R.id.etQqChannelId).forEach { activity.field(it).setText("") }
        // A blank PID sets an error on its field, keeps the activity open and saves none of the
        // edits.
        activity.field(R.id.etMerchantPid).setText(" ")
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertNotNull(activity.field(R.id.etMerchantPid).error)
        assertFalse(activity.isFinishing)
        assertEquals(listOf("http://old", "13"), with(settings()) { listOf(serverUrl, qqChannelId) })

        activity.field(R.id.etMerchantPid).setText("1002")
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(activity.isFinishing)
        with(settings()) {
            // The merchant key keeps the value set by configure.
            assertEquals(listOf("http://new", "1002", "", "", "", "secret"),
                listOf(serverUrl, merchantPid, wechatChannelId, alipayChannelId, qqChannelId, merchantKey))
        }
    }

    @Test
    fun backDiscardsEdits() {
        configure("http://old")
        val activity = open()
        activity.field(R.id.etServerUrl).setText("http://new")
        // Back finishes without writing the edited URL.
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
        assertEquals("http://old", settings().serverUrl)
    }
}
