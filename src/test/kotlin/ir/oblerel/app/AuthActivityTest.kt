/*
 * Drives AuthActivity under Robolectric against a local PortalSite, whose address reaches
 * OblerelConfig through the oblerel.base_url property. The site reports each code it sends into
 * codes, so the tests can type the real code back. The helpers tap buttons and wait for the
 * loading overlay to clear. Each test starts with a fresh site and no cookies. Tests that need an
 * existing account first create one through NativeAuthApi and then drop its cookie.
 */
package ir.oblerel.app

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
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
class AuthActivityTest {
    private val phone = "09120000001"
    /**
     * Holds every code the site sends, in order. codes.last() is the newest, and its size counts
     * the sends.
     */
    private val codes = CopyOnWriteArrayList<String>()
    private lateinit var site: PortalSite

    @Before
    fun setUp() {
        site = PortalSite(onCodeSent = { _, code -> codes += code }).start()
        // Set before any activity starts, since OblerelConfig.baseUrl reads the property on each
        // access.
        System.setProperty("oblerel.base_url", site.baseUrl)
        setOnline(true)
    }

    @After
    fun tearDown() {
        site.stop()
        System.clearProperty("oblerel.base_url")
        // Removing the cookies keeps a session from one test from making the next test look signed
        // in.
        CookieManager.getInstance().removeAllCookies(null)
    }

    private fun AuthActivity.view(id: Int) = findViewById<View>(id)
    private fun AuthActivity.click(id: Int) = view(id).performClick()
    private fun AuthActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Gives null when the error view is hidden, matching showError(null).
     */
    private fun AuthActivity.error() = findViewById<TextView>(R.id.errorText).run { if (visibility == View.VISIBLE) text.toString() else null }
    private fun AuthActivity.shown(id: Int) = view(id).visibility == View.VISIBLE

    /** Taps [button]; the overlay shows while the call runs, then the result comes back. */
    private fun AuthActivity.call(button: Int) {
        click(button)
        // The overlay has to be up right after the tap, showing that the reply did not arrive
        // inside the click.
        assertTrue(shown(R.id.authLoadingOverlay))
        // A good code finishes the activity without hiding the overlay, so isFinishing also ends
        // the wait.
        idleUntil { !shown(R.id.authLoadingOverlay) || isFinishing }
    }

    private fun AuthActivity.requestAndVerify() {
        type(R.id.phoneInput, phone)
        call(R.id.requestOtpButton)
        assertTrue(shown(R.id.otpSection))
        // The code typed here is the one the site sent last.
        type(R.id.otpCodeInput, codes.last())
        call(R.id.verifyOtpButton)
        idleUntil { isFinishing }
    }

    /**
     * Gives the drawable resource the background was created from, which is what selectTab and
     * mark set.
     */
    private fun drawableOf(view: View) = shadowOf(view.background).createdFromResId

    private fun startedTarget(auth: AuthActivity): String? {
        val next = shadowOf(auth).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        return next.getStringExtra(MainActivity.EXTRA_TARGET_URL)
    }

    /**
     * setup runs onCreate, so the screen starts on the login tab's phone step.
     */
    private fun startAuth() = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    /** An account made through the site's API, signed out again. */
    private fun registerUser() {
        var done = false
        // This register-path send adds one code to codes, and the verify below uses it.
        NativeAuthApi.sendOtp(phone, true) { done = true }
        idleUntil { done }
        done = false
        NativeAuthApi.verifyOtp(phone, codes.last(), true, "کاربر", listOf("repairman")) { done = true }
        idleUntil { done }
        // Clears the session that the verify set, leaving an account but no login.
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun loginFromPortalPageOpensItsTargetWithSession() {
        registerUser()
        val target = site.baseUrl + "/panel/orders/"
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TARGET_URL, target)).setup().get()
        // The intent MainActivity starts is used to build AuthActivity. The target is not /panel/,
        // so getting it back proves it arrived as after_login_url.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        auth.requestAndVerify()

