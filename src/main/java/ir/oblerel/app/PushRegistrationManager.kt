package ir.oblerel.app

import android.content.Context
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Sends the device's push token to the site, natively and through the loaded portal page, and
 * removes it before logout. Nothing is sent without a session cookie.
 */
object PushRegistrationManager {
    private const val PREFS = "oblerel_push"
    private const val KEY_SENT_TOKEN = "sent_token"

    /**
     * The page posts the token with its own session. Without force nothing is sent when the site
     * already confirmed this token.
     */
    fun syncThroughWebView(context: Context, webView: WebView, force: Boolean = false) = tokenToSend(context, force) { token ->
        val payload = JSONObject().put("token", token).put("platform", "android")
        webView.evaluateJavascript(
            "(function(){try{fetch('/push/register',{method:'POST',credentials:'same-origin'," +
                "headers:{'Content-Type':'application/json'},body:JSON.stringify($payload)});}catch(e){}})();",
            null
        )
    }

    /** Only a successful native reply marks the token as sent. */
    fun syncNative(context: Context, force: Boolean = false) = tokenToSend(context, force) { token ->
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        NativeAuthApi.post("/push/register", JSONObject().put("token", token).put("platform", "android")) { result ->
            if (result.success) preferences.edit().putString(KEY_SENT_TOKEN, token).apply()
        }
    }

    /**
     * Queued ahead of a logout made right after it, so the site still has the session: it sends the
     * token that the site last confirmed, without waiting on the push client. The sent mark is
     * cleared, so the next login sends the token again.
     */
    fun unregisterNative(context: Context) {
        if (!NativeAuthApi.hasSessionCookie()) return
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = preferences.getString(KEY_SENT_TOKEN, null) ?: return
        preferences.edit().remove(KEY_SENT_TOKEN).apply()
        NativeAuthApi.post("/push/unregister", JSONObject().put("token", token)) {}
    }

    // The push client is initialized first; a failed initialization gives no token. The token's
    // task calls send later, on the main thread.
    private fun tokenToSend(context: Context, force: Boolean, send: (String) -> Unit) {
        if (!NativeAuthApi.hasSessionCookie()) return
        if (!FirebaseBootstrap.initialize(context)) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val sent = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SENT_TOKEN, null)
            if (force || token != sent) send(token)
        }
    }
}
