/*
 * Checks MainActivity's offline gate and that the app font reaches screen text. Only views that
 * are actually shown are looked at.
 */
package ir.oblerel.app

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionGateTest {
    /**
     * Lists a view and everything under it, depth first.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    @Test
    fun offlinePageShowsRingThenRetryAfterGracePeriod() {
        mainSetUp()
        val main = startMain()
        setOnline(false)
        // Starting a page load while offline raises the ring at once. The message and the retry
        // button appear only after the grace period.
        main.page.webViewClient.onPageStarted(main.web, PANEL, null)
        val shown = { descendants(main.findViewById(android.R.id.content)).filter { it.isShown } }
        val retry = { shown().filterIsInstance<Button>().singleOrNull { it.text == "تلاش مجدد" } }
        assertTrue(shown().any { it is OblerelRingView })
        assertEquals(null, retry())

        idle(60_000)
        assertTrue(shown().any { it is TextView && it.text == "بنظر میاد اتصال شما برقرار نیست !" })
        retry()!!.performClick()
        // Retry while still offline leaves the ring up; once online, retry clears it.
        assertTrue("offline retry keeps the gate", shown().any { it is OblerelRingView })
        setOnline(true)
        retry()!!.performClick()
        assertTrue(shown().none { it is OblerelRingView })
    }

    @Test
    fun appFontReachesScreenText() {
        setOnline(false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        val font = ResourcesCompat.getFont(app, R.font.vazirmatn)
        // Guards the check below: if the font failed to load, both sides could be the default
        // typeface and the check would pass for nothing.
        assertNotEquals(Typeface.DEFAULT, font)
        assertEquals(font, splash.findViewById<TextView>(R.id.offlineMessage).typeface)
    }
}
