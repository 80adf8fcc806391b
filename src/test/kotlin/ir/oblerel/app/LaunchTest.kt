/*
 * Checks where SplashActivity routes after its delay. Online with no session cookie, it opens
 * AuthActivity. With a cookie on the base URL, it opens MainActivity. When offline, it waits for a
 * tap on retry.
 */
package ir.oblerel.app

import android.view.View
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = grantNotifications()

    private fun launchedFromSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 700 ms of idle time covers the splash delay before the next started activity is read.
        idle(700)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun onlineWithoutSessionOpensAuth() {
        setOnline(true)
        assertEquals(AuthActivity::class.java.name, launchedFromSplash())
    }

    @Test
    fun onlineWithSessionOpensMain() {
        setOnline(true)
        // A cookie named session on the base URL is enough to route to MainActivity.
        CookieManager.getInstance().setCookie(OblerelConfig.baseUrl, "session=abc")
        assertEquals(MainActivity::class.java.name, launchedFromSplash())
    }

    @Test
    fun offlineShowsRetryThatRoutesOnceOnline() {
        setOnline(false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(700)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.offlineMessage).visibility)
        // While offline, nothing is started until retry is tapped with the connection back.
        assertNull(shadowOf(splash).nextStartedActivity)
        setOnline(true)
        splash.findViewById<View>(R.id.retryButton).performClick()
        idle(700)
        assertEquals(AuthActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
