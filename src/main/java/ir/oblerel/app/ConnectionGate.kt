/*
 * Covers the activity's content with a full-screen overlay while the connection is down. At first
 * the overlay shows only the logo; after a one-minute grace period it adds an offline message and
 * a retry button. start() attaches the overlay and schedules the timeout on a main-thread handler.
 * restored() or a successful retry tap removes the overlay and calls onRetryConnected. A shared
 * active flag keeps repeated start() calls from resetting the timer, and destroy() clears pending
 * callbacks so the timeout cannot fire afterwards.
 */
package ir.oblerel.app

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class ConnectionGate(
    private val activity: Activity,
    private val onRetryConnected: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val root = activity.findViewById<FrameLayout>(android.R.id.content)
    /**
     * True between start() and dismiss() or destroy(); it blocks duplicate starts and stops
     * restored() and the timeout from acting on a hidden gate.
     */
    private var active = false

    private val overlay = FrameLayout(activity).apply {
        setBackgroundColor(Color.argb(176, 238, 249, 250))
        // Clickable and focusable so touches and focus do not reach the page underneath.
        isClickable = true
        isFocusable = true
        visibility = View.GONE
    }

    private val offlineMessage = TextView(activity).apply {
        text = "بنظر میاد اتصال شما برقرار نیست !"
        textSize = 15f
        setTextColor(Color.parseColor("#24383F"))
        gravity = Gravity.CENTER
        textDirection = View.TEXT_DIRECTION_RTL
        visibility = View.GONE
    }

    private val retryButton = Button(activity).apply {
        text = "تلاش مجدد"
        textSize = 15f
        isAllCaps = false
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.bg_primary_button)
        stateListAnimator = null
        visibility = View.GONE
    }

    /**
     * Rechecks active so the retry controls only appear on a gate that is still showing.
     */
    private val timeout = Runnable {
        if (active) showRetryState()
    }

    init {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        val logoStack = FrameLayout(activity).apply {
            addView(
                OblerelRingView(activity),
                FrameLayout.LayoutParams(dp(144), dp(144), Gravity.CENTER)
            )
            val logoBox = FrameLayout(activity).apply {
                setBackgroundResource(R.drawable.bg_logo_disc)
            }
            addView(
                logoBox,
                FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER)
            )
            logoBox.addView(
                ImageView(activity).apply {
                    setImageResource(R.drawable.oblerel_logo)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "پاکار"
                },
                FrameLayout.LayoutParams(dp(59), dp(59), Gravity.CENTER)
            )
        }
        content.addView(logoStack, LinearLayout.LayoutParams(dp(144), dp(144)))
        content.addView(
            offlineMessage,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(24)
            }
        )
        content.addView(
            retryButton,
            LinearLayout.LayoutParams(dp(180), dp(52)).apply {
                topMargin = dp(14)
            }
        )
        overlay.addView(
            content,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        // A tap while still offline just keeps the retry state visible; once online, the overlay
        // is torn down before the caller is notified.
        retryButton.setOnClickListener {
            if (NetworkState.isOnline(activity)) {
                dismiss()
                onRetryConnected()
            } else {
                showRetryState()
            }
        }
        // The font loads asynchronously, so the text may briefly render in the default typeface.
        AppFonts.apply(content)
    }

    fun start(concealPage: Boolean = false) {
        // The background is set before the early return, so a repeat start() while active still
        // switches between the translucent and the nearly opaque, page-concealing tint.
        overlay.setBackgroundColor(
            if (concealPage) {
                Color.argb(250, 238, 249, 250)
            } else {
                Color.argb(176, 238, 249, 250)
            }
        )
        if (active || activity.isFinishing) return

        active = true
        // Attaches only when detached, since adding a view that already has a parent throws.
        if (overlay.parent == null) {
            root.addView(
                overlay,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        overlay.visibility = View.VISIBLE
        offlineMessage.visibility = View.GONE
        retryButton.visibility = View.GONE
        // Removing first guarantees that at most one timeout is pending.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, GRACE_MS)
    }

    fun restored() {
        // Does nothing when no gate is showing or the network check still reports offline.
        if (!active || !NetworkState.isOnline(activity)) return
        dismiss()
        onRetryConnected()
    }

    fun dismiss() {
        active = false
        handler.removeCallbacks(timeout)
        overlay.visibility = View.GONE
        // Removes the overlay only while it is attached to root, so a second dismiss is a no-op.
        if (overlay.parent === root) root.removeView(overlay)
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        active = false
        root.removeView(overlay)
    }

    private fun showRetryState() {
        offlineMessage.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; at density 1.5, dp(59) is 88.5 + 0.5 =
     * 89.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // Delay before the offline message and retry button appear.
        private const val GRACE_MS = 60_000L
    }
}
