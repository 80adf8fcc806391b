/*
 * Stand-in for the portal site, which can't be had here: the /auth/... and /push/... endpoints that
 * the app calls natively, JSON in and JSON out with "success" and "message". Users are kept by phone
 * in memory; each sign-in code it sends is printed, as an SMS would show it.
 * Run: main(port), or PortalSite(port).start() in-process.
 */
package standin.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PortalSite(
    port: Int = 0,
    private val onCodeSent: (phone: String, code: String) -> Unit = { phone, code -> println("SMS to $phone: sign-in code $code") },
) {
    private class User(val phone: String, val fullName: String, val roles: List<String>, val subdomain: String) {
        var acceptedTerms = false
        val pushTokens = mutableSetOf<String>()
    }

    private val users = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** The push tokens registered for the user with this phone. */
    fun pushTokens(phone: String): Set<String> = users[phone]?.let { synchronized(it) { it.pushTokens.toSet() } }.orEmpty()

    fun hasAcceptedTerms(phone: String): Boolean = users[phone]?.acceptedTerms == true

    /** The full name, roles and subdomain the user with this phone registered with. */
    fun registration(phone: String): Triple<String, List<String>, String>? = users[phone]?.let { Triple(it.fullName, it.roles, it.subdomain) }

    fun start(): PortalSite {
        server.createContext("/") { exchange ->
            exchange.use { handle(it) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrElse { JSONObject() }
        if (exchange.requestMethod != "POST") return reply(exchange, 405, false, "Method not allowed")
        when (exchange.requestURI.path) {
            "/auth/send-otp" -> sendOtp(exchange, body)
            "/auth/verify-otp" -> verifyOtp(exchange, body)
            "/auth/accept-terms" -> withUser(exchange) { user ->
                user.acceptedTerms = true
                println("Terms accepted by ${user.phone}")
                reply(exchange, 200, true, "قوانین پذیرفته شد")
            }
            "/auth/logout" -> {
                sessionId(exchange)?.let { sessions.remove(it) }
                exchange.responseHeaders.add("Set-Cookie", "session=; Path=/; Max-Age=0")
                reply(exchange, 200, true, "خروج انجام شد")
            }
            "/push/register" -> withUser(exchange) { user -> changeToken(exchange, user, body, register = true) }
            "/push/unregister" -> withUser(exchange) { user -> changeToken(exchange, user, body, register = false) }
            else -> reply(exchange, 404, false, "Not found")
        }
    }

    private fun sendOtp(exchange: HttpExchange, body: JSONObject) {
        val phone = body.optString("phone").trim()
        val isRegister = body.optBoolean("is_register")
        when {
            phone.isEmpty() -> reply(exchange, 422, false, "شماره موبایل را وارد کنید")
            isRegister && users.containsKey(phone) -> reply(exchange, 409, false, "این شماره قبلاً ثبت‌نام شده است")
            !isRegister && !users.containsKey(phone) -> reply(exchange, 404, false, "کاربری با این شماره پیدا نشد")
            else -> {
                val code = (100_000 + random.nextInt(900_000)).toString()
                codes[phone] = code
                onCodeSent(phone, code)
                reply(exchange, 200, true, "کد تایید ارسال شد")
            }
        }
    }

    private fun verifyOtp(exchange: HttpExchange, body: JSONObject) {
        val phone = body.optString("phone").trim()
        val isRegister = body.optBoolean("is_register")
        if (codes[phone] == null || codes[phone] != body.optString("code").trim()) {
            return reply(exchange, 422, false, "کد تایید نادرست است")
        }
        val user = if (isRegister) {
            val roles = body.optJSONArray("roles")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
            val created = User(phone, body.optString("full_name").trim(), roles, body.optString("subdomain"))
            if (users.putIfAbsent(phone, created) != null) return reply(exchange, 409, false, "این شماره قبلاً ثبت‌نام شده است")
            println("Registered $phone: ${created.fullName}, roles=${created.roles}, subdomain=${created.subdomain}")
            created
        } else {
            users[phone] ?: return reply(exchange, 404, false, "کاربری با این شماره پیدا نشد")
        }
        codes.remove(phone)
        val session = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[session] = user.phone
        exchange.responseHeaders.add("Set-Cookie", "session=$session; Path=/; HttpOnly")
        reply(exchange, 200, true, "ورود انجام شد")
    }

    private fun changeToken(exchange: HttpExchange, user: User, body: JSONObject, register: Boolean) {
        val token = body.optString("token").trim()
        if (token.isEmpty()) return reply(exchange, 422, false, "توکن خالی است")
        synchronized(user) { if (register) user.pushTokens.add(token) else user.pushTokens.remove(token) }
        println("Push token ${if (register) "registered" else "removed"} for ${user.phone}: $token")
        reply(exchange, 200, true, "انجام شد")
    }

    private fun withUser(exchange: HttpExchange, action: (User) -> Unit) {
        val user = sessionId(exchange)?.let(sessions::get)?.let(users::get)
        if (user == null) reply(exchange, 401, false, "ابتدا وارد شوید") else action(user)
    }

    private fun sessionId(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("session=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotEmpty() }

    private fun reply(exchange: HttpExchange, status: Int, success: Boolean, message: String) {
        val bytes = JSONObject().put("success", success).put("message", message).toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val site = PortalSite(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Portal site stand-in on ${site.baseUrl}; run the app with -Doblerel.base_url=${site.baseUrl}")
}
