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
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun loadsSavesWithBlankChannelIdsAndRequiresKey() {
        configure("http://old")
        val activity = open()
        assertEquals("http://old", activity.field(R.id.etServerUrl).text.toString())
        assertEquals("13", activity.field(R.id.etQqChannelId).text.toString())

        activity.field(R.id.etServerUrl).setText(" http://new ")
        activity.field(R.id.etQqChannelId).setText("")
        activity.field(R.id.etMerchantKey).setText(" ")
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertNotNull(activity.field(R.id.etMerchantKey).error)
        assertFalse(activity.isFinishing)
        assertEquals("http://old", settings().serverUrl)

        activity.field(R.id.etMerchantKey).setText("k2")
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(activity.isFinishing)
        with(settings()) { assertEquals(listOf("http://new", "", "k2"), listOf(serverUrl, qqChannelId, merchantKey)) }
    }

    @Test
    fun backDiscardsEdits() {
        configure("http://old")
        val activity = open()
        activity.field(R.id.etServerUrl).setText("http://new")
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
        assertEquals("http://old", settings().serverUrl)
    }
}
