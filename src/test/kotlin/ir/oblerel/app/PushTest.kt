/*
 * Robolectric tests for push. A delivered message is turned into a notification whose tap opens
 * its chat room. The device token is registered with a local PortalSite, both natively and through
 * the page, and removed on logout. Without a session, or without a forced sync, nothing is sent.
 * startSite points OblerelConfig at the site through the oblerel.base_url property, which tearDown
 * clears. awaitQueuedCalls relies on NativeAuthApi running its calls in order on one worker.
 */
package ir.oblerel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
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
import standin.portal.PortalSite

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Kept so tearDown stops the site even after a failed assertion.
     */
    private var site: PortalSite? = null
    /**
     * The last one-time code the site sent, needed by verifyOtp.
     */
    private var code = ""

    @Before
    fun setUp() {
        grantNotifications()
        setOnline(true)
    }

    @After
    fun tearDown() {
        site?.stop()
        System.clearProperty("oblerel.base_url")
    }

    private fun startSite(): PortalSite = PortalSite(onCodeSent = { _, sent -> code = sent }).start().also {
        site = it
        System.setProperty("oblerel.base_url", it.baseUrl)
    }

    /**
     * The token's task answers on the main looper; the calls then run in order on one worker, so
     * once a later call answers, the earlier ones are done.
     */
    private fun awaitQueuedCalls() {
        // Idling first lets the token task's answer enqueue its calls before the marker call
        // below.
        idle()
        var done = false
        // acceptTerms serves only as a marker; its answer means every call queued before it has
        // finished.
        NativeAuthApi.acceptTerms { done = true }
        idleUntil { done }
    }

    private fun deliver(vararg data: Pair<String, String>) {
        val intent = Intent(app, OblerelMessagingService::class.java)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // create then startCommand hands the intent to the service as a push delivery would.
        Robolectric.buildService(OblerelMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun messageBecomesNotificationThatOpensItsChatRoom() {
        startSite()
        CookieManager.getInstance().setCookie(OblerelConfig.baseUrl, "session=abc")
        deliver("type" to "chat_message", "room_id" to "42", "url" to "/panel/#chats", "sender_name" to "سارا", "body" to "سلام")
        deliver("type" to "ticket_reply", "title" to "پاسخ", "body" to "پاسخ تیکت", "related_id" to "7")
        // The third delivery falls in a muted category, so only two notifications reach two
        // channels.
        NotificationHelper.setEnabled(app, NotificationHelper.CHANNEL_RESPONSES, false)
        deliver("type" to "ticket_reply", "title" to "پاسخ", "body" to "پاسخ دیگر", "related_id" to "8")

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(setOf(NotificationHelper.CHANNEL_CHAT, NotificationHelper.CHANNEL_RESPONSES), posted.map { it.channelId }.toSet())
        assertEquals(2, posted.size)
        val chat = posted.single { it.channelId == NotificationHelper.CHANNEL_CHAT }
        assertEquals("پیام از سارا", chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // savedIntent is the intent the notification's PendingIntent wraps; building MainActivity
        // from it stands for the tap.
        val opened = shadowOf(chat.contentIntent).savedIntent
        val web = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get().findViewById<WebView>(R.id.webView)
        assertEquals("https://portal.example/panel/#chats", web.url)
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        // The room-opening script is posted with a delay after onPageFinished; 1000 ms covers it.
        idle(1000)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("openChatRoom(42)"))
    }

    @Test
    fun tokenReachesSiteNativelyAndThroughPageAndLeavesBeforeLogout() {
        val site = startSite()
        var result: NativeAuthApi.Result? = null
        // The code captured from sendOtp's answer is what verifyOtp sends; result is reset so each
        // wait sees its own answer.
        NativeAuthApi.sendOtp(PHONE, true) { result = it }
        idleUntil { result != null }
        result = null
        NativeAuthApi.verifyOtp(PHONE, code, true, "علی", listOf("repairman")) { result = it }
        idleUntil { result != null }
        assertTrue(result!!.success)

        // After login MainActivity's onResume syncs natively; onPageFinished hands the token to the page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The native sync runs on the worker, so the site is read only once the queue has drained.
        awaitQueuedCalls()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(setOf(token), site.pushTokens(PHONE))
        val web = main.findViewById<WebView>(R.id.webView)
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, web.url)
        idle()
        val script = shadowOf(web).lastEvaluatedJavascript
        // The page script posts to /push/register with this device's token.
        assertTrue(script.contains("/push/register") && script.contains(token))

        assertTrue(client.shouldOverrideUrlLoading(web, Req("https://portal.example/auth/logout")))
        idleUntil { main.isFinishing }
        assertFalse(NativeAuthApi.hasSessionCookie())
        // The token is gone from the site once logout has finished.
        assertEquals(emptySet<String>(), site.pushTokens(PHONE))
    }

    @Test
    fun sendsNothingWithoutSessionNorAgainUnlessForced() {
        val pushRequests = AtomicInteger()
        // Port 0 picks a free port; every path answers success, and only /push/ paths are counted.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path.startsWith("/push/")) pushRequests.incrementAndGet()
            val bytes = """{"success":true}""".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("oblerel.base_url", "http://127.0.0.1:${server.address.port}")
        try {
            val web = WebView(app)
            fun pushRequestsDuring(action: () -> Unit): Int {
                // The counter is reset for each block, so each count covers only its own actions.
                pushRequests.set(0)
                action()
                awaitQueuedCalls()
                return pushRequests.get()
            }
            // Without a session cookie even forced calls send nothing, and no script reaches the
            // page.
            assertEquals(0, pushRequestsDuring {
                PushRegistrationManager.syncNative(app, true)
                PushRegistrationManager.syncThroughWebView(app, web, true)
                PushRegistrationManager.unregisterNative(app)
            })
            assertNull(shadowOf(web).lastEvaluatedJavascript)

            CookieManager.getInstance().setCookie(OblerelConfig.baseUrl, "session=abc")
            // With a session, the first sync sends once; further unforced syncs, native or through
            // the page, send nothing until one is forced.
            assertEquals(1, pushRequestsDuring { PushRegistrationManager.syncNative(app) })
            assertEquals(0, pushRequestsDuring {
                PushRegistrationManager.syncNative(app)
                PushRegistrationManager.syncThroughWebView(app, web)
            })
            assertNull(shadowOf(web).lastEvaluatedJavascript)
            assertEquals(1, pushRequestsDuring { PushRegistrationManager.syncNative(app, true) })
        } finally {
            // stop(0) closes the server without waiting for exchanges to finish.
            server.stop(0)
        }
    }

    private companion object {
        const val PHONE = "09120000001"
    }
}
