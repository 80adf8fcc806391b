/*
 * Robolectric tests for the notification-category settings screen, reached as a user reaches it:
 * through the settings link on MainActivity's page. Each check builds a fresh
 * NotificationSettingsActivity from the started intent and collects its Switch views in view-tree
 * order. It then shows that toggling switches changes which NotificationHelper.show calls post a
 * notification. Choices persist into a new instance of the screen, and the page path the link was
 * tapped on decides whether admin categories appear.
 */
package ir.oblerel.app

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import ir.oblerel.app.NotificationHelper.CHANNEL_CHAT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {
    /**
     * A getter, so each access uses the current test's application.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() = mainSetUp()

    /** Taps the settings link on MainActivity's page [pageUrl]; returns the started intent. */
    private fun settingsIntentFrom(pageUrl: String): Intent {
        val main = startMain()
        main.web.loadUrl(pageUrl)
        // True means the app handles the link instead of the WebView loading it.
        assertTrue(main.page.webViewClient.shouldOverrideUrlLoading(main.web, Req("oblerel-app://notifications/settings")))
        return shadowOf(main).nextStartedActivity.also {
            assertEquals(NotificationSettingsActivity::class.java.name, it.component?.className)
        }
    }

    /** Master first, then categories. */
    private fun switchesOf(intent: Intent): List<Switch> {
        val out = mutableListOf<Switch>()
        // Depth-first walk that visits a view before its children, so the list follows layout
        // order.
        fun walk(v: View) {
            if (v is Switch) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // A new activity on every call, so a second call reads the stored values rather than
        // in-memory state.
        walk(Robolectric.buildActivity(NotificationSettingsActivity::class.java, intent).setup().get().window.decorView)
        return out
    }

    private fun show(type: String, title: String) = NotificationHelper.show(app, title, "b", null, type = type)
    private fun name(id: String) = manager.getNotificationChannel(id).name.toString()
    /**
     * Counts every notification posted so far in the test, not just the latest one.
     */
    private fun posted() = shadowOf(manager).allNotifications.size

    @Test
    fun portalLinkOpensSettingsWhoseSwitchesMuteCategories() {
        val intent = settingsIntentFrom("https://portal.example/panel/")
        val switches = switchesOf(intent)
        // single fails unless exactly one switch carries the chat channel's name as its label.
        val chat = switches.single { it.text == name(CHANNEL_CHAT) }
        assertTrue(chat.isChecked)
        // Chat off: the chat message posts nothing, while news still posts, taking the count to 1.
        chat.performClick()
        show("chat_message", "c")
        assertEquals(0, posted())
        show("news", "g1")
        assertEquals(1, posted())
        // The master switch off mutes news as well, so the count stays at 1.
        switches[0].performClick()
        show("news", "g2")
        assertEquals(1, posted())
        // Reopened, the screen shows the stored values.
        val again = switchesOf(intent)
        assertFalse(again[0].isChecked)
        assertFalse(again.single { it.text == chat.text }.isChecked)
    }

    @Test
    fun adminPageAddsAdminCategories() {
        val admin = settingsIntentFrom("https://portal.example/admin/users")
        assertTrue(admin.getBooleanExtra("oblerel_admin_scope", false))
        val labels = switchesOf(admin).drop(1).map { it.text.toString() }
        // An admin page lists 8 categories against 5 on a panel page, the admin verifications one
        // last.
        assertEquals(8, labels.size)
        assertEquals(name(NotificationHelper.CHANNEL_ADMIN_VERIFICATIONS), labels.last())
        assertEquals(5, switchesOf(settingsIntentFrom("https://portal.example/panel/")).size - 1)
    }
}
