/*
 * Robolectric tests that drive MainActivity through its WebView's shadow. Each test starts the
 * activity with startMain, after mainSetUp has put the device online and set a session cookie. It
 * then calls the WebViewClient callbacks directly with Req requests and checks three things: the
 * URL the page loaded, the intent the activity started next, and the scripts it evaluated.
 * networkBack simulates a reconnection, and ScriptLog is installed as the WebView shadow only
 * where a test names it in @Config.
 */
package ir.oblerel.app

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The network comes back: NetworkState's watcher fires and re-checks after 750 ms. */
private fun networkBack() {
    // The network must read as validated before the callbacks fire, or the re-check would still
    // see the device as offline.
    setOnline(true)
    val manager = app.getSystemService(ConnectivityManager::class.java)
    // Fires every registered callback with the active network; this assumes setOnline has left an
    // active network in place.
    shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
    // Runs main-looper tasks due within 800 ms, so the 750 ms re-check runs; a shorter idle would
    // leave it pending.
    idle(800)
}

/** Keeps every evaluated script, since ShadowWebView keeps only the last one. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    /**
     * Each WebView has its own shadow, so each page keeps its own list, empty until its first
     * evaluateJavascript.
     */
    private val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps ShadowWebView's own record, so lastEvaluatedJavascript still reports
        // the latest script.
        super.evaluateJavascript(script, callback)
    }

    companion object {
        fun of(web: WebView): List<String> = Shadow.extract<ScriptLog>(web).scripts
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = mainSetUp()

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the following started
     * intent, or null once none are left.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun pageLoadsItsTargetWithSession() {
        // Without extras the page opens PANEL; a relative target such as "/panel/x" is resolved
        // against the same origin.
        assertEquals(PANEL, startMain().page.lastLoadedUrl)
        assertEquals("https://portal.example/panel/x", startMain { putExtra(MainActivity.EXTRA_TARGET_URL, "/panel/x") }.page.lastLoadedUrl)
        // A notification launch carries its target in push_url rather than EXTRA_TARGET_URL.
        val fromPush = startMain { putExtra("from_notification", true).putExtra("push_url", "/admin/y") }
        assertEquals("https://portal.example/admin/y", fromPush.page.lastLoadedUrl)
    }

    @Test
    fun pageWithoutSessionHandsOverToAuth() {
        // With every cookie removed there is no session, so the activity must hand over instead of
        // loading.
        CookieManager.getInstance().removeAllCookies(null)
        val main = startMain { putExtra(MainActivity.EXTRA_TARGET_URL, "/panel/x") }
        val auth = main.started()
        assertEquals(AuthActivity::class.java.name, auth.component?.className)
        // The raw relative target is passed on unresolved, for use after login.
        assertEquals("/panel/x", auth.getStringExtra("after_login_url"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun pageStartedOfflineLoadsOnceNetworkReturns() {
        setOnline(false)
        val main = startMain()
        // Started offline, the page loads nothing yet.
        assertNull(main.page.lastLoadedUrl)
        networkBack()
        assertEquals(PANEL, main.page.lastLoadedUrl)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInWebHistory() {
        val main = startMain()
        // Two history entries give back something to return to: back moves from orders to PANEL.
        main.page.pushEntryToHistory(PANEL)
        main.page.pushEntryToHistory(PANEL + "orders")
        main.onBackPressed()
        assertEquals(PANEL, main.web.url)
    }

    @Test
    fun recreatedPageKeepsWhereTheUserWentInsteadOfReopeningTheNotification() {
        // A notification intent that names a chat room, which would normally be opened once the
        // page finishes.
        val opened = Intent(app, MainActivity::class.java).putExtra("from_notification", true)
            .putExtra("push_url", "/panel/#chats").putExtra("push_room_id", "42")
        val controller = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        // The user moves on to orders before the activity is recreated.
        controller.get().page.pushEntryToHistory(PANEL + "orders")
        // recreate reuses the same launch intent, so the activity must prefer its saved page over
        // the notification's target.
        val main = controller.recreate().get()
        // onPageFinished is where a room-opening script would run; idle(1000) gives any delayed
        // script time to post.
        main.page.webViewClient.onPageFinished(main.web, main.web.url)
        idle(1000)
        assertEquals(PANEL + "orders", main.web.url)
        // orEmpty because no script at all may have been evaluated.
        assertFalse(main.page.lastEvaluatedJavascript.orEmpty().contains("openChatRoom"))
    }

    @Test
    fun portalAuthLinksGoNative() {
        val main = startMain()
        // True means the WebView does not load the link itself.
        assertTrue(main.page.webViewClient.shouldOverrideUrlLoading(main.web, Req("https://portal.example/auth/login")))
        assertEquals(AuthActivity::class.java.name, main.started().component?.className)

        // Logout needs a server round trip, so a local PortalSite is started and OblerelConfig is
        // pointed at it through the oblerel.base_url property.
        val site = standin.portal.PortalSite().start()
        System.setProperty("oblerel.base_url", site.baseUrl)
        try {
            CookieManager.getInstance().setCookie(OblerelConfig.baseUrl, "session=x")
            val other = startMain()
            other.page.webViewClient.shouldOverrideUrlLoading(other.web, Req("https://portal.example/auth/logout"))
            // Logout finishes on a background thread and posts back, so the main looper is pumped
            // until the activity finishes.
            idleUntil { other.isFinishing }
            assertFalse(NativeAuthApi.hasSessionCookie())
            assertEquals(AuthActivity::class.java.name, other.started().component?.className)
        } finally {
            // Clearing the property in finally keeps later tests on the default base URL, even
            // when an assertion fails.
            System.clearProperty("oblerel.base_url")
            site.stop()
        }
    }

    @Test
    fun outsideLinksAndSettingsLinkLeaveThePage() {
        // An admin target, so the settings link below must carry the admin scope.
        val main = startMain { putExtra(MainActivity.EXTRA_TARGET_URL, "https://portal.example/admin/") }
        val client = main.page.webViewClient
        // Both a foreign host and a non-web scheme leave as ACTION_VIEW intents carrying the exact
        // URL.
        for (url in listOf("https://other.example/x", "tel:123")) {
            assertTrue(client.shouldOverrideUrlLoading(main.web, Req(url)))
            val view = main.started()
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
        client.shouldOverrideUrlLoading(main.web, Req("oblerel-app://notifications/settings"))
        val settings = main.started()
        assertEquals(NotificationSettingsActivity::class.java.name, settings.component?.className)
        assertTrue(settings.getBooleanExtra("oblerel_admin_scope", false))
    }

    @Test
    fun unauthorizedAnswerGoesToAuthWithThatUrl() {
        val main = startMain()
        // A 401 answer for the main frame counts as a lost session.
        val answer = WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null)
        main.page.webViewClient.onReceivedHttpError(main.web, Req(PANEL + "x"), answer)
        assertEquals(PANEL + "x", main.started().getStringExtra("after_login_url"))
    }

    @Test
    fun serverAndLoadErrorsConcealPageUntilNetworkReturnsToItsScroll() {
        // A host-lookup failure, as reported when the network is gone.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val answer = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        // The HTTP-error path and the load-error path go through the same checks, each with a
        // fresh activity.
        val failures = listOf<(MainActivity) -> Unit>(
            { it.page.webViewClient.onReceivedHttpError(it.web, Req(PANEL + "b"), answer) },
            { it.page.webViewClient.onReceivedError(it.web, Req(PANEL + "b"), error) }
        )
        for (fail in failures) {
            val main = startMain()
            // Page a finished and scrolled to 640 is the position that must come back after the
            // outage.
            main.page.webViewClient.onPageFinished(main.web, PANEL + "a")
            main.web.scrollTo(0, 640)
            // Offline before page b starts, so b's failure happens during an outage.
            setOnline(false)
            main.page.webViewClient.onPageStarted(main.web, PANEL + "b", null)
            fail(main)
            val root = main.findViewById<ViewGroup>(android.R.id.content)
            // The gate is the last child added to the content root, above the WebView.
            val gate = root.getChildAt(root.childCount - 1)
            assertEquals(View.VISIBLE, gate.visibility)
            // Alpha 250 of 255 leaves the failed page almost fully hidden.
            assertEquals(250, (gate.background as ColorDrawable).alpha)
            networkBack()
            // Reconnecting reloads a, the last page that finished, not the failed b.
            assertEquals(PANEL + "a", main.page.lastLoadedUrl)
            // The gate has been removed, leaving only the original content.
            assertEquals(1, root.childCount)
            // The reloaded page starts at the top; the position from before the outage comes back.
            main.web.scrollTo(0, 0)
            main.page.webViewClient.onPageFinished(main.web, PANEL + "a")
            // The scroll position is restored after a delay; 300 ms covers it.
            idle(300)
            assertEquals(640, main.web.scrollY)
        }
    }

    @Test
    @Config(shadows = [ScriptLog::class])
    fun panelSwitchScriptRunsOnlyOnPanelPages() {
        // The exact asset text, so the check below matches the whole injected script.
        val script = app.assets.open("oblerel_panel_switch_v9.js").bufferedReader().use { it.readText() }
        val panel = startMain()
        panel.page.webViewClient.onPageFinished(panel.web, PANEL)
        assertTrue(script in ScriptLog.of(panel.web))
        val other = startMain { putExtra(MainActivity.EXTRA_TARGET_URL, "https://portal.example/about/") }
        other.page.webViewClient.onPageFinished(other.web, "https://portal.example/about/")
        // A page outside the panel path never gets the script.
        assertFalse(script in ScriptLog.of(other.web))
    }
}
