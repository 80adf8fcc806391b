/*
 * Shared helpers for the Robolectric tests: the application context, network and permission setup,
 * main-looper control, a fixed WebResourceRequest and shortcuts into MainActivity's WebView.
 * mainSetUp puts the device online, grants notifications and sets a session cookie, the usual
 * state before each MainActivity test. setOnline only changes capabilities; to fire network
 * callbacks, a test must call them itself.
 */
package ir.oblerel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * A getter, so each use returns the application of the running test.
 */
internal val app: Context get() = RuntimeEnvironment.getApplication()

/** Robolectric's default network is not VALIDATED, so NetworkState reads it as offline until this runs. */
internal fun setOnline(online: Boolean) {
    val manager = app.getSystemService(ConnectivityManager::class.java)
    // Offline leaves the capabilities empty, without INTERNET or VALIDATED.
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // Applies the capabilities to the current active network without notifying any registered
    // callback.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
}

internal fun grantPermissions(vararg permissions: String) =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

internal fun grantNotifications() = grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

/** Runs the main looper's tasks due within the next [millis]. */
internal fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs main-looper tasks until [done] holds, for work that a background thread posts back. */
internal fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    // The timeout is measured in wall-clock time, and check throws IllegalStateException once it
    // passes.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        // The sleep gives the background thread time to post its result before the looper is
        // drained again.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

internal const val PANEL = "https://portal.example/panel/"

/**
 * A main-frame GET with a gesture, not a redirect, with no headers; only the URL varies.
 */
internal class Req(url: String) : WebResourceRequest {
    private val uri = Uri.parse(url)
    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * configure adds extras to the launch intent before setup takes the activity through create, start
 * and resume.
 */
internal fun startMain(configure: Intent.() -> Unit = {}): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).apply(configure)).setup().get()

internal val MainActivity.web: WebView get() = findViewById(R.id.webView)
/**
 * ShadowWebView also covers ScriptLog, since ScriptLog extends it.
 */
internal val MainActivity.page: ShadowWebView get() = shadowOf(web)
internal val MainActivity.chrome: WebChromeClient get() = page.webChromeClient

internal fun mainSetUp() {
    setOnline(true)
    grantNotifications()
    // The cookie is set on OblerelConfig.baseUrl, so MainActivity sees a session there.
    CookieManager.getInstance().setCookie(OblerelConfig.baseUrl, "session=x")
}
