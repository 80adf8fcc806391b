/*
 * Runs the native phone-code sign-in screen. A tab choice sets registerMode. The phone step checks
 * the inputs and asks NativeAuthApi for a code. The code step sends the phone and the code back,
 * plus the name and roles, and the reply decides what happens next. The mode, the three choice
 * flags and otpPhone are the state that every step reads; otpPhone is set only after a successful
 * send, so verify and resend act on the number the site accepted. sendOtp and verifyOtp raise the
 * loading overlay and answer in a callback; a good code ends in openPanel, which starts
 * MainActivity and finishes this screen.
 */
package ir.oblerel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/**
 * Native sign-in. The login tab takes a phone and the code sent to it; the register tab also takes
 * the full name, the roles and the TV domain. A right code stores the session cookie (NativeAuthApi)
 * and opens MainActivity on after_login_url or the panel.
 */
class AuthActivity : Activity() {
    private lateinit var tabLogin: View
    private lateinit var tabLoginIcon: ImageView
    private lateinit var tabLoginText: TextView
    private lateinit var tabRegister: View
    private lateinit var tabRegisterIcon: ImageView
    private lateinit var tabRegisterText: TextView
    private lateinit var authTitle: TextView
    private lateinit var phoneLabel: TextView
    private lateinit var phoneInput: EditText
    private lateinit var requestOtpButton: Button
    private lateinit var registerFields: View
    private lateinit var registerDetails: View
    private lateinit var fullNameInput: EditText
    private lateinit var roleRepairmanCard: View
    private lateinit var roleRepairmanCheck: TextView
    private lateinit var roleSupplierCard: View
    private lateinit var roleSupplierCheck: TextView
    private lateinit var domainTvCard: View
    private lateinit var domainTvCheck: TextView
    private lateinit var otpSection: View
    private lateinit var otpCodeInput: EditText
    private lateinit var errorText: TextView
    private lateinit var authLoadingOverlay: View

    /**
     * True on the register tab. It picks the title, shows the register views, adds the register
     * checks in requestOtp and is passed to both NativeAuthApi calls.
     */
    private var registerMode = false
    /**
     * The choice flags start false and are toggled by the cards. selectTab does not reset them, so
     * choices survive a trip to the login tab and back.
     */
    private var repairman = false
    private var supplier = false
    private var domainTv = false
    // The phone the last code was sent to; verify and resend use it.
    private var otpPhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        AppFonts.apply(findViewById(android.R.id.content))
        tabLogin = findViewById(R.id.tabLogin)
        tabLoginIcon = findViewById(R.id.tabLoginIcon)
        tabLoginText = findViewById(R.id.tabLoginText)
        tabRegister = findViewById(R.id.tabRegister)
        tabRegisterIcon = findViewById(R.id.tabRegisterIcon)
        tabRegisterText = findViewById(R.id.tabRegisterText)
        authTitle = findViewById(R.id.authTitle)
        phoneLabel = findViewById(R.id.phoneLabel)
        phoneInput = findViewById(R.id.phoneInput)
        requestOtpButton = findViewById(R.id.requestOtpButton)
        registerFields = findViewById(R.id.registerFields)
        registerDetails = findViewById(R.id.registerDetails)
        fullNameInput = findViewById(R.id.fullNameInput)
        roleRepairmanCard = findViewById(R.id.roleRepairmanCard)
        roleRepairmanCheck = findViewById(R.id.roleRepairmanCheck)
        roleSupplierCard = findViewById(R.id.roleSupplierCard)
        roleSupplierCheck = findViewById(R.id.roleSupplierCheck)
        domainTvCard = findViewById(R.id.domainTvCard)
        domainTvCheck = findViewById(R.id.domainTvCheck)
        otpSection = findViewById(R.id.otpSection)
        otpCodeInput = findViewById(R.id.otpCodeInput)
        errorText = findViewById(R.id.errorText)
        authLoadingOverlay = findViewById(R.id.authLoadingOverlay)

        tabLogin.setOnClickListener { selectTab(register = false) }
        tabRegister.setOnClickListener { selectTab(register = true) }
        // Each card flips its own flag, then all three cards are repainted from the flags, so the
        // flags and not the views hold the state.
        roleRepairmanCard.setOnClickListener { repairman = !repairman; showChoices() }
        roleSupplierCard.setOnClickListener { supplier = !supplier; showChoices() }
        domainTvCard.setOnClickListener { domainTv = !domainTv; showChoices() }
        requestOtpButton.setOnClickListener { requestOtp() }
        findViewById<Button>(R.id.verifyOtpButton).setOnClickListener { verifyOtp() }
        // Resend reuses the number the code step was opened for, not the current text of
        // phoneInput, with whatever registerMode is at the time of the tap.
        findViewById<Button>(R.id.resendOtpButton).setOnClickListener { sendOtp(otpPhone) }
        // This only leaves the code step; the phone text and the choices stay as they were.
        findViewById<Button>(R.id.changePhoneButton).setOnClickListener { showStep(otp = false) }
        // Starting on the login tab's phone step sets registerFields and registerDetails to GONE
        // from the first frame.
        selectTab(register = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // MainActivity brings this screen forward with CLEAR_TOP; the newest after_login_url wins.
        setIntent(intent)
    }

