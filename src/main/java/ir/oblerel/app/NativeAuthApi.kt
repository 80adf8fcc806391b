/*
 * Sends the sign-in flow's JSON POST requests (accepting terms, sending and checking a one-time
 * code, logging out) on one background thread and hands each parsed result back on the main
 * thread. Each request carries the WebView's cookies for the base URL, and any Set-Cookie headers
 * in the response are copied back into that jar, so the native calls and the WebView share one
 * session. A failed request is not thrown to the caller: it comes back as a Result with status 0
 * and networkError set. Logout clears the whole cookie jar after the server call, and
 * hasSessionCookie reads the jar to see whether a session cookie is present.
 */
package ir.oblerel.app

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native auth calls against the site API.
 * Set-Cookie responses are copied into the Android WebView cookie jar.
 */
object NativeAuthApi {
    /**
     * Handler for the main thread, which delivers results and clears cookies, so callbacks can
     * safely touch the UI.
     */
    private val main = Handler(Looper.getMainLooper())
    // One worker runs the calls in the order they are made, so a push unregister made just before
    // logout reaches the site while the session still exists.
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Outcome of one request. The body is the parsed JSON, or an object built in its place when
     * the response was not JSON.
     */
    data class Result(
        val statusCode: Int,
        val body: JSONObject,
        val rawBody: String,
        val networkError: Boolean = false
    ) {
        // Needs both a 2xx status and a true success flag. For example, status 200 with
        // {"success":false} counts as a failure, and a network error (status 0) always fails.
        val success: Boolean get() = statusCode in 200..299 && body.optBoolean("success", false)
        // Uses the server's message when there is one, otherwise a fixed default chosen by
        // success.
        val message: String get() = body.optString("message", if (success) "عملیات انجام شد" else "امکان انجام عملیات وجود ندارد")
    }

    fun acceptTerms(callback: (Result) -> Unit) {
        post("/auth/accept-terms", JSONObject(), callback)
    }

    fun sendOtp(
        phone: String,
        isRegister: Boolean,
        subdomain: String = "tv",
        callback: (Result) -> Unit
    ) {
        val payload = JSONObject()
            .put("phone", phone)
            .put("is_register", isRegister)
        // Subdomain is sent only when registering, so a login payload holds just phone and
        // is_register.
        if (isRegister) payload.put("subdomain", subdomain)
        post("/auth/send-otp", payload, callback)
    }

    fun verifyOtp(
        phone: String,
        code: String,
        isRegister: Boolean,
        fullName: String,
        roles: List<String>,
        subdomain: String = "tv",
        callback: (Result) -> Unit
    ) {
        // For a login, full_name and roles are still sent, as an empty string and an empty array,
        // so the payload has the same keys in both modes.
        val payload = JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("is_register", isRegister)
            .put("full_name", if (isRegister) fullName else "")
            .put("roles", JSONArray(if (isRegister) roles else emptyList<String>()))
        if (isRegister) payload.put("subdomain", subdomain)
        post("/auth/verify-otp", payload, callback)
    }

    fun logout(callback: (() -> Unit)? = null) {
        worker.execute {
            request("POST", "/auth/logout", JSONObject())
            // All cookies are cleared whether or not the logout request succeeded. Its result is
            // ignored. The cookie manager answers on the calling thread's Looper, which the worker
            // lacks, so the jar is cleared from the main thread.
            main.post {
                CookieManager.getInstance().removeAllCookies {
                    CookieManager.getInstance().flush()
                    callback?.invoke()
                }
            }
        }
    }

    fun hasSessionCookie(): Boolean {
        // If the cookie manager fails, this becomes an empty string, so the check returns false
        // instead of throwing.
        val cookies = runCatching { CookieManager.getInstance().getCookie(OblerelConfig.baseUrl).orEmpty() }.getOrDefault("")
        // Items are name=value pairs split on semicolons. For example, "a=1; session=xyz" matches
        // on its second item once the space is trimmed.
        return cookies.split(';').any { item ->
            val name = item.substringBefore('=').trim()
            name == "session" || name == "oblerel_session"
        }
    }

    internal fun post(path: String, body: JSONObject, callback: (Result) -> Unit) {
        worker.execute {
            val result = request("POST", path, body)
            main.post { callback(result) }
        }
    }

    private fun request(method: String, path: String, body: JSONObject): Result {
        var connection: HttpURLConnection? = null
        return try {
            // Connect timeout is 12 s and read timeout is 18 s.
            connection = (URL(OblerelConfig.absoluteUrl(path)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 18_000
                useCaches = false
                doInput = true
                // Redirects are not followed, so a 3xx response is handled below as it stands.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-Oblerel-App", "android")
                setRequestProperty("User-Agent", "OblerelAndroid/1.5.10")
                // Attaches the WebView's current cookies so the site sees the same session the
                // WebView holds.
                CookieManager.getInstance().getCookie(OblerelConfig.baseUrl)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { setRequestProperty("Cookie", it) }
            }

            // Only non-GET requests write a body, and every call in this object uses POST.
            if (method != "GET") {
                connection.doOutput = true
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val code = connection.responseCode
            // Cookies are stored for every status, including error responses.
            storeResponseCookies(connection)
            // For error statuses errorStream can be null, and that also gives an empty body.
            val stream = if (code in 200..399) connection.inputStream else connection.errorStream
            // A failed read falls back to an empty body
            val raw = runCatching { stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }.getOrNull().orEmpty()
            // A non-JSON or empty body is replaced by an object whose success flag follows the 2xx
            // check, so Result.success still reflects the status.
            val parsed = try {
                JSONObject(raw)
            } catch (_: Throwable) {
                JSONObject()
                    .put("success", code in 200..299)
                    .put("message", if (code in 200..299) "عملیات انجام شد" else "امکان انجام عملیات وجود ندارد")
            }
            Result(code, parsed, raw)
        } catch (_: Exception) {
            // Any exception while opening, writing or reading, such as a timeout or no network,
            // ends up here.
            Result(
                statusCode = 0,
                body = JSONObject().put("success", false),
                rawBody = "",
                networkError = true
            )
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the result being
            // returned.
            runCatching { connection?.disconnect() }
        }
    }

    private fun storeResponseCookies(connection: HttpURLConnection) {
        connection.headerFields.forEach { (key, values) ->
            if (key.equals("Set-Cookie", ignoreCase = true)) {
                values.orEmpty().forEach { cookie ->
                    // Preserve the server-provided cookie value exactly.
                    CookieManager.getInstance().setCookie(OblerelConfig.baseUrl, cookie)
                }
            }
        }
        // Flushing writes the updated jar to storage, so the cookies survive even if the process
        // ends soon after.
        CookieManager.getInstance().flush()
    }
}
