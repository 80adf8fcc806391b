/*
 * Builds the notification settings screen in code: a title, a master switch, then one switch per
 * channel, all inside a right-to-left scroll view. Channels are created first, so that their
 * registered names can label the switches. Each switch reads its state from NotificationHelper
 * when it is built and writes back through it on every toggle. The admin extra widens the list
 * from five channels to eight.
 */
package ir.oblerel.app

import android.app.Activity
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * A master switch and one switch per category channel, each stored as soon as it changes. The
 * admin categories show only with the oblerel_admin_scope extra.
 */
class NotificationSettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before getNotificationChannel below, which gives null for a channel that
        // has not been created yet.
        NotificationHelper.createChannels(this)
        val manager = getSystemService(NotificationManager::class.java)
        val channels = mutableListOf(
            NotificationHelper.CHANNEL_GENERAL,
            NotificationHelper.CHANNEL_IMPORTANT,
            NotificationHelper.CHANNEL_FILTERS,
            NotificationHelper.CHANNEL_RESPONSES,
            NotificationHelper.CHANNEL_CHAT,
        )
        if (intent.getBooleanExtra("oblerel_admin_scope", false)) {
            channels += listOf(
                NotificationHelper.CHANNEL_ADMIN_ACTIONS,
                NotificationHelper.CHANNEL_ADMIN_TICKETS,
                NotificationHelper.CHANNEL_ADMIN_VERIFICATIONS,
            )
        }
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        list.addView(TextView(this).apply {
            text = "تنظیمات اعلان‌ها"
            textSize = 20f
            setPadding(0, 0, 0, dp(16))
        })
        list.addView(switch("همه اعلان‌ها", null))
        channels.forEach { id ->
            // Labels are the names createChannels registered; before Android O there are no
            // channels, so the id stands in.
            val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.getNotificationChannel(id)?.name else null
            // On Android O and later, a channel the manager doesn't return, and so has no name, is
            // labelled by its id instead.
            list.addView(switch(name?.toString() ?: id, id))
        }
        val root = ScrollView(this).apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            addView(list)
        }
        setContentView(root)
        AppFonts.apply(root)
    }

    /** A null channel is the master switch. */
    private fun switch(label: String, channel: String?) = Switch(this).apply {
        text = label
        textSize = 16f
        setPadding(0, dp(12), 0, dp(12))
        // isChecked is set before the listener is attached, so filling in the saved state does not
        // write it back.
        isChecked = NotificationHelper.isEnabled(this@NotificationSettingsActivity, channel)
        setOnCheckedChangeListener { _, checked ->
            NotificationHelper.setEnabled(this@NotificationSettingsActivity, channel, checked)
        }
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, dp(12) is 18 + 0.5 = 18.5, which truncates to
     * 18.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