    /**
     * Every tab switch returns to the phone step, clearing any typed code and error, so the code
     * step is left whenever the mode changes.
     */
    private fun selectTab(register: Boolean) {
        registerMode = register
        tabLogin.setBackgroundResource(if (register) R.drawable.bg_auth_tab_inactive else R.drawable.bg_auth_tab_active)
        tabRegister.setBackgroundResource(if (register) R.drawable.bg_auth_tab_active else R.drawable.bg_auth_tab_inactive)
        tabLoginIcon.alpha = if (register) 0.5f else 1f
        tabRegisterIcon.alpha = if (register) 1f else 0.5f
        // The active tab gets white text on its active background, and the other tab gets the
        // theme text color and a half-faded icon.
        tabLoginText.setTextColor(if (register) getColor(R.color.oblerel_text) else Color.WHITE)
        tabRegisterText.setTextColor(if (register) Color.WHITE else getColor(R.color.oblerel_text))
        showStep(otp = false)
    }

    private fun showChoices() {
        mark(roleRepairmanCard, roleRepairmanCheck, repairman)
        mark(roleSupplierCard, roleSupplierCheck, supplier)
        mark(domainTvCard, domainTvCheck, domainTv)
    }

    private fun mark(card: View, check: TextView, selected: Boolean) {
        card.setBackgroundResource(if (selected) R.drawable.bg_choice_selected else R.drawable.bg_choice_normal)
        // Only the start drawable is set; the zeros clear the top, end and bottom drawables.
        check.setCompoundDrawablesRelativeWithIntrinsicBounds(if (selected) R.drawable.bg_check_on else R.drawable.bg_check_off, 0, 0, 0)
    }

    /** The phone step (with the register fields on the register tab) or the code step. */
    private fun showStep(otp: Boolean) {
        // On the code step the title names otpPhone, so otpPhone has to be set before showStep(otp
        // = true), as sendOtp does.
        authTitle.text = when {
            otp -> "کد ارسال‌شده به $otpPhone را وارد کنید"
            registerMode -> "ساخت حساب کاربری"
            else -> "ورود به حساب کاربری"
        }
        val phoneStep = if (otp) View.GONE else View.VISIBLE
        // The register views show only on the phone step of the register tab; with otp true, both
        // stay GONE on either tab.
        val registerStep = if (!otp && registerMode) View.VISIBLE else View.GONE
        registerFields.visibility = registerStep
        registerDetails.visibility = registerStep
        phoneLabel.visibility = phoneStep
        phoneInput.visibility = phoneStep
        requestOtpButton.visibility = phoneStep
        otpSection.visibility = if (otp) View.VISIBLE else View.GONE
        // Every step change empties the code field and hides the error, so a stale code or message
        // never carries into the next step.
        otpCodeInput.setText("")
        showError(null)
    }

    private fun requestOtp() {
        val phone = phoneInput.text.toString().trim()
        // The checks run in this order and only the first failing one shows. On the register tab,
        // a blank name is reported before missing roles, domain or phone, even when the phone is
        // also empty. On the login tab, only the phone is checked.
        val problem = when {
            registerMode && fullNameInput.text.isBlank() -> "نام و نام خانوادگی را وارد کنید"
            // At least one of the two roles must be on. The domain has a single choice here, so it
            // is simply required.
            registerMode && !repairman && !supplier -> "دست‌کم یک نقش را انتخاب کنید"
            registerMode && !domainTv -> "حوزه فعالیت را انتخاب کنید"
            phone.isEmpty() -> "شماره موبایل را وارد کنید"
            else -> null
        }
        // showError returns Unit, so this line shows the message and leaves requestOtp without
        // sending.
        if (problem != null) return showError(problem)
        sendOtp(phone)
    }

    private fun sendOtp(phone: String) {
        setLoading(true)
        NativeAuthApi.sendOtp(phone, registerMode) { result ->
            setLoading(false)
            if (result.success) {
                // otpPhone and the step change only on success, so a failed resend keeps the
                // earlier number and stays on the code step.
                otpPhone = phone
                showStep(otp = true)
            } else {
                showError(messageOf(result))
            }
        }
    }

    private fun verifyOtp() {
        // The mode is copied before the call, so the branch taken on the reply follows the request
        // that was actually sent.
        val register = registerMode
        // The order is fixed as repairman, then supplier; with only supplier on, roles is just
        // supplier. The domain flag is not passed in this call.
        val roles = listOfNotNull("repairman".takeIf { repairman }, "supplier".takeIf { supplier })
        setLoading(true)
        // The code and the name are trimmed. On success the overlay is left up, because openPanel
        // finishes the activity.
        NativeAuthApi.verifyOtp(otpPhone, otpCodeInput.text.toString().trim(), register, fullNameInput.text.toString().trim(), roles) { result ->
            when {
                // On failure the overlay is hidden and the code step stays, so the user can retype
                // the code or ask for a new one.
                !result.success -> {
                    setLoading(false)
                    showError(messageOf(result))
                }
                // The session is already set, so the panel opens whatever the terms call returns.
                register -> NativeAuthApi.acceptTerms { openPanel() }
                else -> openPanel()
            }
        }
    }

    private fun openPanel() {
        // after_login_url is read from the latest intent (see onNewIntent). Without it the target
        // is the panel root joined to the base URL, that is, the base followed by /panel/.
        val target = intent.getStringExtra("after_login_url") ?: OblerelConfig.absoluteUrl("/panel/")
        startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_TARGET_URL, target))
        // finish takes this screen off the back stack, so Back from MainActivity does not come
        // back to sign-in.
        finish()
    }

    private fun messageOf(result: NativeAuthApi.Result): String =
        if (result.networkError) "بنظر میاد اتصال شما برقرار نیست !" else result.message

    private fun showError(message: String?) {
        errorText.text = message.orEmpty()
        // Null hides the view, while any string, even an empty one, shows it.
        errorText.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    private fun setLoading(loading: Boolean) {
        // The tests use this overlay's visibility to tell when a call has answered.
        authLoadingOverlay.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
