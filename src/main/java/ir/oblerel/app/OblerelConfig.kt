package ir.oblerel.app

/**
 * The portal's address. The JVM system property oblerel.base_url replaces the base, so that a run
 * can point the app at another site, such as the site stand-in on this machine.
 */
object OblerelConfig {
    private const val DEFAULT_BASE_URL = "https://portal.example"

    val baseUrl: String
        get() = System.getProperty("oblerel.base_url")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_BASE_URL

    /**
     * A path such as "/auth/send-otp" joins the base; a full http or https URL is returned as it is.
     */
    fun absoluteUrl(path: String): String {
        if (path.startsWith("https://", ignoreCase = true) || path.startsWith("http://", ignoreCase = true)) return path
        return baseUrl + if (path.startsWith("/")) path else "/$path"
    }
}
