/*
 * Follows the chain of started intents from the launcher entry. Each intent that names a component
 * is built into an activity and run for a second. An intent without a component, after a
 * permission request, is answered by granting everything asked for. The walk stops when a screen
 * starts nothing; its visible texts are then printed. Setting oblerel.offline to "true" starts it
 * offline.
 */
package ir.oblerel.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part only: starts the app from its launcher intent, as a phone does, follows the
 * screens it opens and prints the one it reaches. Not a test; run it with -Dtest=PhoneLaunch.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneLaunch {
    @Test
    fun launch() {
        // Any value other than "true", including none, means online.
        setOnline(System.getProperty("oblerel.offline") != "true")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            // The current screen's last permission request, or null before the first screen is
            // built.
            val asked = screen?.let { shadowOf(it).lastRequestedPermission }
            // A componentless intent paired with a pending request stands for the permission
            // dialog.
            if (intent.component == null && asked != null) {
                // The user allows what the screen asks for.
                grantPermissions(*asked.requestedPermissions)
                val granted = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                // The grant results run parallel to the requested permissions, all granted.
                screen!!.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted)
                idle(1_000)
                // No activity is built for the dialog; the loop goes on with whatever the screen
                // starts after the grant.
                intent = shadowOf(screen).nextStartedActivity
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            idle(1_000)
            intent = shadowOf(screen).nextStartedActivity
        }
        // Assumes the launcher intent opened at least one screen.
        println("Screen reached: ${screen!!.javaClass.simpleName}")
        texts(screen.findViewById(android.R.id.content)).forEach { println("  $it") }
    }

    /**
     * Invisible views drop their whole subtree, blank texts are skipped and a WebView is reported
     * by its URL.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is WebView -> listOf("page: ${view.url}")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