        assertEquals(target, startedTarget(auth))
        assertTrue(NativeAuthApi.hasSessionCookie())
    }

    @Test
    fun registerSendsDetailsAcceptsTermsAndOpensPanel() {
        val auth = startAuth()
        auth.click(R.id.tabRegister)
        assertEquals(R.drawable.bg_auth_tab_active, drawableOf(auth.view(R.id.tabRegister)))
        assertEquals(R.drawable.bg_auth_tab_inactive, drawableOf(auth.view(R.id.tabLogin)))
        assertTrue(auth.shown(R.id.registerFields) && auth.shown(R.id.registerDetails))
        auth.type(R.id.fullNameInput, "علی رضایی")
        // Tapping all three cards turns on repairman, supplier and the TV domain.
        for (card in listOf(R.id.roleRepairmanCard, R.id.roleSupplierCard, R.id.domainTvCard)) auth.click(card)
        assertEquals(R.drawable.bg_choice_selected, drawableOf(auth.view(R.id.domainTvCard)))
        val check = auth.findViewById<TextView>(R.id.domainTvCheck).compoundDrawablesRelative[0]
        assertEquals(R.drawable.bg_check_on, shadowOf(check).createdFromResId)

        auth.requestAndVerify()

        // The roles arrive in the fixed repairman, supplier order, with the domain recorded as tv.
        assertEquals(Triple("علی رضایی", listOf("repairman", "supplier"), "tv"), site.registration(phone))
        // Terms are accepted only on the register path.
        assertTrue(site.hasAcceptedTerms(phone))
        assertEquals(OblerelConfig.absoluteUrl("/panel/"), startedTarget(auth))
    }

    @Test
    fun missingInputWrongCodeAndNoNetworkShowErrorAndStay() {
        registerUser()
        val auth = startAuth()
        // On the login tab with an empty phone, only the phone check applies.
        auth.click(R.id.requestOtpButton)
        assertEquals("شماره موبایل را وارد کنید", auth.error())

        auth.click(R.id.tabRegister)
        // The phone is filled, yet the name message still wins, because the register checks come
        // first.
        auth.type(R.id.phoneInput, "09120000002")
        auth.click(R.id.requestOtpButton)
        assertEquals("نام و نام خانوادگی را وارد کنید", auth.error())
        auth.type(R.id.fullNameInput, "علی")
        auth.click(R.id.requestOtpButton)
        assertEquals("دست‌کم یک نقش را انتخاب کنید", auth.error())
        auth.click(R.id.roleSupplierCard)
        auth.click(R.id.requestOtpButton)
        assertEquals("حوزه فعالیت را انتخاب کنید", auth.error())

        auth.click(R.id.tabLogin)
        auth.type(R.id.phoneInput, phone)
        auth.call(R.id.requestOtpButton)
        // A wrong code shows the site's own message and keeps the code step.
        auth.type(R.id.otpCodeInput, "000000")
        auth.call(R.id.verifyOtpButton)
        assertEquals("کد تایید نادرست است", auth.error())
        assertTrue(auth.shown(R.id.otpSection))

        // With the site stopped, the call fails as a network error and shows the fixed connection
        // message, and no activity is started.
        site.stop()
        auth.call(R.id.verifyOtpButton)
        assertEquals("بنظر میاد اتصال شما برقرار نیست !", auth.error())
        assertTrue(auth.shown(R.id.otpSection))
        assertNull(shadowOf(auth).nextStartedActivity)
    }

    @Test
    fun resendSendsNewCodeAndChangePhoneReturnsToPhoneStep() {
        registerUser()
        val auth = startAuth()
        auth.type(R.id.phoneInput, phone)
        auth.call(R.id.requestOtpButton)
        auth.call(R.id.resendOtpButton)
        // The three codes are one from registerUser, one from the request and one from the resend.
        assertEquals(3, codes.size)
        assertTrue(auth.shown(R.id.otpSection))

        // Change phone makes no call, so a plain click is enough and there is no overlay to wait
        // on.
        auth.click(R.id.changePhoneButton)
        assertTrue(auth.shown(R.id.phoneInput) && auth.shown(R.id.requestOtpButton))
        assertTrue(!auth.shown(R.id.otpSection))
    }
}
